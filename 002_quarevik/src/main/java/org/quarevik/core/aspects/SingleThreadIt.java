/*
 * Serialises calls through one shared token: each call takes the only token from the deque,
 * blocking until it is free, runs func, then puts the token back in the finally block.
 */
package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Advice that lets only one call run at a time, using a single token held in a blocking deque.
 */
public class SingleThreadIt implements AroundAdvice {

    private final Object lockObj = new Object();
    private final BlockingDeque<Object> lock = new LinkedBlockingDeque<>();

    public SingleThreadIt() {
        lock.add(lockObj);
    }

    @Override
    public <T,E extends Exception> T call(CallableOp<T,E> func) {
        // Stays null if takeFirst is interrupted, so the finally block puts a token back only when
        // one was taken, and the deque never holds two.
        Object token = null;
        try {
            token = lock.takeFirst();
            return func.call();
        } catch(RuntimeException re) {
            throw re;
        } catch(InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ie);
        } catch(Throwable ex) {
            AroundAdvice.sneakyThrow(ex);
            return null;
        } finally {
            if(token != null) {
                try {
                    lock.putFirst(token);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }
    }

}
