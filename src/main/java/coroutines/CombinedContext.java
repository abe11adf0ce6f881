/*
 * Builds a context as a left-leaning chain in which each node adds one element to the context on
 * its left. Lookups walk from the newest element outward, and folds visit the oldest element
 * first.
 */
package coroutines;

import functions.Function2;

/**
 * A context of several elements: the ones on the left and one more.
 */
final class CombinedContext implements CoroutineContext {
    private final CoroutineContext left;
    private final Element element;

    CombinedContext(CoroutineContext left, Element element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public Element get(Key key) {
        return element.getKey() == key ? element : left.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        // Removing a key rebuilds only the nodes in front of it. If nothing was removed, this same
        // node is returned, so callers can detect that case by identity.
        if (element.getKey() == key) {
            return left;
        }
        CoroutineContext newLeft = left.minusKey(key);
        if (newLeft == left) {
            return this;
        }
        // When removal leaves the left side empty, the lone element stands as the context itself,
        // with no node wrapped around it.
        return newLeft == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(newLeft, element);
    }

    @Override
    public String toString() {
        // For example, elements A then B print as "[A, B]".
        return "[" + fold("", (acc, e) -> ((String) acc).isEmpty() ? e.toString() : acc + ", " + e) + "]";
    }
}
