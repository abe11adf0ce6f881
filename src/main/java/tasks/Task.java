package tasks;

/**
 * A unit of work whose errors are handed to handlers.
 */
public interface Task {
}
