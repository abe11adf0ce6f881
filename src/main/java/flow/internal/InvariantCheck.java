package flow.internal;

import coroutinecore.Job;
import coroutines.Element;
import functions.Function2;

/**
 * Folded over the emission context: counts the elements it shares with the collection context,
 * gives Integer.MIN_VALUE for any other element, and throws when the emitting job is not the
 * collecting one or a scope inside it.
 */
final class InvariantCheck implements Function2 {
    private final FlowState state;

    InvariantCheck(FlowState state) {
        this.state = state;
    }

    @Override
    public Object invoke(Object count, Object e) {
        Element element = (Element) e;
        int n = ((Integer) count).intValue();
        Element collected = state.collectedIn.get(element.getKey());
        if (!(element instanceof Job)) {
            return element != collected ? Integer.MIN_VALUE : n + 1;
        }
        Job collectJob = (Job) collected;
        if (FlowChecks.findParentJob((Job) element, collectJob) != collectJob) {
            throw new IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + element + ", expected child of " + collectJob + ".");
        }
        return collectJob == null ? n : n + 1;
    }
}
