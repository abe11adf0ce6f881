package coroutines;

/**
 * What runs after a suspension point, in its context.
 */
public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
