package internal;

import coroutinecore.Job;

/**
 * The job of a scope opened inside another job; it stands for its parent when flows check where
 * they run.
 */
public class ScopeCoroutine implements Job {
    private final Job parent;

    public ScopeCoroutine(Job parent) {
        this.parent = parent;
    }

    @Override
    public Job getParent() {
        return parent;
    }
}
