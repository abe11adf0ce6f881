package coroutines;

import functions.Function2;

/**
 * An indexed set of elements, at most one per key.
 */
public interface CoroutineContext {
    Element get(Key key);

    /**
     * Folds the elements from the outermost to the innermost.
     */
    Object fold(Object initial, Function2 operation);

    CoroutineContext minusKey(Key key);

    /**
     * The elements of this context and of the given one; the given one wins on equal keys.
     */
    default CoroutineContext plus(CoroutineContext context) {
        if (context == EmptyCoroutineContext.INSTANCE) {
            return this;
        }
        return (CoroutineContext) context.fold(this, (acc, e) -> {
            Element element = (Element) e;
            CoroutineContext rest = ((CoroutineContext) acc).minusKey(element.getKey());
            return rest == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(rest, element);
        });
    }
}
