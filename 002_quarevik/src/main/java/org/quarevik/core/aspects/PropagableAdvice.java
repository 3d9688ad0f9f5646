package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;
import java.util.Optional;

/**
 * Interface for advices that can be propagated onto new threads or created via Fork.
 * 
 * <p>
 * PropagableAdvice extends AroundAdvice with the ability to:
 * <ul>
 * <li>Provide a version suitable for propagation to new threads/executions</li>
 * <li>Determine if it should be propagated for a given key</li>
 * <li>Execute callables with the advice active</li>
 * </ul>
 * </p>
 * 
 * @see AroundAdvice
 */
public interface PropagableAdvice extends AroundAdvice {

	/**
	 * Executes a callable operation with this advice active.
	 * 
	 * <p>
	 * This method is used internally to set up the advice context and execute operations. The actual
	 * AroundAdvice callback is handled by the {@code call()} method.
	 * </p>
	 * 
	 * @param <T> The type of result returned by the operation
	 * @param <E> The type of exception that the operation can throw
	 * @param op The callable operation to execute
	 * @return The result of the operation
	 * @throws E Any exception thrown by the operation
	 */
    <T, E extends Exception> T callWithAdvice(CallableOp<T, E> op) throws E;

	/**
	 * Returns the AroundAdvice version suitable for propagation to a new thread or task.
	 * 
	 * @param key The propagation key
	 * @return An Optional AroundAdvice for propagation, or empty if not propagable for this key
	 */
	Optional<AroundAdvice> forPropagation(String key);

	/**
	 * Default implementation of {@link AroundAdvice#call(CallableOp)}.
	 * 
	 * <p>
	 * This enables any {@link PropagableAdvice} to be used seamlessly as a normal AroundAdvice. It
	 * wraps the execution with tracking and runs it through {@link #callWithAdvice(CallableOp)}.
	 * </p>
	 * 
	 * @param func The operation to execute with advice support
	 * @return The result of the operation
	 */
	@Override
    default <T, E extends Exception> T call(CallableOp<T, E> func) {
        try {
            // Passes this advice to PropagationAdvice.callTracked and runs callWithAdvice inside
            // it. This way, a PropagableAdvice placed in a MultiAround or composer still goes
            // through that tracking.
            return PropagationAdvice.callTracked(this, () -> {
                return callWithAdvice(func);
            });
        } catch (Exception e) {
            // Checked exceptions from callWithAdvice or the tracking are rethrown unchanged. An
            // InterruptedException is wrapped, and the interrupt flag is restored.
            AroundAdvice.sneakyThrow(e);
            return null; // unreachable
        }
    }
}
