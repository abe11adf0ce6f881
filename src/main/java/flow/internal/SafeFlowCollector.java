/*
 * Wraps a downstream collector together with the context it was collected in. Each emit hands the
 * value, that context, its precomputed state and a ContextBlock around downstream to
 * RenderInitializer.collectFlow, returning the suspended marker as is and Unit otherwise.
 */
package flow.internal;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import flow.FlowCollector;
import functions.Function2;
import internal.ContextStateUtils;
import intrinsics.CoroutineIntrinsics;
import stdlib.Unit;

final class SafeFlowCollector implements FlowCollector {

    public SafeFlowCollector(FlowCollector downstream, CoroutineContext context) {
        this.collectContext = context;
        // The initial state is computed once per collector and reused by every emit.
        this.collectContextSize = ContextStateUtils.initialState(context);
        this.collectorBlock = new ContextBlock(downstream, null);
    }

    private final CoroutineContext collectContext;
    private final Object collectContextSize;
    private final Function2 collectorBlock;

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object result = RenderInitializer.collectFlow(this.collectContext, value, this.collectContextSize, this.collectorBlock, continuation);
        return result == CoroutineIntrinsics.getCoroutineSuspended()? result : Unit.INSTANCE;
    }


}
