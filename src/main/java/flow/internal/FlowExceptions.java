package flow.internal;

import flow.FlowCollector;

public abstract class FlowExceptions {

    /**
     * Checks that current [AbortFlowException] owner is the same as
     * the given [collector] and rethrows this exception if not.
     */

    public static void checkOwnership(AbortFlowException exception, FlowCollector collector) {
        // Identity comparison. An abort raised by another collector keeps propagating.
        if (exception.owner != collector) {
            throw exception;
        }
    }

}
