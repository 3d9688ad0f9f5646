package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;

/**
 * Package-private implementation of {@link AroundAdvice} that creates a new tracking
 * context for nested advice propagation.
 * 
 * <p>
 * The ForkedAdvice creates a fresh tracking context for its operation.
 * </p>
 * 
 * @see PropagationAdvice#newTracking(CallableOp)
 */
class ForkedAdvice implements AroundAdvice {
    @Override
    public <T, E extends Exception> T call(CallableOp<T, E> func) {
        // newTracking may throw checked exceptions. They are rethrown unchanged through
        // sneakyThrow, since call declares none.
        try {
            return PropagationAdvice.newTracking(func);
        } catch (Exception e) {
            AroundAdvice.sneakyThrow(e);
            return null; // unreachable
        }
    }
}
