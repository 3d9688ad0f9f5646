package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;

/**
 * An {@link AroundAdvice} that can only execute after being bound with parameters.
 * Executing it without bound parameters fails with an exception.
 * 
 * @param <P> The type of parameters the advice requires
 */
public interface ParameterizedAdvice<P> extends AroundAdvice {

    /**
     * Binds parameters to this advice, creating an executable instance.
     * 
     * @param params The parameters to bind
     * @return A new AroundAdvice with the parameters bound
     */
    AroundAdvice bind(P params);

    /**
     * This method always throws an exception because parameterized advices
     * must have their parameters bound before execution.
     * 
     * @throws IllegalStateException always
     */
    @Override
    default <T, E extends Exception> T call(CallableOp<T, E> func) {
        // An unbound parameterized advice fails here on every call. Composers either reject it or
        // replace it with the result of bind(...).
        throw new IllegalStateException(
            "ParameterizedAdvice requires parameters before use. " +
            "Call bind() or use compose().then(...).build().with(...). "
        );
    }
}
