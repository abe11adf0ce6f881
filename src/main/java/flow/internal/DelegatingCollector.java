/*
 * Adapts a SendChannel to a FlowCollector: each emitted value is sent to the wrapped channel, the
 * suspended marker is passed back unchanged and any other send result becomes Unit.
 */
package flow.internal;

import channels.SendChannel;
import coroutines.Continuation;
import flow.FlowCollector;
import intrinsics.CoroutineIntrinsics;
import stdlib.Unit;

public final class DelegatingCollector implements FlowCollector {

    private final SendChannel delegate;

    public DelegatingCollector(SendChannel delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object result = this.delegate.send(value, continuation);
        return result == CoroutineIntrinsics.getCoroutineSuspended()? result : Unit.INSTANCE;
    }
}
