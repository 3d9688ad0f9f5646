/*
 * Actor with one virtual thread per handler, all polling one shared unbounded queue. Each message
 * is taken by whichever thread polls first and goes to that thread's handler only. Different
 * handlers can therefore run at the same time on different messages, and the order across handlers
 * is not fixed. close sets done and clears the queue. join is not supported, so callers end the
 * actor with close.
 */
package org.quarevik.core.actors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MultiActor<M> implements Actor<M>, AutoCloseable {
    
    private final BlockingQueue<M> inbox = new LinkedBlockingQueue<>();
    private List<Thread> myThreads = new ArrayList<>();
    private Runnable myActor;
    private volatile boolean done = false;
    private final List<Consumer<M>> handlers = new ArrayList<>();
    
    /**
     * Handlers are kept in argument order. With none given, start launches no threads and sent
     * messages just accumulate.
     */
    public MultiActor(Consumer<M> ... handlers) {
        for(var h : handlers) {
            this.handlers.add(h);
        }
    }
    
    public void start() {
        for(var h : handlers) {
            myActor = new MyActor(h);
            // Each thread gets its own MyActor bound to one handler; all of them share inbox and
            // done.
            myThreads.add(Thread.ofVirtual().start(myActor));
        }
    }
    
    @Override
    public void send(M msg) {
        if (!done) {
            // Messages sent after close are dropped.
            inbox.offer(msg);
        }
    }
    
    @Override
    public void close() throws Exception {
        done = true;
        // Pending messages are discarded; each worker exits at its next check of done, at most 10
        // seconds later when idle.
        inbox.clear();
    }
    
    private class MyActor implements Runnable {
        
        private Consumer<M> handler;
        
        public MyActor(Consumer<M> handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            while (!done) {
                try {
                    // Competing consumers: poll removes the message, so no two handlers receive
                    // the same one.
                    M msg = inbox.poll(10, TimeUnit.SECONDS);
                    if (msg != null) {
                        // handle message
                        try {
                            // A handler exception is printed and that worker keeps polling.
                            handler.accept(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }        
    }

    @Override
    public void join() {
        // Always throws; there is no way to wait for the queue to drain.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
