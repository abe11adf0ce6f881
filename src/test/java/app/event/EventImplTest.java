/*
 * Checks EventImpl's value semantics: equal code, payload and priority give equal objects and hash
 * codes. Changing any one of the three alone breaks equality, and toString lists all five
 * constructor fields.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EventImplTest {
  @Test
  public void eventsAreEqualByCodePayloadAndPriority() {
    EventImpl a = new EventImpl(null, "p", Priority.HIGH, null, null);
    EventImpl b = new EventImpl(null, "p", Priority.HIGH, null, null);
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    // A null code differs from code 1, so null codes are compared, not skipped.
    assertNotEquals(a, new EventImpl(1, "p", Priority.HIGH, null, null));
    assertNotEquals(a, new EventImpl(null, "q", Priority.HIGH, null, null));
    assertNotEquals(a, new EventImpl(null, "p", Priority.LOW, null, null));
    assertEquals("Event{code=1, payload=p, priority=HIGH, productData=null, eventContext=null}",
        new EventImpl(1, "p", Priority.HIGH, null, null).toString());
  }
}
