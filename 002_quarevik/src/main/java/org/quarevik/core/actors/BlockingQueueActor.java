/*
 * Actor that hands each queued message to one handler on a single virtual thread, in arrival
 * order. send adds to an unbounded queue until close sets done. The worker loop checks done
 * between polls. join spins until close has been called and the queue is empty. Messages sent
 * before start wait in the queue until start launches the worker.
 */
package org.quarevik.core.actors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BlockingQueueActor<M> implements Actor<M>, AutoCloseable {
    
    /**
     * Unbounded, so offer never blocks or rejects for lack of room.
     */
    private final BlockingQueue<M> inbox = new LinkedBlockingQueue<>();
    private Thread myThread;
    private Runnable myActor;
    /**
     * volatile, so the worker and join threads see close's write.
     */
    private volatile boolean done = false;
    private final Consumer<M> handler;
    
    public BlockingQueueActor(Consumer<M> handler) {
        this.handler = handler;
    }
    
    public void start() {
        myActor = new MyActor();
        myThread = Thread.ofVirtual().start(myActor);
    }
    
    @Override
    public void send(M msg) {
        if (!done) {
            inbox.offer(msg);
        }
    }
    
    @Override
    public void close() {
        done = true;
        // Discards messages not yet taken, so join can return at once and the worker handles
        // nothing further except a message already taken.
        inbox.clear();
    }
    
    private class MyActor implements Runnable {

        @Override
        public void run() {
            while (!done) {
                try {
                    // The timeout makes the loop recheck done at least every 10 seconds, so after
                    // close an idle worker exits within that time.
                    M msg = inbox.poll(10, TimeUnit.SECONDS);
                    if (msg != null) {
                        // handle message
                        try {
                            // A throwing handler is printed and the loop continues with the next
                            // message.
                            handler.accept(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, then the exception ends the worker thread.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }        
    }
    
    @Override
    public void join() {
        // Returns only after close; with close never called, this loops forever even when the
        // queue is empty.
        while(!done || !inbox.isEmpty()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
