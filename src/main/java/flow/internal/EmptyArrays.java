/*
 * Holds one shared zero-length Continuation array that callers can reuse instead of allocating.
 */
package flow.internal;

import coroutines.Continuation;

public abstract class EmptyArrays {

    public static final Continuation[] EMPTY = new Continuation[]{};


}
