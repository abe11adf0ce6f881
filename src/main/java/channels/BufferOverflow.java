package channels;

/**
 * What sending does when the buffer is full.
 */
public enum BufferOverflow {
    SUSPEND
}
