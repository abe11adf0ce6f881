package app.event;

/**
 * An event to report: a code, a payload and its priority.
 */
public abstract class Event {
  public abstract Integer getCode();

  public abstract Object getPayload();

  public abstract Priority getPriority();

  public abstract ProductData getProductData();

  public abstract EventContext getEventContext();
}
