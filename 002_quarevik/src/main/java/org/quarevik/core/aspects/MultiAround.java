package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;

/**
 * An {@link AroundAdvice} that applies multiple advices to an operation in composable order.
 * 
 * <p>
 * {@code MultiAround} implements the decorator pattern by nesting multiple advices.
 * </p>
 */
public class MultiAround implements AroundAdvice {
    private final AroundAdvice[] advices;

    /**
     * Creates a MultiAround with the specified advices.
     * 
     * @param advices The advices to apply in order (first applied outermost)
     */
    public MultiAround(AroundAdvice... advices) {
        this.advices = advices;
    }

    @Override
    public <T, E extends Exception> T call(CallableOp<T, E> func) {
        // The chain is rebuilt on every call because it closes over this func.
        CallableOp<T, E> chain = buildCallChain(func);
        try {
            return chain.call();
        } catch (Throwable ex) {
            AroundAdvice.sneakyThrow(ex);
            return null; // unreachable
        }
    }

    /**
     * Builds the nested call chain from the operation out to the outermost advice.
     */
    private <T, E extends Exception> CallableOp<T, E> buildCallChain(CallableOp<T, E> innerFunc) {
        CallableOp<T, E> current = innerFunc;
        // Walk from last to first so that advices[0] wraps all the others. For [A, B], the chain
        // is A.call(() -> B.call(func)).
        for (int i = advices.length - 1; i >= 0; i--) {
            AroundAdvice advice = advices[i];
            CallableOp<T, E> inner = current;
            current = () -> {
                try {
                    return advice.call(inner);
                } catch (Throwable ex) {
                    AroundAdvice.sneakyThrow(ex);
                    return null; // unreachable
                }
            };
        }
        return current;
    }

    /**
     * Returns a copy of the advices array.
     */
    public AroundAdvice[] getAdvices() {
        // Clone so callers cannot reorder or replace the advices in use.
        return advices.clone();
    }
}
