package exceptions;

public abstract class ExceptionHelper {
    /**
     * Records the exception as suppressed by the cause; an exception cannot suppress itself.
     */
    public static void addSuppressed(Throwable cause, Throwable exception) {
        if (cause != exception) {
            cause.addSuppressed(exception);
        }
    }
}
