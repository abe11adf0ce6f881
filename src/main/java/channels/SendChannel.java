package channels;

import coroutines.Continuation;

/**
 * The sending side of a channel.
 */
public interface SendChannel {
    /**
     * Returns Unit, or the suspension marker when it suspended.
     */
    Object send(Object element, Continuation continuation);
}
