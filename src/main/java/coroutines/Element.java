/*
 * Lets one element serve as a context of its own: get and minusKey match only its own key, by
 * identity, and fold applies the operation exactly once.
 */
package coroutines;

import functions.Function2;

/**
 * A context of a single element.
 */
public interface Element extends CoroutineContext {
    Key getKey();

    @Override
    default Element get(Key key) {
        return getKey() == key ? this : null;
    }

    @Override
    default Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default CoroutineContext minusKey(Key key) {
        return getKey() == key ? EmptyCoroutineContext.INSTANCE : this;
    }
}
