package flow.internal;

import coroutines.Continuation;
import flow.FlowCollector;
import functions.Function2;

/**
 * The block run for each value: emits it to the downstream collector.
 */
final class ContextBlock implements Function2 {
    private final FlowCollector downstream;

    // the completion is given by each call instead
    ContextBlock(FlowCollector downstream, Continuation completion) {
        this.downstream = downstream;
    }

    @Override
    public Object invoke(Object value, Object continuation) {
        return downstream.emit(value, (Continuation) continuation);
    }
}
