/*
 * Provides one shared Continuation whose resumeWith discards any result and whose getContext
 * returns the empty coroutine context; the private constructor limits it to INSTANCE.
 */
package flow.internal;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation {

    public static final EmptyContinuation INSTANCE;
    private static final CoroutineContext context;

    private EmptyContinuation() {
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    @Override
    public void resumeWith(Object o) {


    }

    static {
        INSTANCE = new EmptyContinuation();
        context = EmptyCoroutineContext.INSTANCE;
    }


}
