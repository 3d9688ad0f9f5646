package org.quarevik.core.databox.best;

import org.quarevik.core.databox.Boxed;
import org.quarevik.core.databox.DataBox;

/**
 * A box for tracking a fixed index position within a {@link BoxedList}.
 * 
 * @param <T> the type of the elements in the list
 * 
 * @see BoxedList
 */
public class BoxedPosition<T> implements DataBox<T> {

    /** The wrapped list being observed. */
    private final BoxedList<T>   list;

    /**
     * This box belongs to the position alone, separate from the list. dirty() and close() act only
     * on it.
     */
    private final Boxed boxed = new Boxed();

    /** The position index being tracked. */
    private final int            position;
    
    /** Indicates whether this observer has been closed. */
    private boolean closed = false;

    /**
     * Creates a new BoxedPosition for the specified list and position.
     * 
     * @param list     the list to observe
     * @param position the index position to track
     */
    public BoxedPosition(BoxedList<T> list, int position) {
        this.list = list;
        this.position = position;
    }
    
    /**
     * Retrieves the value at the observed position in the list.
     * This method also registers the current observer.
     * 
     * @return the value at the observed position
     * @throws IllegalStateException if this observer has been closed
     * @throws IndexOutOfBoundsException if position is not current in the list
     */
    @Override
    public T get() {
        if (isClosed()) {
            throw new IllegalStateException("This BoxedPosition has been closed");
        }
        boxed.trackAccess();
        // The list is re-read on every call, so the result is whatever element sits at the index
        // now, not the one present at construction.
        return observe(() -> list.get(position));
    }

    @Override
    public void dirty() {
        // After close, dirty() does nothing.
        if (!isClosed()) {
            boxed.dirty();
        }
    }

    @Override
    public void close() {
        // Once closed, get() throws IllegalStateException from then on.
        closed = true;
        boxed.close();
    }
    
    @Override
    public boolean isClosed() {
        return closed;
    }
    
    public int getPosition() { return position; }
}
