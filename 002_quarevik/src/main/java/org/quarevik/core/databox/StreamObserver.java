/*
 * Tracks how far an observer has read a stream and receives notice of new items. The observe
 * overloads bind this observer for the operation, so stream reads inside it use and update its
 * last observed index.
 */
package org.quarevik.core.databox;

import java.util.function.Function;

public interface StreamObserver {
    public void notifyOfEvent();

    public void setLastObservedIndex(int newIdx);
    public int getLastObservedIndex();

    public void close();
    public boolean isClosed();

    default <R, X extends Exception> R observe(final ScopedValue.CallableOp<R, X> supplier) throws X {
        return Boxes.withStreamObserver(this, supplier);
    }

    default void observe(final Runnable runnable) {
        Boxes.withStreamObserver(this, runnable);
    }

    default <T, R> R observe(final Function<T, R> function, final T input) {
        return observe(() -> function.apply(input));
    }
}
