package org.quarevik.core.databox.best;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quarevik.core.databox.Boxed;

/**
 * A boxed collection implementation that implements the {@link Set} interface
 * and wraps elements in {@link BoxedSetItem} containers to enable observability.
 * <p>
 * Unlike traditional collections, BoxedSet allows classes to observe the collection
 * as a whole or individually observe items contained within the set. Each item
 * has its own Boxed, so changes to individual items can be observed.
 *
 * @param <T> the type of elements in this set
 * 
 * @see BoxedSetFactory
 * @see BoxedSetItem
 */
public class BoxedSet<T> implements Set<T> {

    /** The wrapped set containing BoxedSetItem elements. */
    private final Set<BoxedSetItem<T>> wrapped;

    /** A wrapped for tracking changes to the entire set collection. */
    private final Boxed                wholeSetBox         = new Boxed();
    
    /**
     * Creates a new empty BoxedSet.
     */
    public BoxedSet() {
        // Membership relies on BoxedSetItem equals and hashCode, which use only the wrapped
        // element. Adding an equal element keeps the first wrapper, and the new wrapper is
        // discarded.
        wrapped = new HashSet<>();
    }

    /**
     * Returns the number of elements in this set.
     * Also establishes the current observer's dependency on the collection size.
     * 
     * @return the number of elements in this set
     */
    @Override
    public int size() {
        // Ties the observer to the whole-set box, which add and remove dirty.
        wholeSetBox.trackAccess();
        return wrapped.size();
    }

    /**
     * Checks if this set contains no elements.
     * Also establishes the current observer's dependency on the collection state.
     * 
     * @return true if this set contains no elements
     */
    @Override
    public boolean isEmpty() {
        wholeSetBox.trackAccess();
        return wrapped.isEmpty();
    }

    /**
     * Checks if this set contains the specified element.
     * Tracks the matching item if found, otherwise the whole set.
     * 
     * @param o the element to check for containment
     * @return true if this set contains the specified element
     */
    @Override
    public boolean contains(Object o) {
        // If we find the item, fine. We'll watch that object exclusively.
        var contains = wrapped.stream().anyMatch(item -> {
            // The lookup scans with untracked reads. On a hit, only that element's box is tracked,
            // so the observer is dirtied when that element is removed or changed, but not when
            // others are added.
            boolean match = Objects.equals(item.getItemUntracked(), o);
            if (match) {
                item.trackAccess();
            }
            return match;
        });
        // On a miss, the whole set is tracked because the element could appear through any later
        // add, and add dirties only the whole-set box.
        if (!contains) {
            // If we didnt find the item. We'll track the whole set
            wholeSetBox.trackAccess();
        }
        return contains;
    }

    /**
     * Returns an iterator over the elements in this set.
     * The elements are returned in no particular order.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @return an iterator over the elements in this set
     */
    @Override
    public Iterator<T> iterator() {
        // Besides the whole set, mapping through getItem also registers every element's box.
        wholeSetBox.trackAccess();
        // Create a snapshot of the collection
        Set<T> unwrappedSet = wrapped.stream()
                .map(BoxedSetItem::getItem)
                .collect(Collectors.toSet());
        // The iterator walks the snapshot, so changes made after iterator() returns are not seen
        // while iterating.
        return new Iterator<T>() {
            private final Iterator<T> delegate = unwrappedSet.iterator();
            private T lastReturned = null;
            private boolean canRemove = false;

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public T next() {
                lastReturned = delegate.next();
                canRemove = true;
                return lastReturned;
            }

            @Override
            public void remove() {
                // Calling remove() before next(), or twice in a row, does nothing instead of
                // throwing. A returned null element is removed like any other.
                if (canRemove) {
                    // This goes through the set's own remove, so the removed item and the
                    // whole-set box are dirtied. The snapshot being iterated is unchanged.
                    BoxedSet.this.remove(lastReturned);
                    lastReturned = null;
                    canRemove = false;
                }
            }
        };
    }

    /**
     * Returns an array containing all of the elements in this set.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @return an array containing all of the elements in this set
     */
    @Override
    public Object[] toArray() {
        wholeSetBox.trackAccess();
        // getItem on each element also registers every element's box.
        return wrapped.stream().map(BoxedSetItem::getItem).toArray();
    }

    /**
     * Returns an array containing all of the elements in this set.
     * The specified array is used if it is big enough; otherwise, a new array is allocated.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @param <T1> the runtime type of the array to contain the collection
     * @param a    the array into which the elements of this set are to be stored
     * @return an array containing all of the elements in this set
     */
    @Override
    public <T1 extends Object> T1[] toArray(T1[] a) {
        wholeSetBox.trackAccess();
        // We can't directly use the wrapped set as it is a set of boxed items
        // So we create a new set with unwrapped items
        Set<T> items = wrapped.stream()
                .map(BoxedSetItem::getItem)
                .collect(Collectors.toSet());
        // Follows the toArray(T[]) contract on the snapshot. If a is larger than the set, the slot
        // after the last element is set to null.
        return items.toArray(a);
    }

    /**
     * Adds an element to this set if it is not already present.
     * Notifies collection observers of the change.
     * 
     * @param e the element to add
     * @return true if the element was added (not already present)
     */
    @Override
    public boolean add(T e) {
        // Create boxed item
        BoxedSetItem<T> item = new BoxedSetItem<>(e);
        
        // Add to wrapped set if not present
        boolean result = wrapped.add(item);
        
        // wrapped.add returns false when an equal element is present. In that case nothing is
        // notified.
        if (result) {
            // Notify collection observers
            wholeSetBox.dirty();
        }
        
        return result;
    }
    
    /**
     * Adds an element without notifying collection observers.
     * 
     * @param e the element to add
     * @return true if the element was added
     */
    private boolean addWoTracking(T e) {
        // Create boxed item
        BoxedSetItem<T> item = new BoxedSetItem<>(e);
        
        // Add to wrapped set if not present
        return wrapped.add(item);
    }

    /**
     * Removes a single instance of the specified element from this set, if it is present.
     * Notifies collection observers and dirties the boxed item.
     * 
     * @param o the element to remove
     * @return true if the element was removed
     */
    @Override
    public boolean remove(Object o) {
        // Find the item to remove
        BoxedSetItem<T> toRemove = null;
        // Untracked reads keep the search from registering the caller on every element it passes.
        // A null o matches a stored null element.
        for (BoxedSetItem<T> item : wrapped) {
            if (Objects.equals(item.getItemUntracked(), o)) {
                toRemove = item;
                break;
            }
        }
        
        if (toRemove != null) {
            // Remove from wrapped set
            boolean result = wrapped.remove(toRemove);
            
            // The removed item is dirtied before the whole-set box.
            if (result) {
                // Notify item of removal
                toRemove.removed();
                
                // Notify collection observers
                wholeSetBox.dirty();
            }
            
            return result;
        }
        
        return false;
    }
    
    /**
     * Removes an element, dirtying only the removed item and not the collection observers.
     * 
     * @param o the element to remove
     * @return true if the element was removed
     */
    private boolean removeWoTracking(Object o) {
        // Find the item to remove
        BoxedSetItem<T> toRemove = null;
        for (BoxedSetItem<T> item : wrapped) {
            if (Objects.equals(item.getItemUntracked(), o)) {
                toRemove = item;
                break;
            }
        }
        
        // The removed item is still dirtied here. Only the whole-set notification is left to
        // removeAll, which does it once per call.
        if (toRemove != null) {
            // Remove from wrapped set
            boolean result = wrapped.remove(toRemove);
            
            if (result) {
                // Notify item of removal
                toRemove.removed();
            }
            
            return result;
        }
        
        return false;
    }

    /**
     * Checks if this set contains all elements in the specified collection.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @param c the collection to check against
     * @return true if this set contains all elements of the specified collection
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        // Tracking the whole set means additions also dirty this observer. Each contains call adds
        // item-level or whole-set tracking on top. An empty c returns true.
        wholeSetBox.trackAccess();
        return c.stream().allMatch(this::contains);
    }

    /**
     * Adds all elements in the specified collection to this set that are not already present.
     * Notifies collection observers of the change if any elements were added.
     * 
     * @param c the collection containing elements to be added
     * @return true if the set was modified (at least one element added)
     */
    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = false;
        for (T item : c) {
            // |= rather than || keeps adding after the first success. The whole-set box is then
            // dirtied once for the batch, not once per element.
            changed |= addWoTracking(item);
        }
        
        if (changed) {
            wholeSetBox.dirty();
        }
        
        return changed;
    }

    /**
     * Retains only the elements in this set that are contained in the specified collection.
     * Notifies collection observers and dirties the boxed items.
     * 
     * @param c the collection containing elements to be retained
     * @return true if this set changed as a result of the call
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        // Identify elements to remove
        Set<BoxedSetItem<T>> toRemove = wrapped.stream()
                .filter(item -> !c.contains(item.getItemUntracked()))
                .collect(Collectors.toSet());
        
        // Removals are collected first so that wrapped is not modified while it is being streamed.
        // When nothing falls outside c, nobody is notified.
        if (toRemove.isEmpty()) {
            return false;
        }
        
        // Remove identified elements
        for (BoxedSetItem<T> item : toRemove) {
            wrapped.remove(item);
            item.removed();
        }
        
        // Notify collection observers
        wholeSetBox.dirty();
        
        return true;
    }

    /**
     * Removes all elements contained in the specified collection from this set.
     * Notifies collection observers and dirties the boxed items.
     * 
     * @param c the collection containing elements to be removed
     * @return true if this set changed as a result of the call
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object o: c) {
            // |= keeps removing after the first hit. Each removed item is dirtied on its own, and
            // the whole set is dirtied once at the end.
            changed |= removeWoTracking(o);
        }
        
        if (changed) {
            wholeSetBox.dirty();
        }
        
        return changed;
    }

    /**
     * Removes all elements from this set and dirties all boxed items.
     * Notifies collection observers of the change.
     */
    @Override
    public void clear() {
        // Clearing an empty set notifies nobody.
        if (!wrapped.isEmpty()) {
            // Notify all items they've been removed
            for (BoxedSetItem<T> item : wrapped) {
                // Items are dirtied while still in wrapped, so an observer that reacts
                // synchronously still sees the full set.
                item.removed();
            }
            
            // Clear the wrapped set
            wrapped.clear();
            
            // Notify collection observers
            wholeSetBox.dirty();
        }
    }

    /**
     * Compares this set with the specified object for equality.
     * Two sets are equal if they contain the same elements.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @param o the object to be compared for equality with this set
     * @return true if the specified object is equal to this set
     */
    @Override
    public boolean equals(Object o) {
        // Tracking happens before the identity check, so even equals(this) registers the observer.
        wholeSetBox.trackAccess();
        if (this == o) {
            return true;
        }
        
        if (!(o instanceof Set)) {
            return false;
        }
        
        Set<?> other = (Set<?>) o;
        
        // Equal size plus containment decides equality, as the Set contract requires for
        // duplicate-free sets.
        if (size() != other.size()) {
            return false;
        }
        
        return containsAll(other);
    }

    /**
     * Returns the hash code value for this set.
     * The hash code of a set is the sum of the hash codes of its elements.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @return the hash code value for this set
     */
    @Override
    public int hashCode() {
        wholeSetBox.trackAccess();
        int hashCode = 0;
        // Iterating this goes through the snapshot iterator, so element boxes are tracked too. The
        // sum matches Set.hashCode: for example, Integers 1 and 2 give 3.
        for (T e : this) {
            hashCode += (e == null ? 0 : e.hashCode());
        }
        return hashCode;
    }

    /**
     * Returns a sequential Stream with this set as its source.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @return a sequential Stream over the elements in this set
     */
    @Override
    public Stream<T> stream() {
        wholeSetBox.trackAccess();
        // The stream is lazy and reads the live set, not a snapshot. Element boxes are registered
        // only as the stream is consumed.
        return wrapped.stream().map(BoxedSetItem::getItem);
    }

    /**
     * Returns a possibly parallel Stream with this set as its source.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @return a possibly parallel Stream over the elements in this set
     */
    @Override
    public Stream<T> parallelStream() {
        wholeSetBox.trackAccess();
        // Has the same laziness and live-set reading as stream().
        return wrapped.parallelStream().map(BoxedSetItem::getItem);
    }

    /**
     * Performs the given action for each element of this set.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @param action the action to be performed on each element
     */
    @Override
    public void forEach(Consumer<? super T> action) {
        wholeSetBox.trackAccess();
        // Unlike iterator(), this walks the live set rather than a snapshot.
        wrapped.forEach(item -> action.accept(item.getItem()));
    }

    /**
     * Removes all of the elements of this set that satisfy the given predicate.
     * Notifies collection observers and dirties the boxed items of removed elements.
     * 
     * @param filter a predicate which returns true for elements to be removed
     * @return true if any elements were removed from this set
     */
    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        // Identify elements to remove
        Set<BoxedSetItem<T>> toRemove = wrapped.stream()
                .filter(item -> filter.test(item.getItemUntracked()))
                .collect(Collectors.toSet());
        
        // The predicate sees values read untracked, so testing registers no observer.
        if (toRemove.isEmpty()) {
            return false;
        }
        
        // Remove identified elements
        for (BoxedSetItem<T> item : toRemove) {
            wrapped.remove(item);
            item.removed();
        }
        
        // Notify collection observers
        wholeSetBox.dirty();
        
        return true;
    }

    /**
     * Creates a Spliterator over the elements in this set.
     * This implementation creates a snapshot of the current elements,
     * so further changes to the set won't affect the Spliterator.
     * Also establishes the current observer's dependency on the collection.
     * 
     * @return a Spliterator over the elements in this set
     */
    @Override
    public Spliterator<T> spliterator() {
        wholeSetBox.trackAccess();
        // Create a snapshot of the collection
        Set<T> unwrappedSet = wrapped.stream()
                .map(BoxedSetItem::getItem)
                .collect(Collectors.toSet());
        return unwrappedSet.spliterator();
    }
}
