/*
 * Checks the Swing threading helpers by watching which thread their code runs on. runAndSwing must
 * compute a value off the Swing event thread and hand it to a consumer on that thread. The
 * reactors must re-run on the event thread when a ValueDataBox they read changes, stop after
 * close, survive a pass that throws, and, for a flow reactor, stop once its worker thread is
 * interrupted. The work runs on other threads, so each test collects its observations in a
 * BlockingQueue and polls it with a timeout; a missing result shows up as a null rather than a
 * hang.
 */
package org.quarevik.gaardfx.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.quarevik.core.databox.best.ValueDataBox;

class SwingThreadsTest {

    @Test
    void runAndSwingHandsTheWorkersValueToTheSwingThread() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The supplier reports whether it ran on the event thread, and the consumer adds its own
        // check. So "worker then true" means the value was made off the event thread and consumed
        // on it.
        new SwingThreadsAsynced().runAndSwing(() -> SwingUtilities.isEventDispatchThread() ? "edt" : "worker",
                v -> seen.add(v + " then " + SwingUtilities.isEventDispatchThread()));
        assertEquals("worker then true", seen.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void reactorsRerunOnTheSwingThreadUntilClosed() throws Exception {
        ValueDataBox<String> box = new ValueDataBox<>("a");
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The first pass runs at once with the box holding "a", so it gives "atrue".
        ImmediateSwingReactor reactor = ImmediateSwingReactor.begin(() -> seen.add(box.get() + SwingUtilities.isEventDispatchThread()));
        assertEquals("atrue", seen.poll(10, TimeUnit.SECONDS));
        box.set("b");
        assertEquals("btrue", seen.poll(10, TimeUnit.SECONDS));
        reactor.close();
        box.set("c");
        // Once closed, the reactor must not react to "c"; 300 ms without any entry counts as
        // proof.
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));

        // The value is split into a supplier and a consumer; the first pass sees the "c" left in
        // the box from above.
        DebouncedSwingFlowReactor.begin(box::get, v -> seen.add(v + SwingUtilities.isEventDispatchThread()));
        assertEquals("ctrue", seen.poll(10, TimeUnit.SECONDS));
        box.set("d");
        assertEquals("dtrue", seen.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void reactorsGoOnAfterAFailingPassAndFlowsStopWhenTheirWorkerIsInterrupted() throws Exception {
        ValueDataBox<String> box = new ValueDataBox<>("bad");
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The value is recorded before the throw, so failing passes still show up in the queue.
        Consumer<String> failOnBad = v -> { seen.add(v); if (v.equals("bad")) throw new IllegalStateException(v); };
        ImmediateSwingFlowReactor.begin(box::get, failOnBad);
        ImmediateSwingReactor.begin(() -> failOnBad.accept(box.get()));
        assertEquals(List.of("bad", "bad"), List.of(seen.poll(10, TimeUnit.SECONDS), seen.poll(10, TimeUnit.SECONDS)));
        box.set("good");
        // Both reactors ran "bad" and threw, yet both must still react when the box changes to
        // "good".
        assertEquals(List.of("good", "good"), List.of(seen.poll(10, TimeUnit.SECONDS), seen.poll(10, TimeUnit.SECONDS)));

        // The worker is interrupted while the apply step is still held back.
        AtomicInteger passes = new AtomicInteger();
        CompletableFuture<Void> release = new CompletableFuture<>();
        // The supplier interrupts its own thread and counts its passes, and the consumer blocks
        // until release is completed.
        ImmediateSwingFlowReactor.begin(() -> { Thread.currentThread().interrupt(); return passes.incrementAndGet(); }, v -> release.join());
        Thread.sleep(300);
        release.complete(null);
        // After the 300 ms wait and the release, only the first pass may have run.
        assertEquals(1, passes.get());
    }
}
