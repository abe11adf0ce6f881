package flow.internal;

import coroutines.Continuation;
import coroutines.CoroutineContext;
import functions.Function2;

public abstract class RenderInitializer {
    /**
     * Runs the block for one value, after checking that the emission happens in the context the
     * flow is collected in (state is that context's initial state).
     */
    public static Object collectFlow(CoroutineContext context, Object value, Object state, Function2 block, Continuation continuation) {
        FlowChecks.checkInvariant(new FlowState(context, ((Integer) state).intValue()), continuation.getContext());
        return block.invoke(value, continuation);
    }
}
