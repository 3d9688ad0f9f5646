/*
 * Tests the advice framework. Composed advices nest in the order they are added, and Retry repeats
 * until it gets a result or its attempts run out. SingleThreadIt lets one caller in at a time. A
 * propagable advice binds the ScopedValue USER and is carried to tasks on other threads. The last
 * test checks that an advice bound inside one forked subtask is not seen by its sibling.
 */
package org.quarevik.core.aspects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ScopedValue.CallableOp;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.StructuredTaskScope;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.quarevik.core.concurrent.NonPropagatingThreads;
import org.quarevik.core.concurrent.ThreadsAsynced;

class AspectsTest {

    /** Logs its name around the call it wraps. */
    record Logging(List<String> log, String name) implements AroundAdvice {
        @Override
        public <T, E extends Exception> T call(CallableOp<T, E> func) {
            log.add(name);
            try {
                return func.call();
            } catch (Exception e) {
                AroundAdvice.sneakyThrow(e);
                return null;
            } finally {
                // Sitting in finally, the closing entry is logged whether func returns or throws.
                log.add("/" + name);
            }
        }
    }

    static final ScopedValue<String> USER = ScopedValue.newInstance();

    /** Binds USER while it runs and hands the binding on to tasks forked inside it. */
    record User(String name) implements PropagableAdvice {
        @Override
        public <T, E extends Exception> T callWithAdvice(CallableOp<T, E> op) throws E {
            // USER is bound only while op runs and is unbound again once it returns.
            return ScopedValue.where(USER, name).call(op);
        }

        @Override
        public Optional<AroundAdvice> forPropagation(String key) {
            // Returning itself for every key makes this advice follow any task that gets
            // propagated.
            return Optional.of(this);
        }
    }

    @Test
    void composedAdvicesNestInOrderWithBoundParameters() {
        List<String> log = new CopyOnWriteArrayList<>();
        ParameterizedAdvice<String> named = p -> new Logging(log, p);
        // "outer" goes first and the parameterized advice second, which gets its name from
        // with("inner"). The log below shows outer wrapping inner.
        AroundAdvice advice = AdviceComposers.compose().then(new Logging(log, "outer")).then(named).build().with("inner");
        // The composed flow still applies the function, so 2 becomes 3.
        assertEquals(3, advice.createFlow((Integer x) -> x + 1).apply(2));
        assertEquals(List.of("outer", "inner", "/inner", "/outer"), log);
        // A parameterized advice passed as a plain AroundAdvice is rejected.
        assertThrows(IllegalArgumentException.class, () -> AdviceComposers.compose().then((AroundAdvice) named));
    }

    @Test
    void retryRepeatsUntilAResultOrGivesUp() {
        AtomicInteger calls = new AtomicInteger();
        // The first two calls throw and the third returns "ok", so three calls are expected.
        String result = new Retry(5, Retry.DelayStrategy.LINEAR_PROGRESSIVE, 1).call(() -> {
            if (calls.incrementAndGet() < 3) throw new IllegalStateException();
            return "ok";
        });
        assertEquals("ok", result);
        assertEquals(3, calls.get());
        calls.set(0);
        // The supplier always returns null and never a result. A count of 2 gives three calls in
        // all before the RuntimeException.
        assertThrows(RuntimeException.class, () -> new Retry(2, Retry.DelayStrategy.GEOMETRIC, 1).call(() -> calls.incrementAndGet() > 99 ? "x" : null));
        assertEquals(3, calls.get());
    }

    @Test
    void singleThreadItLetsOneCallInAtATime() throws Exception {
        SingleThreadIt single = new SingleThreadIt();
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 8; i++) {
            threads.add(Thread.ofVirtual().start(() -> single.run(() -> {
                // The current number of threads inside is folded into the peak. Any overlap would
                // push most above 1.
                most.accumulateAndGet(inside.incrementAndGet(), Math::max);
                try {
                    // The sleep keeps each call inside long enough for other threads to collide
                    // with it.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so it is not lost.
                    Thread.currentThread().interrupt();
                }
                inside.decrementAndGet();
            })));
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(1, most.get());
    }

    @Test
    void propagableAdvicesFollowTasksToOtherThreads() throws Exception {
        CompletableFuture<String> propagated = new CompletableFuture<>();
        CompletableFuture<Boolean> plain = new CompletableFuture<>();
        new User("ann").run(() -> {
            // ThreadsAsynced must carry the USER binding to the task, while NonPropagatingThreads
            // must leave it unbound.
            new ThreadsAsynced().run(() -> propagated.complete(USER.orElse("none")));
            new NonPropagatingThreads().run(() -> plain.complete(USER.isBound()));
        });
        assertEquals("ann", propagated.get(5, TimeUnit.SECONDS));
        assertTrue(!plain.get(5, TimeUnit.SECONDS));
    }

    @Test
    void aSubtasksAdviceStaysOutOfItsSiblingsSet() throws Exception {
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch seen = new CountDownLatch(1);
        // Only ann's advice is expected in the shared set, so the sibling must count 1 even while
        // bob's advice is active.
        int siblingSees = new User("ann").call(() -> {
            try (var scope = StructuredTaskScope.open()) {
                // The bob subtask binds its own User, signals that it is inside, and then waits
                // until the sibling has counted.
                scope.fork(() -> new User("bob").call(() -> { inside.countDown(); return seen.await(5, TimeUnit.SECONDS); }));
                // The sibling waits until bob is inside, reads the size of the active set, and
                // then releases bob.
                var sibling = scope.fork(() -> { inside.await(); int n = PropagationAdvice.getActivePropagables().size(); seen.countDown(); return n; });
                scope.join();
                return (Integer) sibling.get();
            }
        });
        assertEquals(1, siblingSees, "a subtask's advice is not added to the set its sibling shares");
    }
}
