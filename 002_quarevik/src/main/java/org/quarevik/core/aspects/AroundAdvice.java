package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Interface for advices that can wrap around function execution.
 * 
 * <p>
 * AroundAdvice implementations can perform actions before and after the wrapped operation. They
 * receive the operation to execute and return its result, allowing them to:
 * <ul>
 * <li>Setup context before execution</li>
 * <li>Modify the result after execution</li>
 * <li>Handle exceptions</li>
 * <li>Clean up resources</li>
 * </ul>
 * </p>
 */
public interface AroundAdvice {

	/**
	 * Executes an operation with advice support.
	 * 
	 * @param <T> The type of result returned by the operation
	 * @param <E> The type of exception that the operation can throw
	 * @param func The operation to execute
	 * @return The result of the operation
	 * @throws E Any exception thrown by the operation
	 */
	<T, E extends Exception> T call(CallableOp<T, E> func);

	// ============ Core Interface Methods ============

	/**
	 * Creates a flow of function execution with advice support.
	 * 
	 * @param <P> The type of the function's parameter
	 * @param <T> The type of the function's return value
	 * @param logic The function to execute with advice
	 * @return A function that executes the original function with advice
	 */
	default <P, T> Function<P, T> createFlow(Function<P, T> logic) {
		// The advice runs on each apply of the returned function, not when the flow is created.
		// Each invocation captures its own p.
		return (p) -> call(() -> logic.apply(p));
	}

	/**
	 * Creates a flow of Runnable execution with advice support.
	 * 
	 * @param r The runnable to execute with advice
	 * @return A runnable that executes the original runnable with advice
	 */
	default Runnable createFlow(Runnable r) {
		// A Runnable has no result, so the wrapped op returns null, and the advice sees a null
		// result.
		return () -> call((() -> {
			r.run();
			return null;
		}));
	}

	/**
	 * Creates a bound context with the specified parameters.
	 * 
	 * <p>
	 * This provides type-safe execution without mutable state.
	 * </p>
	 * 
	 * @param <P> The type of parameters
	 * @param params The parameters to bind
	 * @return A bound context for executing with these parameters
	 */
	default <P> BoundContext<P> withParams(P params) {
		// Nothing is stored on this advice. Each BoundContext carries its own params, so the same
		// advice can be bound to different values at the same time.
		return new BoundContext<>(this, params);
	}

	/**
	 * Executes a Runnable operation with advice support.
	 * 
	 * <p>
	 * This is a convenience variant of {@link #call(CallableOp)} for Runnables.
	 * </p>
	 * 
	 * @param r The Runnable to execute
	 */
	default void run(Runnable r) {
		call((() -> {
			r.run();
			return null;
		}));
	}

	/**
	 * Creates a flow of operation execution with advice support.
	 * 
	 * @param <T> The type of result returned
	 * @param <E> The type of exception thrown
	 * @param op The operation to execute
	 * @return A callable that executes the operation with advice
	 */
	default <T, E extends Exception> Callable<T> createOpFlow(CallableOp<T, E> op) {
		// The advice runs only when the returned Callable is invoked. Checked exceptions that call
		// lets through surface from Callable.call, which declares Exception.
		return () -> call(op);
	}

	/**
	 * Creates a flow of Callable execution with advice support.
	 * 
	 * @param <T> The type of result returned
	 * @param op The Callable to execute
	 * @return A callable that executes the Callable with advice
	 */
	default <T> Callable<T> createFlow(Callable<T> op) {
		// Callable.call may throw any Exception, so this op is a CallableOp whose E is Exception.
		return () -> call(() -> op.call());
	}

	/**
	 * Creates a flow of Supplier execution with advice support.
	 * 
	 * @param <T> The type of result returned
	 * @param sup The supplier to execute
	 * @return A supplier that executes with advice
	 */
	default <T> Supplier<T> createSupplyFlow(Supplier<T> sup) {
		// Supplier cannot declare checked exceptions. Anything the advice or supplier throws still
		// passes through unchanged.
		return () -> call(() -> sup.get());
	}

	/**
	 * Executes a callable operation with advice support.
	 * 
	 * @param <T> The type of result returned
	 * @param <E> The type of exception thrown
	 * @param op The operation to execute
	 * @return The result of the operation
	 * @throws E if the operation throws an exception
	 */
	default <T, E extends Exception> T doCall(CallableOp<T, E> op) {
		// Delegates to call unchanged.
		return call(op);
	}

	/**
	 * Creates a flow of Consumer execution with advice support.
	 * 
	 * @param <T> The type of parameter accepted
	 * @param consumer The consumer to execute
	 * @return A consumer that executes with advice
	 */
	default <T> Consumer<T> createConsumerFlow(Consumer<T> consumer) {
		return (p) -> call(() -> {
			consumer.accept(p);
			return null;
		});
	}

	/**
	 * Helper method for rethrowing checked exceptions without declaring them.
	 */
	public static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
		// Interruption is not rethrown as is. The interrupt flag is restored and the exception is
		// wrapped in a RuntimeException, so the thread still reports being interrupted.
		if (t instanceof InterruptedException intEx) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(intEx);
		}
		// Generics are erased, so this cast is unchecked. t is rethrown with its real type, while
		// callers infer an unchecked T and need no throws clause.
		throw (T) t;
	}
}
