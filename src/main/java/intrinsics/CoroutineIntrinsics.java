package intrinsics;

import internal.Symbol;

public abstract class CoroutineIntrinsics {
    private static final Symbol COROUTINE_SUSPENDED = new Symbol("COROUTINE_SUSPENDED");

    /**
     * Returned by a suspending call instead of its result when it suspended.
     */
    public static Object getCoroutineSuspended() {
        return COROUTINE_SUSPENDED;
    }
}
