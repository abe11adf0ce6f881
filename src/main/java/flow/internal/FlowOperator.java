/*
 * A Flow whose fuse derives a flow for given context, capacity and overflow.
 */
package flow.internal;

import channels.BufferOverflow;
import coroutines.CoroutineContext;
import flow.Flow;

public interface FlowOperator extends Flow {

    Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

}
