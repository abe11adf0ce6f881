package internal;

import coroutines.CoroutineContext;

public abstract class ContextStateUtils {
    /**
     * The state a collection starts from: the number of elements of its context.
     */
    public static Object initialState(CoroutineContext context) {
        return context.fold(0, (count, element) -> (Integer) count + 1);
    }
}
