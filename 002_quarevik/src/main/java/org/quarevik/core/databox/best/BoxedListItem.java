package org.quarevik.core.databox.best;

import java.util.Objects;

import org.quarevik.core.databox.Boxed;

/**
 * A wrapper class that makes individual items within a boxed collection observable.
 * <p>
 * BoxedListItem extends the box pattern to individual collection elements,
 * allowing granular observation of changes to specific items.
 * <p>
 * The class is used internally by {@link BoxedList} implementations
 * to track observers on individual elements.
 * 
 * @param <T> the type of the contained item
 * 
 * @see BoxedList
 */
public class BoxedListItem<T> implements Comparable<BoxedListItem<T>> {

    /** The item being tracked. */
    private final T item;

    /** The Boxed for tracking observers. */
    private final Boxed                itemBox             = new Boxed();

    /**
     * Creates a new BoxedListItem wrapping the given item.
     * 
     * @param item the item to observe
     */
    public BoxedListItem(T item) {
        this.item = item;
    }

    /**
     * Retrieves the wrapped item and registers the current observer.
     * 
     * @return the wrapped item
     */
    public T getItem() {
        // Registers the current observer on this item's box, so a later removed() or itemChanged()
        // dirties it.
        itemBox.trackAccess();
        return item;
    }
    
    /**
     * Retrieves the wrapped item without registering any observer. 
     * This is suited for contexts like {@link Object#equals}, {@link Object#hashCode}
     * or where you dont need to be notified of changes
     * 
     * @return the wrapped item
     */
    public T getItemUntracked() {
        return item;
    }

    /**
     * Returns a constant hash code, independent of the contained item.
     * 
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The hash is the same for every item. It therefore stays consistent with equals even if
        // the wrapped item's state changes while it sits in a hashed collection.
        return 3;
    }

    /**
     * Compares this BoxedListItem with another object for equality.
     * Two BoxedListItems are equal if they contain equal items.
     * 
     * @param obj the object to compare with
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BoxedListItem<?> other = (BoxedListItem<?>) obj;
        // Only the wrapped items are compared and the observer boxes are ignored. Two wrappers
        // around null are equal.
        return Objects.equals(item, other.item);
    }

    /**
     * Notifies observers that this item has been removed from its collection.
     * This method is called internally by the containing BoxedList.
     */
    void removed() {
        // Removal and change dirty the same box, so observers cannot tell the two apart.
        itemBox.dirty();
    }

    /**
     * Notifies observers that this item has changed.
     * This method allows programmatic notification of item changes
     * when the item's internal state has been modified.
     */
    void itemChanged() {
        itemBox.dirty();
    }

    /**
     * Allows sorting items based on their natural ordering if they implement Comparable.
     * If not, they are ordered based on their string representation.
     * 
     * @param o the other item to compare with
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object
     */
    @Override
    public int compareTo(BoxedListItem<T> o) {
        if (item instanceof Comparable<?> comparable) {
            // The cast is unchecked. If the other item is not a type this item's compareTo
            // accepts, a ClassCastException is thrown.
            return ((Comparable<T>)comparable).compareTo(o.item);
        }
        // The other item is read through getItem, so comparing registers the current observer on o
        // but not on this item.
        return item.toString().compareTo(o.getItem().toString());
    }

    /**
     * Package-private, so only classes in this package can close an item's box.
     */
    void close() {
        itemBox.close();
    }
}
