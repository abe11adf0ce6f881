package handlers;

import java.lang.reflect.InvocationTargetException;

import tasks.Task;

/**
 * Handles an error a task raised.
 */
public interface ExceptionHandler {
    /**
     * The key exception handlers are registered under.
     */
    String NAME = "exception";

    void handle(Task task, Throwable error) throws IllegalAccessException, InvocationTargetException;
}
