package flow.internal;

import flow.FlowCollector;

import java.util.concurrent.CancellationException;

/**
 * Thrown to abort flow collection; {@link #owner} is the collector that aborted it.
 */

public final class AbortFlowException extends CancellationException {

    /**
     * Transient, so a deserialized copy has a null owner.
     */
    public final transient FlowCollector owner;

    public AbortFlowException(FlowCollector owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    /**
     * No stack trace is captured, because this exception stops collection rather than reporting an
     * error.
     */
    @Override
    public Throwable fillInStackTrace() {
        this.setStackTrace(new StackTraceElement[0]);
        return this;
    }


}
