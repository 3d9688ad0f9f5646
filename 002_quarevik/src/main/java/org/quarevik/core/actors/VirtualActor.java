/*
 * Actor that starts a fresh virtual thread for every send. Each thread takes one shared lock
 * before calling the handler, so handler calls never overlap. The lock is not fair, so handling
 * order need not match send order. An atomic counter tracks messages started but not finished.
 * join waits until close has been called and that counter reaches zero.
 */
package org.quarevik.core.actors;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

final class VirtualActor<M> implements Actor<M>, AutoCloseable {

    private Thread.Builder.OfVirtual threadBuilder = Thread.ofVirtual();
    private volatile boolean done = false;
    private final Consumer<M> handler;
    private final Lock lock = new ReentrantLock();
    private final AtomicInteger queued = new AtomicInteger(0);
        
    public VirtualActor(Consumer<M> handler) {
        this.handler = handler;
    }
    
    @Override
    public void send(M msg) {
        if (!done) {
            // Counted before the thread starts, so join cannot see zero between send and the
            // handler running.
            queued.incrementAndGet();
            threadBuilder.start( () -> {
                lock.lock();
                try {
                    handler.accept(msg);
                } finally {
                    // Decrementing in finally means a throwing handler still counts as finished;
                    // its exception leaves the virtual thread uncaught.
                    queued.decrementAndGet();
                    lock.unlock();
                }
            });
        } 
    }

    @Override
    public void close() {
        // Only stops new sends; threads already started still run, and join waits for them.
        done = true;
    }

    @Override
    public void join() {
        // Returns only after close and once every started handler has finished.
        while(!done || queued.get() > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
