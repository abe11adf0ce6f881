package coroutines;

/**
 * Identifies an element of a context; compared by identity.
 */
public interface Key {
}
