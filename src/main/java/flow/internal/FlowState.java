package flow.internal;

import coroutines.CoroutineContext;

/**
 * Where a flow is collected: the context and its element count.
 */
public final class FlowState {
    public final CoroutineContext collectedIn;
    public final int collectorIndex;

    public FlowState(CoroutineContext collectedIn, int collectorIndex) {
        this.collectedIn = collectedIn;
        this.collectorIndex = collectorIndex;
    }
}
