/*
 * Wraps a call so that a failure, meaning any thrown Throwable or a null result, is retried after
 * a pause until a non-null value comes back or the retry limit is passed. The first attempt in
 * call runs without delay. Each later attempt runs in one of three recursive helpers, picked once
 * by the strategy; each helper sleeps, calls again and recurses with the count raised by one.
 */
package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;

public class Retry implements AroundAdvice {
    
    /**
     * Sets the pause before retry n: FLAT waits delay, LINEAR_PROGRESSIVE waits delay*n, GEOMETRIC
     * waits delay*n*n; with delay 50 the third retry waits 50, 150 or 450 ms.
     */
    public enum DelayStrategy {
        FLAT,
        LINEAR_PROGRESSIVE,
        GEOMETRIC;
    }

    private final int maxRetries;
    private final long delay;
    private final DelayStrategy strat;
    
    public Retry(int maxRetries, DelayStrategy strat, long delay) {
        this.maxRetries = maxRetries;
        this.strat = strat;
        this.delay = delay;
    }
    
    /**
     * Up to 10 retries 50 ms apart, so at most 11 calls in all.
     */
    public Retry() {
        this(10, DelayStrategy.FLAT, 50L);
    }
    
    @Override
    public <T,E extends Exception> T call(CallableOp<T,E> func) {
        try {
            var retval = func.call();
            if (retval != null) {
                return retval;
            }
        }
        catch (Throwable ex) {}
        // Exceptions from func never reach the caller. When maxRetries retries all fail, a
        // RuntimeException with no cause is thrown; with maxRetries 0 that happens right after the
        // first attempt.
        return switch(strat) {
            case FLAT -> retry(func, 1);
            case LINEAR_PROGRESSIVE -> retryLinear(func, 1);
            case GEOMETRIC -> retryGeometric(func, 1);
        };
    }

    private <T, E extends Exception> T retry(CallableOp<T, E> func, int retryCount) {
        if (retryCount > maxRetries) {
            throw new RuntimeException("Retry failure");
        }
        
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before giving up, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted in retry", ex);
        }
        
        try {
            var retval = func.call();
            if (retval != null) {
                return retval;
            }
        } catch (Throwable ex) {}
        
        return retry(func, retryCount + 1);
    }
    private <T, E extends Exception> T retryLinear(CallableOp<T, E> func, int retryCount) {
        if (retryCount > maxRetries) {
            throw new RuntimeException("Retry failure");
        }
        
        try {
            Thread.sleep(delay * retryCount);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted in retry", ex);
        }
        
        try {
            var retval = func.call();
            if (retval != null) {
                return retval;
            }
        } catch (Throwable ex) {}
        
        return retryLinear(func, retryCount + 1);
    }

    private <T, E extends Exception> T retryGeometric(CallableOp<T, E> func, int retryCount) {
        if (retryCount > maxRetries) {
            throw new RuntimeException("Retry failure");
        }
        try {
            Thread.sleep(delay * (long) Math.pow(retryCount, 2));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted in retry", ex);
        }
        try {
            var retval = func.call();
            if (retval != null) {
                return retval;
            }
        } catch (Throwable ex) {}
        return retryGeometric(func, retryCount + 1);
    }

}
