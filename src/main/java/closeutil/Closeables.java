package closeutil;

import java.io.Closeable;
import java.io.IOException;

import exceptions.ExceptionHelper;

public abstract class Closeables {
    // A failure while closing is attached to the pending cause instead of replacing it
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            // With no pending cause, a close failure propagates to the caller unchanged.
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            ExceptionHelper.addSuppressed(cause, closeError);
        }
    }
}
