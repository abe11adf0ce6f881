package coroutinecore;

import coroutines.Element;
import coroutines.Key;

/**
 * A running piece of work; the element of a context under {@link #KEY}.
 */
public interface Job extends Element {
    Key KEY = new Key() {
        @Override
        public String toString() {
            return "Job";
        }
    };

    /**
     * The job this one is a child of, or null.
     */
    Job getParent();

    @Override
    default Key getKey() {
        return KEY;
    }
}
