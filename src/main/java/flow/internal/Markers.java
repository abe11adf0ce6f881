/*
 * Shared Symbol sentinels; each is a single instance, so callers can compare by reference.
 */
package flow.internal;

import internal.Symbol;

public abstract class Markers {

    public static final Symbol NULL = new Symbol("NULL");
    public static final Symbol UNINITIALIZED = new Symbol("UNINITIALIZED");
    public static final Symbol DONE = new Symbol("DONE");

}
