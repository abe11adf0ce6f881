/*
 * Checks Closeables.closeFinally: given a pending exception, a close failure is attached to it as
 * suppressed; given null, the same IOException instance is thrown.
 */
package closeutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

public class CloseablesTest {
    @Test
    public void closeFailureIsSuppressedByThePendingCauseOrThrown() throws IOException {
        IOException closeError = new IOException("close");
        Closeable failing = () -> { throw closeError; };
        RuntimeException cause = new RuntimeException("body");
        // Nothing escapes here; a thrown IOException would fail the test.
        Closeables.closeFinally(failing, cause);
        assertArrayEquals(new Throwable[] {closeError}, cause.getSuppressed());
        try {
            Closeables.closeFinally(failing, null);
            fail();
        } catch (IOException e) {
            assertSame(closeError, e);
        }
    }
}
