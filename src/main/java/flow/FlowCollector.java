package flow;

import coroutines.Continuation;

/**
 * Receives the values of a flow.
 */
public interface FlowCollector {
    /**
     * Returns Unit, or the suspension marker when it suspended.
     */
    Object emit(Object value, Continuation continuation);
}
