/*
 * Calls FlowOperator.fuse with default-argument handling: a bit mask picks which arguments take
 * their defaults, and a non-null superMarker is refused with an exception.
 */
package flow.internal;

import channels.BufferOverflow;
import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;
import flow.Flow;

public abstract class FuseDefaults {

    // each bit of defaultsMask replaces the matching argument with its default value
    public static Flow fuseWithDefaults(
            FlowOperator operator,
            CoroutineContext context,
            int capacity,
            BufferOverflow onBufferOverflow,
            int defaultsMask,
            Object superMarker
    ) {
        if (superMarker != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: fuse");
        } else {
            // Bit 1 gives the empty context, bit 2 capacity -3, bit 4 SUSPEND; for example mask 5
            // keeps only the given capacity.
            return operator.fuse(
                    (defaultsMask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context,
                    (defaultsMask & 2) != 0 ? -3 : capacity,
                    (defaultsMask & 4) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow
            );
        }
    }


}
