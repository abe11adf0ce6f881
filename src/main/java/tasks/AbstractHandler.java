package tasks;

/**
 * Base of the handlers, each registered under its name.
 */
public abstract class AbstractHandler {
    protected final String name;

    protected AbstractHandler(String name) {
        this.name = name;
    }
}
