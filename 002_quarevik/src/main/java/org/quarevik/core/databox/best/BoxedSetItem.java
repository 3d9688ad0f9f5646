package org.quarevik.core.databox.best;

import java.util.Objects;

import org.quarevik.core.databox.Boxed;

/**
 * A wrapper class that makes individual items within a boxed collection observable.
 * <p>
 * BoxedSetItem extends the box pattern to individual collection elements,
 * allowing granular observation of changes to specific items.
 * <p>
 * Equality and hashcode are based on <i>just</i> the wrapped item.
 * 
 * @param <T> the type of the contained item
 * 
 * @see BoxedSet
 */
public class BoxedSetItem<T> implements Comparable<BoxedSetItem<T>> {

    /** The item being tracked. */
    private final T item;

    /** The Boxed for tracking observers. */
    private final Boxed                itemBox             = new Boxed();

    /**
     * Creates a new BoxedSetItem wrapping the given item.
     * 
     * @param item the item to observe
     */
    public BoxedSetItem(T item) {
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
     * or where you dont need to be notified of changes.
     * 
     * @return the wrapped item
     */
    public T getItemUntracked() {
        return item;
    }

    /**
     * Computes the hash code based on the contained item.
     * 
     * @return the hash code of the item
     */
    @Override
    public int hashCode() {
        // Uses only the item, matching equals. A null item hashes to 0.
        return Objects.hashCode(this.item);
    }

    /**
     * Compares this BoxedSetItem with another object for equality.
     * Two BoxedSetItems are equal if they contain equal items.
     * <p>
     * There is no observer tracking in equality comparisons. Nonetheless,
     * state changes of the contained object may change equality.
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
        final BoxedSetItem<?> other = (BoxedSetItem<?>) obj;
        // Objects.equals treats two null items as equal, so a BoxedSet holds at most one null.
        return Objects.equals(item, other.item);
    }

    /**
     * Notifies observers that this item has been removed from its collection.
     * This method is called internally by the containing BoxedSet.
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
    public int compareTo(BoxedSetItem<T> o) {
        // The cast is unchecked, and o.item is read directly, so comparing registers no observer
        // on either item.
        if (item instanceof Comparable) {
            Comparable<T> compItem = (Comparable<T>) item;
            return compItem.compareTo(o.item);
        }
        // In the fallback, items with equal string forms compare as 0 even when equals says they
        // differ.
        return item.toString().compareTo(o.item.toString());
    }

    /**
     * Lets BoxedSet register the current observer on this item without reading its value, as
     * contains() does on a match.
     */
    void trackAccess() {
        itemBox.trackAccess();
    }
}
