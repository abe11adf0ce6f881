/*
 * Pairs a Throwable with a coroutine context: every context operation is forwarded to the
 * delegate, so lookups, folds and key removal behave as the delegate's, while exception is carried
 * alongside.
 */
package flow.internal;

import coroutines.CoroutineContext;
import coroutines.Element;
import coroutines.Key;
import functions.Function2;

public final class ExceptionContext implements CoroutineContext {

    private final CoroutineContext delegate;
    public final Throwable exception;

    public ExceptionContext(Throwable exception, CoroutineContext delegate) {
        this.delegate = delegate;
        this.exception = exception;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // The delegate's result is returned without rewrapping, so this class does not attach
        // exception to the combined context.
        return this.delegate.plus(context);
    }

    @Override
    public Element get(Key key) {
        return this.delegate.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return this.delegate.fold(initial, operation);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return this.delegate.minusKey(key);
    }
}
