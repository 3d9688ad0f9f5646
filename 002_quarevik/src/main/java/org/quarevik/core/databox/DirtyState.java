package org.quarevik.core.databox;

import java.util.function.Function;

public interface DirtyState {
    /**
     * When do we become dirty, and mark our dependents as dirty?  In cases
     * where the caller will determine directly whether we're "really" dirty,
     * do the check that we're able to do immediately, then mark our dependents
     * as dirty as well as ourself.  In cases where only the caller will
     * determine whether we're dirty, we simply mark ourself dirty and leave
     * our dependents alone until the caller figures out whether we really
     * should be (callers call dirty()).  In general, go with "only mark
     * ourself as dirty for specific events, and let the caller decide."  In
     * some places we may do other checks first.
     */
    public void dirty();

    /**
     * Close this dirty state, cease tracking dependents
     */
    public void close();

    /**
     * Is this dirty state closed?  If false, the closing may not have been
     * registered yet, and any accesses have surely not, if true the object
     * may not be usable but no guaranties are implied as to the state of
     * values.
     */
    public boolean isClosed();

    /**
     * Runs the supplier with this bound as current observer, so boxes read inside it register this
     * and later call its dirty().
     */
    default <R, X extends Exception> R observe(final ScopedValue.CallableOp<R, X> supplier) throws X {
        return Boxes.withObserver(this, supplier);
    }

    default void observe(final Runnable runnable) {
        Boxes.runWithObserver(this, runnable);
    }

    /**
     * Adapts a Function to the callable form. The input is captured and passed in when the call
     * runs.
     */
    default <T, R> R observe(final Function<T, R> function, final T input) {
        return observe(() -> function.apply(input));
    }
}
