package app.event;

/**
 * How urgently an event is sent.
 */
public enum Priority {
  LOW,
  DEFAULT,
  HIGH
}
