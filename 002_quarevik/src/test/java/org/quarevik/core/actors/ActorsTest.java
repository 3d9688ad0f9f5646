/*
 * Checks that three actor kinds handle every message sent to them. A latch or join waits for the
 * handling, so the assertions never read the results early. The queued actor must keep FIFO order,
 * the two-handler pool must handle each of ten messages, and the virtual actor must handle all
 * twenty before join returns after close.
 */
package org.quarevik.core.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ActorsTest {

    @Test
    void actorsHandleEveryMessage() throws Exception {
        List<Integer> seen = new CopyOnWriteArrayList<>();
        CountDownLatch five = new CountDownLatch(5);
        BlockingQueueActor<Integer> queued = new BlockingQueueActor<>(m -> { seen.add(m); five.countDown(); });
        for (int i = 1; i <= 5; i++) {
            // These messages are sent before start, so they wait in the queue and are handled in
            // order once it starts.
            queued.send(i);
        }
        queued.start();
        assertTrue(five.await(5, TimeUnit.SECONDS));
        queued.close();
        // Close followed by join waits for the worker thread to end before the order is checked.
        queued.join();
        assertEquals(List.of(1, 2, 3, 4, 5), seen);

        Set<Integer> multi = ConcurrentHashMap.newKeySet();
        CountDownLatch ten = new CountDownLatch(10);
        // Both handlers record into one set, so a size of 10 shows every message was handled by
        // one of them.
        MultiActor<Integer> pool = new MultiActor<>(m -> { multi.add(m); ten.countDown(); },
                m -> { multi.add(m); ten.countDown(); });
        pool.start();
        for (int i = 0; i < 10; i++) {
            pool.send(i);
        }
        assertTrue(ten.await(5, TimeUnit.SECONDS));
        assertEquals(10, multi.size());
        pool.close();

        List<Integer> virt = new CopyOnWriteArrayList<>();
        // This actor is never started explicitly, and the count after close and join still has to
        // be 20.
        VirtualActor<Integer> actor = new VirtualActor<>(virt::add);
        for (int i = 0; i < 20; i++) {
            actor.send(i);
        }
        actor.close();
        actor.join();
        assertEquals(20, virt.size());
    }
}
