package app.event;

/**
 * Where an event happened.
 */
public abstract class EventContext {
}
