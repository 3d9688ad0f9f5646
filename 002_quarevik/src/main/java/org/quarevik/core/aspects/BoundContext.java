package org.quarevik.core.aspects;

import java.util.function.Function;

/**
 * A context that binds parameters to an advice for execution.
 * 
 * <p>
 * BoundContext provides type-safe execution without mutable state.
 * </p>
 * 
 * @param <P> The type of parameters bound to this context
 * @param advice The advice to execute with
 * @param params The parameters bound to this context
 */
public record BoundContext<P>(AroundAdvice advice, P params) {

	/**
	 * Executes a function with the bound parameters.
	 * 
	 * @param <R> The return type of the operation
	 * @param logic The logic to execute with the bound parameters
	 * @return The result of the operation
	 */
	public <R> R run(Function<P, R> logic) {
		// Each run applies logic to the params fixed at construction, inside one call of the
		// advice. The result passes back unchanged.
		return advice.call(() -> logic.apply(params));
	}
}
