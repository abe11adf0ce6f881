/*
 * Abstract pair: accepts tests a value; split maps a value to a Continuation array.
 */
package flow.internal;

import coroutines.Continuation;

public abstract class SlotPolicy {

    public abstract boolean accepts(Object value);

    public abstract Continuation[] split(Object value);

}
