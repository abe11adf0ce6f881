package flow.internal;

import coroutines.CoroutineContext;

/**
 * Where a flow is collected: the context and its element count.
 */
public final class FlowState {
    public final CoroutineContext collectedIn;
    public final int contextSize;

    public FlowState(CoroutineContext collectedIn, int contextSize) {
        this.collectedIn = collectedIn;
        this.contextSize = contextSize;
    }
}
