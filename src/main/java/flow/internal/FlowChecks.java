package flow.internal;

import coroutinecore.Job;
import coroutines.CoroutineContext;
import internal.ScopeCoroutine;

public abstract class FlowChecks {

    /**
     * Folding the emission context through InvariantCheck must give the collector's recorded
     * count. Any difference means the emission came from another context, and this throws
     * IllegalStateException.
     */
    public static void checkInvariant(FlowState state, CoroutineContext context) {
        int collectedSize = state.contextSize;
        int emittedSize = ((Number)context.fold(Integer.valueOf(0), new InvariantCheck(state))).intValue();
        if (emittedSize != collectedSize) {
            throw new IllegalStateException("Flow invariant is violated:\n\t\tFlow was collected in " + state.collectedIn + ",\n\t\tbut emission happened in " + context + ".\n\t\tPlease refer to 'flow' documentation or use 'flowOn' instead");
        }
    }

    /**
     * Walks up from the given job and returns the first one that is the excluded job
     * or is not a [ScopeCoroutine], or null if there is none.
     */
    public static Job findParentJob(Job child, Job excluded) {
        // A null child returns null at once. The excluded job is returned as soon as it is
        // reached.
        for (; child != null; child = child.getParent()) {
            if (child == excluded || !(child instanceof ScopeCoroutine)) {
                return child;
            }
        }
        return null;
    }

}
