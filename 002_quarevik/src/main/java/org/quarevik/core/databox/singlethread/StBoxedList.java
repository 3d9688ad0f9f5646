/*
 * Implements List over StBoxedListItem wrappers, so that observers registered through Boxes are
 * told when what they read changes. Reads that depend on size or order register the current
 * observer on wholeListBox, and reads of an element through getItem register it on that item's own
 * box. Writes dirty the boxes of removed or replaced items, call shiftedFrom to dirty every item
 * whose index moved, and dirty wholeListBox. State is a plain list plus HashSet-backed boxes, with
 * no locking.
 */
package org.quarevik.core.databox.singlethread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quarevik.core.databox.best.BoxedList;

public class StBoxedList<T> implements List<T> {

    /**
     * Items are never mutated: set, the list iterator's set and replaceAll put in new wrappers,
     * each with its own fresh box that has no observers yet.
     */
    private final List<StBoxedListItem<T>> wrapped;
    /**
     * Covers the list's shape (size, order, membership); every structural or value change in this
     * class dirties it.
     */
    private final StBoxed wholeListBox;

    public StBoxedList() {
        this.wrapped = new ArrayList<>();
        this.wholeListBox = new StBoxed();
    }

    /**
     * Used by subList to wrap a view of another list's items under that list's box.
     */
    private StBoxedList(List<StBoxedListItem<T>> toWrap, StBoxed wholeListBox) {
        this.wrapped = toWrap;
        this.wholeListBox = wholeListBox;
    }

    /**
     * Closes the box of the list and all underlying items
     */
    public void close() {
        // Clears the observers of the list box and of each item box.
        this.wholeListBox.close();
        this.wrapped.forEach(bi -> bi.close());
    }

    @Override
    public int size() {
        // Size depends only on structure, so only the list box is tracked, not any item.
        this.wholeListBox.trackAccess();
        return wrapped.size();
    }

    @Override
    public boolean isEmpty() {
        this.wholeListBox.trackAccess();
        return wrapped.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        this.wholeListBox.trackAccess();
        // getItem tracks each item compared up to the first match, since any of them could change
        // the answer; anyMatch stops there, so items after the match are not tracked.
        return wrapped.stream()
                .anyMatch(item -> Objects.equals(item.getItem(), o));
    }

    /**
     * Iterates a snapshot, so later changes to the list do not show in it. getItem tracks every
     * item read.
     */
    public Iterator<T> snapshotIterator() {
        this.wholeListBox.trackAccess();
        // The snapshot is copied now, so later changes do not show in the iterator, and getItem
        // tracks every element.
        List<T> unwrappedList = wrapped.stream()
                .map(StBoxedListItem::getItem)
                .collect(Collectors.toList());
        return new Iterator<T>() {
            private final Iterator<T> delegate = unwrappedList.iterator();
            // Counts the elements returned, so it is the snapshot index of the last next result;
            // remove uses it as the index into wrapped.
            private int lastReturned = -1;// Track last index for removal

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public T next() {
                T next = delegate.next();
                lastReturned++;// Update index only when element is returned
                return next;
            }

            @Override
            public void remove() {
                delegate.remove();
                if (lastReturned >= 0 && lastReturned < wrapped.size()) {
                    StBoxedListItem<T> item = wrapped.remove(lastReturned);
                    // Trace: after two calls to next, lastReturned is 1; remove takes wrapped
                    // index 1, the counter drops to 0, and shiftedFrom(1) dirties the items that
                    // slid into index 1 and beyond.
                    lastReturned--;// following items moved down by one
                    item.removed();
                    shiftedFrom(lastReturned + 1);
                }

            }
        };
    }

    @Override
    public Iterator<T> iterator() {
        // Elements are returned untracked; the list box stands in for them, since set, replaceAll
        // and every structural change dirty it.
        this.wholeListBox.trackAccess();
        return new Iterator<T>() {
            private final Iterator<StBoxedListItem<T>> delegate = wrapped.iterator();
            private int lastReturned = -1;// Track last index for removal

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public T next() {
                //cycle past null items
                StBoxedListItem<T> next = delegate.next();
                // Skips null wrappers in the backing list.
                while (next == null && delegate.hasNext()) {
                    next = delegate.next();
                }

                // Counts only returned elements, so after the first next it is 0.
                lastReturned++;// Update index only when element is returned
                return next.getItemUntracked();
            }

            @Override
            public void remove() {
                StBoxedListItem<T> item = null;
                if (lastReturned >= 0 && lastReturned < wrapped.size()) {
                    item = wrapped.get(lastReturned);
                    delegate.remove();
                    // The decrement keeps the counter aligned after a removal. Trace: next, next
                    // gives 1; remove makes it 0; the next call to next makes it 1 again, which is
                    // where the third element now sits.
                    lastReturned--;// following items moved down by one
                    item.removed();
                    // lastReturned + 1 is the removed index, so the items that slid down into it
                    // are dirtied.
                    shiftedFrom(lastReturned + 1);
                } else {
                    // With no valid index, the delegate's own rule applies; for example, it throws
                    // IllegalStateException when next was not called.
                    delegate.remove();
                }

            }
        };
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        this.wholeListBox.trackAccess();
        return new ListIterator<T>() {
            // Unlike the counter in iterator(), this takes the index from the delegate after each
            // move, so it is correct in both directions.
            private final ListIterator<StBoxedListItem<T>> delegate = wrapped.listIterator(index);
            private int lastReturned = -1; // Track last index for removal

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public T next() {
                StBoxedListItem<T> next = delegate.next();
                while (next == null && delegate.hasNext()) {
                    next = delegate.next();
                }
                // After next, previousIndex is the index of the element just returned; starting at
                // 0, the first next gives 0.
                lastReturned = delegate.previousIndex();
                return next.getItemUntracked();
            }

            @Override
            public boolean hasPrevious() {
                return delegate.hasPrevious();
            }

            @Override
            public T previous() {
                StBoxedListItem<T> prev = delegate.previous();
                while (prev == null && delegate.hasPrevious()) {
                    prev = delegate.previous();
                }
                // After previous, nextIndex is the index of the element just returned.
                lastReturned = delegate.nextIndex();
                return prev.getItemUntracked();
            }

            @Override
            public int nextIndex() {
                return delegate.nextIndex();
            }

            @Override
            public int previousIndex() {
                return delegate.previousIndex();
            }

            @Override
            public void remove() {
                StBoxedListItem<T> item = null;
                // No decrement is needed here, because next and previous reset lastReturned from
                // the delegate; shiftedFrom(lastReturned) dirties the items that moved into the
                // removed slot.
                if (lastReturned >= 0 && lastReturned < wrapped.size()) {
                    item = wrapped.get(lastReturned);
                    delegate.remove();
                    item.removed();
                    shiftedFrom(lastReturned);
                } else {
                    delegate.remove();
                }

            }

            @Override
            public void set(T e) {
                // The old wrapper's box is dirtied so readers of that position re-run, and the
                // list box is dirtied because the contents changed.
                if (lastReturned >= 0 && lastReturned < wrapped.size()) {
                    StBoxedListItem<T> item = wrapped.get(lastReturned);
                    delegate.set(new StBoxedListItem<>(e));
                    item.removed();
                    wholeListBox.dirty();
                } else {
                    delegate.set(new StBoxedListItem<>(e));
                }
            }

            @Override
            public void add(T e) {
                delegate.add(new StBoxedListItem<>(e));
                // After add, nextIndex is one past the new element, so the items from there on are
                // the ones that moved up; for example, adding at 2 gives nextIndex 3.
                shiftedFrom(delegate.nextIndex());
            }
        };
    }

    @Override
    public Object[] toArray() {
        this.wholeListBox.trackAccess();
        // Tracks the list box and, through getItem, every element.
        return wrapped.stream().map(StBoxedListItem::getItem).toArray();
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        this.wholeListBox.trackAccess();
        List<T> items = wrapped.stream()
                .map(StBoxedListItem::getItem)
                .collect(Collectors.toList());
        return items.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        this.wholeListBox.trackAccess();
        // Each contains call tracks the list box and the items it compares.
        return c.stream().allMatch(this::contains);
    }

    @Override
    public void sort(Comparator<? super T> c) {
        this.wholeListBox.trackAccess();
        // A null comparator sorts by the items' natural ordering.
        wrapped.sort(c == null ? null : (a, b) -> c.compare(a.getItem(), b.getItem()));
        // Items keep their boxes but may sit at other indexes, so all of them are dirtied too.
        shiftedFrom(0);

    }

    @Override
    public boolean equals(Object o) {
        // size() and iterator() below track the list box again; elements come from iterator(), so
        // they are compared untracked.
        this.wholeListBox.trackAccess();
        if (this == o) {
            return true;
        }
        if (!(o instanceof List)) {
            return false;
        }
        List<?> other = (List<?>) o;
        if (size() != other.size()) {
            return false;
        }
        Iterator<T> it1 = iterator();
        Iterator<?> it2 = other.iterator();
        // The sizes were found equal, so both iterators run out together.
        while (it1.hasNext() && it2.hasNext()) {
            if (!Objects.equals(it1.next(), it2.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        this.wholeListBox.trackAccess();
        // Uses the same formula as List.hashCode, so equal lists hash alike; the for-each loop
        // goes through iterator(), so elements are read untracked.
        int hashCode = 1;
        for (T e : this) {
            hashCode = 31 * hashCode + (e == null ? 0 : e.hashCode());
        }
        return hashCode;
    }

    @Override
    public boolean add(T e) {
        // Appending moves no existing item, so only the list box is dirtied.
        boolean addResult = wrapped.add(new StBoxedListItem<>(e));

        this.wholeListBox.dirty();
        return addResult;
    }

    @Override
    public boolean remove(Object o) {
        // getItem tracks each item compared until the match.
        Optional<StBoxedListItem<T>> found = wrapped.stream()
                .filter(boxedItem -> Objects.equals(boxedItem.getItem(), o))
                .findFirst();

        // The index is taken before removal. Wrapper equality compares items, so indexOf and
        // remove both act on the first wrapper with an equal item, which is the found one.
        int index = found.map(wrapped::indexOf).orElse(-1);
        boolean removeResult = found.map(item -> wrapped.remove(item)).orElse(false);
        if (removeResult) {

            found.get().removed();
            //set all subsequent Boxes as dirty
            shiftedFrom(index);

        }
        return removeResult;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = false;

        for (T item : c) {
            // Each add already dirties the list box; since dirty clears its set, the final dirty
            // reaches only observers that registered again in between.
            changed |= add(item);
        }

        if (changed) {
            this.wholeListBox.dirty();
        }

        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {

        // Each value gets a fresh wrapper and its own box.
        List<StBoxedListItem<T>> itemsToAdd = c.stream()
                .map(StBoxedListItem::new)
                .collect(Collectors.toList());

        boolean result = wrapped.addAll(index, itemsToAdd);

        if (result) {
            //set all shifted Boxes as dirty
            shiftedFrom(index + itemsToAdd.size());
        }

        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;

        for (Object item : c) {
            // Each remove deletes only the first equal element, so a value repeated in the list
            // loses one copy per occurrence in c.
            changed |= remove(item);
        }

        if (changed) {
            wholeListBox.dirty();
        }

        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {

        // c.contains decides, and getItem tracks every item tested.
        List<StBoxedListItem<T>> toRemove = wrapped.stream()
                .filter(item -> !c.contains(item.getItem()))
                .collect(Collectors.toList());

        if (toRemove.isEmpty()) {
            return false;
        }

        // The index of the first wrapper to go is taken before removal; every position from there
        // on may change, so shifting starts there.
        int first = wrapped.indexOf(toRemove.get(0));
        for (StBoxedListItem<T> item : toRemove) {
            wrapped.remove(item);
            item.removed();
        }
        //set all shifted Boxes as dirty
        shiftedFrom(first);

        return !toRemove.isEmpty();

    }

    @Override
    public void replaceAll(UnaryOperator<T> operator) {
        // Builds the new contents aside; unchanged elements keep their wrapper and box, so their
        // readers are not dirtied.
        List<StBoxedListItem<T>> newWrapped = new ArrayList<>(wrapped.size());
        boolean changed = false;

        for (StBoxedListItem<T> item : wrapped) {
            T oldValue = item.getItem();
            T newValue = operator.apply(oldValue);

            if (!Objects.equals(oldValue, newValue)) {
                changed = true;
                // A changed element gets a new wrapper, and the old box is dirtied for its
                // readers.
                item.removed();
                newWrapped.add(new StBoxedListItem<>(newValue));
            } else {
                newWrapped.add(item);
            }
        }

        // No positions move, so there is no shiftedFrom; only the list box is dirtied.
        if (changed) {
            wrapped.clear();
            wrapped.addAll(newWrapped);
            wholeListBox.dirty();
        }
    }

    @Override
    public void clear() {
        if (!wrapped.isEmpty()) {
            // The list is copied and emptied first, so any observer that reacts inside removed()
            // reads the already cleared list.
            List<StBoxedListItem<T>> sepList = new LinkedList<>(wrapped);
            wrapped.clear();
            for (StBoxedListItem<T> item : sepList) {
                if (item != null) {
                    item.removed();
                }
            }
            wholeListBox.dirty();
        }
    }

    @Override
    public T get(int index) {
        // Tracks only this element, not the list box. A position reader still hears of changes at
        // this index, because removed and shiftedFrom dirty the box of the item that was there.
        return wrapped.get(index).getItem();
    }

    @Override
    public T set(int index, T element) {
        StBoxedListItem<T> oldItem = wrapped.get(index);

        T oldValue = oldItem.getItem();
        // Setting an equal value keeps the old wrapper and notifies nobody.
        if (!Objects.equals(oldValue, element)) {
            wrapped.set(index, new StBoxedListItem<>(element));
            oldItem.removed();
            wholeListBox.dirty();
        }
        return oldValue;
    }

    @Override
    public void add(int index, T element) {
        wrapped.add(index, new StBoxedListItem<>(element));
        //set all subsequent Boxes as dirty
        shiftedFrom(index + 1);
    }

    @Override
    public T remove(int index) {
        StBoxedListItem<T> removed = wrapped.remove(index);
        // The removed item's box is dirtied, then the items after it, which slid down.
        removed.removed();
        //set all subsequent Boxes as dirty
        shiftedFrom(index);
        return removed.getItem();
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < wrapped.size(); i++) {
            StBoxedListItem<T> item = wrapped.get(i);
            // Compares untracked, so a search registers only on the matching item and the list
            // box, not on every item passed.
            if (Objects.equals(item.getItemUntracked(), o)) {
                item.getItem();//track just this one
                this.wholeListBox.trackAccess();//other items decide the index too
                return i;
            }
        }
        this.wholeListBox.trackAccess();//we track the list if nothing found
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        // Scans from the end; otherwise this works like indexOf.
        for (int i = wrapped.size() - 1; i >= 0; i--) {
            StBoxedListItem<T> item = wrapped.get(i);
            if (Objects.equals(item.getItemUntracked(), o)) {
                item.getItem();//track just this one
                this.wholeListBox.trackAccess();//other items decide the index too
                return i;
            }
        }
        this.wholeListBox.trackAccess();//we track the list if nothing found

        return -1;
    }

    @Override
    public ListIterator<T> listIterator() {
        return listIterator(0);
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        this.wholeListBox.trackAccess();
        // A subList of the backing list is a view, so writes through the new list change this
        // list's items.
        List<StBoxedListItem<T>> sub = wrapped.subList(fromIndex, toIndex);
        // The new list shares this wholeListBox, so changes made through it notify this list's
        // observers too.
        return new StBoxedList<>(sub, wholeListBox);
    }

    @Override
    public Spliterator<T> spliterator() {
        this.wholeListBox.trackAccess();
        // Copied first, so the spliterator sees a snapshot, and every element is tracked.
        List<T> unwrappedList = wrapped.stream()
                .map(StBoxedListItem::getItem)
                .collect(Collectors.toList());
        return unwrappedList.spliterator();
    }

    @Override
    public void addFirst(T e) {
        // Every old item moves up by one, so all of them, from index 1 on, are dirtied.
        wrapped.addFirst(new StBoxedListItem<>(e));
        shiftedFrom(1);
    }

    @Override
    public void addLast(T e) {
        // Appending moves nothing, so only the list box is dirtied.
        wrapped.addLast(new StBoxedListItem<>(e));
        this.wholeListBox.dirty();
    }

    @Override
    public T getFirst() {
        // Returns null on an empty list, whereas removeFirst and removeLast throw
        // NoSuchElementException.
        return wrapped.isEmpty() ? null : wrapped.getFirst().getItem();
    }

    @Override
    public T getLast() {
        return wrapped.isEmpty() ? null : wrapped.getLast().getItem();
    }

    @Override
    public T removeFirst() {
        if (wrapped.isEmpty()) {
            throw new NoSuchElementException();
        }
        // remove(0) dirties the removed item and shifts the rest.
        return remove(0);
    }

    @Override
    public T removeLast() {
        if (wrapped.isEmpty()) {
            throw new NoSuchElementException();
        }
        return remove(wrapped.size() - 1);
    }

    @Override
    public List<T> reversed() {
        this.wholeListBox.trackAccess();
        // A new BoxedList filled with the current elements in reverse order, so it does not follow
        // later changes to this list.
        BoxedList<T> reversedList = new BoxedList<>();
        for (int i = wrapped.size() - 1; i >= 0; i--) {
            reversedList.add(wrapped.get(i).getItem());
        }
        return reversedList;
    }

    @Override
    public <T1> T1[] toArray(IntFunction<T1[]> generator) {
        this.wholeListBox.trackAccess();
        // getItem tracks every element; the cast to T1 is unchecked, and a mismatch surfaces from
        // toArray(generator) as ArrayStoreException.
        return wrapped.stream()
                .map(StBoxedListItem::getItem)
                .map(item -> (T1) item)
                .toArray(generator);
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        // filter.test sees every element through getItem, so all elements are tracked.
        List<StBoxedListItem<T>> toRemove = wrapped.stream()
                .filter(boxedItem -> filter.test(boxedItem.getItem()))
                .collect(Collectors.toList());

        if (toRemove.isEmpty()) {
            return false;
        }

        // The first removed index is taken before any removal; later positions shift from there.
        int first = wrapped.indexOf(toRemove.get(0));
        for (StBoxedListItem<T> item : toRemove) {
            wrapped.remove(item);
            item.removed();
        }
        //set all shifted Boxes as dirty
        shiftedFrom(first);
        return true;
    }

    @Override
    public Stream<T> stream() {
        this.wholeListBox.trackAccess();
        // The stream is lazy: getItem tracks items only when the stream is consumed, against
        // whichever observer is current at that time.
        return wrapped.stream().map(StBoxedListItem::getItem);
    }

    @Override
    public Stream<T> parallelStream() {
        this.wholeListBox.trackAccess();
        // Tracking is lazy here too, as with stream.
        return wrapped.parallelStream().map(StBoxedListItem::getItem);
    }

    @Override
    public void forEach(Consumer<? super T> action) {
        this.wholeListBox.trackAccess();
        // Tracks the list box, plus each item as the action receives it.
        wrapped.forEach(boxedItem -> action.accept(boxedItem.getItem()));
    }

    /**
     * Marks every item from index on as changed, for readers of the positions they now hold, and
     * dirties the whole list.
     */
    private void shiftedFrom(int index) {
        // Dirties every item at index or later, since readers of those positions now see other
        // elements; an index equal to size dirties only the list box.
        for (int i = index; i < wrapped.size(); i++) {
            wrapped.get(i).itemChanged();
        }
        wholeListBox.dirty();
    }
}
