package org.quarevik.core.databox.singlethread;

import java.util.Objects;

/**
 * A single item of a StBoxedList, packaged together with a box that tracks
 * access to the item and notifies its observers when the item changes or is
 * removed.
 */
class StBoxedListItem<T> implements Comparable<StBoxedListItem<T>>{

    private final T item;
    private final StBoxed itemBox = new StBoxed();

    /**
     *
     * @param item the item to package
     */
    public StBoxedListItem(T item) {
        this.item = item;
    }

    /**
     * return the item with recording of the access
     *
     * @return the item
     */
    public T getItem() {
        this.itemBox.trackAccess();
        return item;
    }

    /**
     *
     * @return the item without recording the access
     */
    public T getItemUntracked() {
        return item;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals whatever the item's own hashCode does. All
        // items in a hashed collection share one bucket.
        return 3;
    }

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
        final StBoxedListItem<?> other = (StBoxedListItem<?>) obj;
        // Equality depends only on the item, not the box. indexOf-style lookups and remove(Object)
        // on the wrapped list rely on this.
        return Objects.equals(this.item, other.item);
    }

    /**
     * Dirties the observers of this item. itemChanged does the same.
     */
    void removed() {
        this.itemBox.dirty();

    }

    void itemChanged() {
        this.itemBox.dirty();
    }

    @Override
    public int compareTo(StBoxedListItem<T> o) {
        if(this.item instanceof Comparable comparable) return comparable.compareTo(o.item);
        // Items that are not Comparable compare by their toString forms, so their order is
        // lexicographic. Reading o's item through getItem tracks access to it.
        return item.toString().compareTo(o.getItem().toString());//fall back to the string forms
    }

    void close() {
        this.itemBox.close();
    }

}
