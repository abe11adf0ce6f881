/*
 * Holds one event as an immutable value of a code, a payload and a priority. The constructor takes
 * a null code but throws NullPointerException for a null payload or priority, and it keeps neither
 * its context nor its product argument, so both of those getters return null. equals and hashCode
 * use only the three stored fields.
 */
package app.event;

final class EventImpl extends Event {
  private final Integer code;
  private final Object payload;
  private final Priority priority;

  EventImpl(Integer code, Object payload, Priority priority,
            EventContext eventContext, ProductData productData
  ) {
    this.code = code;
   if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
  }

  @Override
  public Integer getCode() {
    return code;
  }

  @Override
  public ProductData getProductData() {
    return null;
  }

  @Override
  public Object getPayload() {
    return payload;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  public EventContext getEventContext() {
     return null;
  }

  @Override
  public String toString() {

    return "Event{"
        + "code=" + code
        + ", payload=" + payload
        + ", priority=" + priority
        + ", productData=null"
        + ", eventContext=null"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Event) {
      Event that = (Event) o;
      // Code is compared null-safely; payload and priority need no null check because the
      // constructor rejected null for both.
      if ((this.code == null ? that.getCode() == null : this.code.equals(that.getCode()))
           && this.payload.equals(that.getPayload())
           && this.priority.equals(that.getPriority())) {
        // productData and eventContext are always null here, their values are not compared
        that.getEventContext();
        that.getProductData();
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {

    // Multiplies by 1000003 before each field and XORs its hash in, wrapping on int overflow; a
    // null code adds 0.
    int h = 1;
    h *= 1000003;
    h ^= (code == null) ? 0 : code.hashCode();
    h *= 1000003;
    h ^= payload.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    // productData and eventContext are always null and hash to 0
    h *= 1000003;
    h *= 1000003;
    return h;
  }
}
