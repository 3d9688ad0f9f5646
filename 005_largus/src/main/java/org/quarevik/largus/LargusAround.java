package org.quarevik.largus;

import java.util.Objects;
import java.util.Optional;

import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.aspects.PropagableAdvice;

/**
 * AroundAdvice implementation that manages LogContext lifecycle.
 *
 * <p>Creates a new context for each user program and ensures it's
 * always completed after the user program finishes.
 */
public class LargusAround implements PropagableAdvice {

    /**
     * Bound only while callWithContext or a LogContextCarrier runs an operation, so readers must
     * check isBound before get.
     */
    static final ScopedValue<LogContext> CURRENT_CONTEXT = ScopedValue.newInstance();
    private final LogContext predefinedContext;

    /**
     * Create aspect with auto-generated context name.
     */
    public LargusAround() {
        this(LogContext.generateId());
    }

    /**
     * Create aspect with predefined context name.
     *
     * @param name the context name
     */
    public LargusAround(String name) {
        // The parent is captured when the advice is built, not when it runs. An instance built
        // outside any scope has a null parent.
        var parentContext = getCurrentContext();
        predefinedContext = new LogContext(name, parentContext);
    }

    private LargusAround(LogContext context) {
        predefinedContext = context;
    }

    /**
     * Run the function within a fresh context started from the predefined one.
     */
    public <T, E extends Exception> T callWithAdvice(ScopedValue.CallableOp<T, E> func) {
        // Every call runs in a new LogContext with the same name and parent, so repeated calls
        // never share entries or completion state.
        return callWithContext(
                predefinedContext.startContext(),
                func
        );
    }

    /**
     * Create aspect with auto-generated context name.
     */
    public static AroundAdvice largus() {
        return new LargusAround();
    }

    /**
     * Create aspect with the given context name.
     */
    public static AroundAdvice largus(String contextName) {
        return new LargusAround(contextName);
    }

    /**
     * Empty unless a context is bound on this thread. The child gets "parentContext" first, then
     * every attribute visible to the parent, so a parent value under that key overwrites it.
     */
    public Optional<AroundAdvice> forPropagation(String childName) {
        if (!CURRENT_CONTEXT.isBound()) {
            return Optional.empty();
        }
        LogContext parent = CURRENT_CONTEXT.get();
        LogContext child = new LogContext(LogContext.generateId(), parent);
        child.setAttribute("parentContext", parent.getName());

        parent.getAllAttributes().forEach(child::setAttribute);

        return Optional.of(new LargusAround(child));
    }

    static LogContext getCurrentContext() {
        return CURRENT_CONTEXT.isBound() ? CURRENT_CONTEXT.get() : null;
    }

    <T, E extends Exception> T callWithContext(LogContext context, ScopedValue.CallableOp<T, E> operation) {
        // Completion is handed to the LogScopes actor, the same path entries take, and is sent
        // whether the operation returned or threw.
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(operation, "operation cannot be null");

        try {
            return ScopedValue.where(
                            CURRENT_CONTEXT,
                            context
                    )
                    .call(operation);
        } catch (Exception ex) {
            // The exception is logged in the context, then rethrown unchanged through sneakyThrow,
            // so checked exceptions pass through without wrapping.
            var logger = new Logger("");
            ScopedValue.where(CURRENT_CONTEXT, context)
                    .run(() -> logger.error("Error escaped user program", ex));
            AroundAdvice.sneakyThrow(ex);
        } finally {
            LogScopes.send(new LogMessage(context));
        }
        // Reached only if the catch block completes normally.
        return null;
    }
}
