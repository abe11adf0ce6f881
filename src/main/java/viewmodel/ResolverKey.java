package viewmodel;

/**
 * Identifies what a resolver resolves.
 */
public interface ResolverKey {
}
