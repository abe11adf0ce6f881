package flow.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import channels.BufferOverflow;
import coroutinecore.Job;
import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;
import coroutines.Key;
import coroutines.Element;
import flow.Flow;
import flow.FlowCollector;
import internal.ScopeCoroutine;
import stdlib.Unit;

import org.junit.Test;

public class FlowTest {
    static class TestJob implements Job {
        @Override
        public Job getParent() {
            return null;
        }
    }

    /**
     * All Name instances share this key but stay distinct elements. A different instance under the
     * same key still fails the context check.
     */
    static final Key NAME = new Key() { };

    static class Name implements Element {
        @Override
        public Key getKey() {
            return NAME;
        }
    }

    /**
     * resumeWith does nothing, so emit has to return its result directly, as the Unit assertions
     * expect.
     */
    static Continuation in(CoroutineContext context) {
        return new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return context;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
    }

    @Test
    public void abortIsSwallowedOnlyByItsOwner() {
        FlowCollector owner = (value, c) -> Unit.INSTANCE;
        AbortFlowException abort = new AbortFlowException(owner);
        // The same owner returns normally. A different collector makes the call rethrow the same
        // instance.
        FlowExceptions.checkOwnership(abort, owner);
        try {
            FlowExceptions.checkOwnership(abort, (value, c) -> Unit.INSTANCE);
            fail();
        } catch (AbortFlowException e) {
            assertSame(abort, e);
        }
    }

    @Test
    public void emissionsMustHappenInTheCollectingContext() {
        Job job = new TestJob();
        Name name = new Name();
        CoroutineContext collected = job.plus(name);
        List<Object> seen = new ArrayList<>();
        SafeFlowCollector collector = new SafeFlowCollector((value, c) -> { seen.add(value); return Unit.INSTANCE; }, collected);

        assertSame(Unit.INSTANCE, collector.emit("a", in(collected)));
        // A ScopeCoroutine wrapping the collecting job counts as the same job, so this emission
        // goes through.
        assertSame(Unit.INSTANCE, collector.emit("b", in(new ScopeCoroutine(job).plus(name))));
        assertEquals(2, seen.size());
        try {
            // A different job gives the "another coroutine" error, while a different Name instance
            // gives the invariant error. Neither value reaches the downstream collector, so seen
            // stays at 2.
            collector.emit("c", in(new TestJob().plus(name)));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("Emission from another coroutine is detected"));
        }
        try {
            collector.emit("d", in(job.plus(new Name())));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Flow invariant is violated:\n\t\tFlow was collected in "));
        }
        assertEquals(2, seen.size());
    }

    @Test
    public void fuseFillsTheMaskedArgumentsWithDefaults() {
        Object[] got = new Object[3];
        FlowOperator op = (context, capacity, overflow) -> {
            got[0] = context;
            got[1] = capacity;
            got[2] = overflow;
            return null;
        };
        Job job = new TestJob();
        // Mask 6 sets bits 2 and 4. Capacity becomes -3 and overflow becomes SUSPEND, while the
        // given job is kept.
        FuseDefaults.fuseWithDefaults(op, job, 5, null, 6, null);
        assertSame(job, got[0]);
        assertEquals(-3, got[1]);
        assertSame(BufferOverflow.SUSPEND, got[2]);
        // Mask 1 masks only the context, which becomes EmptyCoroutineContext, while capacity 5 is
        // kept.
        FuseDefaults.fuseWithDefaults(op, job, 5, null, 1, null);
        assertSame(EmptyCoroutineContext.INSTANCE, got[0]);
        assertEquals(5, got[1]);
        try {
            // A non-null final argument is rejected with UnsupportedOperationException.
            FuseDefaults.fuseWithDefaults(op, job, 5, null, 0, new Object());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
