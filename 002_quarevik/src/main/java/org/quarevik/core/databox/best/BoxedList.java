/*
 * A List that reports reads to the current observer and dirties that observer on writes. Each
 * element sits in its own BoxedListItem, and reads that depend on the list as a whole call
 * trackAccess on the shared Boxed. Writes dirty that Boxed. Writes that move elements to new
 * positions go through shiftedFrom, which also marks the items from the first moved position on,
 * and removed or replaced items get removed() called on them. Iterators and spliterators work over
 * a copy of the values taken when they are created.
 */
package org.quarevik.core.databox.best;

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

import org.quarevik.core.databox.Boxed;

public class BoxedList<T> implements List<T> {

    /**
     * For a subList view this is a view over the parent's storage, not a copy.
     */
    private final List<BoxedListItem<T>> wrapped;
    private final Boxed wholeListBox;

    public BoxedList() {
        wrapped = new ArrayList<>();
        wholeListBox = new Boxed();
    }

    /**
     * Backs subList. It shares the parent's storage and wholeListBox, so changes through it dirty
     * the parent's observers too.
     */
    private BoxedList(List<BoxedListItem<T>> sublist, Boxed wholeListBox) {
        wrapped = sublist;
        this.wholeListBox = wholeListBox;
    }

    public void close() {
        wholeListBox.close();
        // Closes the whole-list box and each item; the elements themselves stay in wrapped.
        wrapped.forEach(bi -> bi.close());
    }

    @Override
    public int size() {
        wholeListBox.trackAccess();
        return wrapped.size();
    }

    @Override
    public boolean isEmpty() {
        wholeListBox.trackAccess();
        return wrapped.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        wholeListBox.trackAccess();
        // Matching uses Objects.equals, so a null element can be found.
        return wrapped.stream().anyMatch(item -> Objects.equals(item.getItem(), o));
    }

    @Override
    public Iterator<T> iterator() {
        wholeListBox.trackAccess();

        // The values are copied first, so the iterator reads a fixed list and does not see later
        // changes to this one.
        final List<T> unwrappedList = wrapped.stream()
                .map(BoxedListItem::getItem)
                .collect(Collectors.toList());

        return new Iterator<T>() {
            private final Iterator<T> delegate = unwrappedList.iterator();
            private int lastReturned = -1;

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public T next() {
                T next = delegate.next();
                lastReturned++;
                return next;
            }

            @Override
            public void remove() {
                // Both the snapshot and wrapped are updated, and lastReturned steps back because
                // later elements move down. Example: after reading elements 0, 1 and 2, remove
                // drops wrapped[2], sets lastReturned to 1 and marks the items from index 2 on.
                delegate.remove();

                if (lastReturned >= 0 && lastReturned < wrapped.size()) {
                    final BoxedListItem<T> item = wrapped.remove(lastReturned);
                    lastReturned--;
                    item.removed();
                    shiftedFrom(lastReturned + 1);
                }
            }
        };
    }

    @Override
    public ListIterator<T> listIterator(final int index) {
        wholeListBox.trackAccess();

        final List<T> unwrappedList = wrapped.stream()
                .map(BoxedListItem::getItem)
                .collect(Collectors.toList());

        return new ListIterator<T>() {
            private final ListIterator<T> delegate = unwrappedList.listIterator(index);
            private int lastReturned = -1;

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public T next() {
                T next = delegate.next();
                // Records the index of the element just returned, which remove and set act on;
                // previous() records it through nextIndex instead.
                lastReturned = delegate.previousIndex();
                return next;
            }

            @Override
            public boolean hasPrevious() {
                return delegate.hasPrevious();
            }

            @Override
            public T previous() {
                T prev = delegate.previous();
                lastReturned = delegate.nextIndex();
                return prev;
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
                delegate.remove();
                if (lastReturned >= 0 && lastReturned < wrapped.size()) {
                    final BoxedListItem<T> item = wrapped.remove(lastReturned);
                    item.removed();
                    // Marking starts at the emptied slot, which the following element now holds.
                    shiftedFrom(lastReturned);
                }
            }

            @Override
            public void set(T t) {
                delegate.set(t);
                // Positions do not move, so the old item is marked removed and only the whole list
                // is dirtied.
                if (lastReturned >= 0 && lastReturned < wrapped.size()) {
                    final BoxedListItem<T> oldItem = wrapped.get(lastReturned);
                    wrapped.set(lastReturned, new BoxedListItem<>(t));
                    oldItem.removed();
                    wholeListBox.dirty();
                }
            }

            @Override
            public void add(T t) {
                delegate.add(t);
                // After delegate.add, previousIndex is where the new element went, and items from
                // nextIndex on moved right. Example: adding at cursor 2 inserts at index 2 and
                // marks the items from index 3 on.
                wrapped.add(delegate.previousIndex(), new BoxedListItem<T>(t));
                shiftedFrom(delegate.nextIndex());
            }
        };
    }

    @Override
    public Object[] toArray() {
        wholeListBox.trackAccess();
        return wrapped.stream().map(BoxedListItem::getItem).toArray();
    }

    @Override
    public <T1> T1[] toArray(final T1[] a) {
        wholeListBox.trackAccess();
        final List<T> items = wrapped.stream().map(BoxedListItem::getItem).collect(Collectors.toList());
        // Follows List.toArray(T[]): the given array is filled if it is large enough, otherwise a
        // new array of its runtime type is returned.
        return items.toArray(a);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        wholeListBox.trackAccess();
        // Each element of c goes through contains, which registers the observer again; Boxed keys
        // observers in a map, so repeats add nothing.
        return c.stream().allMatch(this::contains);
    }

    @Override
    public void sort(final Comparator<? super T> c) {
        wholeListBox.trackAccess();
        // A null comparator sorts by the elements' natural ordering.
        wrapped.sort(c == null ? null : (a, b) -> c.compare(a.getItem(), b.getItem()));
        // Any position may now hold another element, so every item is marked changed for readers
        // of positions.
        shiftedFrom(0);
    }

    @Override
    public boolean equals(final Object o) {
        wholeListBox.trackAccess();
        // Checks size, then compares element by element with Objects.equals, so this can equal any
        // List holding the same elements in the same order.
        if (this == o) return true;
        if (!(o instanceof List<?>)) return false;
        final List<?> other = (List<?>) o;
        if (this.size() != other.size()) return false;

        Iterator<T> it1 = this.iterator();
        Iterator<?> it2 = other.iterator();
        while (it1.hasNext() && it2.hasNext()) {
            if (!Objects.equals(it1.next(), it2.next())) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        wholeListBox.trackAccess();
        // Uses the List.hashCode formula, so it agrees with equals for other lists. Example:
        // elements 1 and 2 give 31 * (31 * 1 + 1) + 2 = 994.
        int hashCode = 1;
        for (T e : this) {
            hashCode = 31 * hashCode + (e == null ? 0 : e.hashCode());
        }
        return hashCode;
    }

    @Override
    public boolean add(final T e) {
        // Appending moves no existing element, so no item is marked and only the whole list is
        // dirtied.
        final boolean addResult = wrapped.add(new BoxedListItem<>(e));
        wholeListBox.dirty();
        return addResult;
    }

    @Override
    public boolean remove(final Object o) {
        // Finds the first element equal to o and notes its position before removal, since later
        // items move into that slot and are marked from there.
        final Optional<BoxedListItem<T>> found = wrapped.stream().filter(boxedItem -> Objects.equals(boxedItem.getItem(), o)).findFirst();
        final int index = found.map(wrapped::indexOf).orElse(-1);
        final boolean removeResult = found.map(item -> wrapped.remove(item)).orElse(false);
        if (removeResult) {
            found.get().removed();
            shiftedFrom(index);
        }

        return removeResult;
    }

    @Override
    public boolean addAll(final Collection<? extends T> c) {
        boolean changed = false;

        for (final T item : c) {
            changed |= this.add(item);
        }

        // Each add has already dirtied the list; this dirties it once more when anything was
        // added.
        if (changed) {
            wholeListBox.dirty();
        }
        return changed;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends T> c) {
        // Existing items from index on move right by the size of c, so marking starts after the
        // inserted run. Example: inserting two items at index 1 marks the items from index 3 on.
        // An empty c changes nothing and dirties nothing.
        final List<BoxedListItem<T>> itemsToAdd = c.stream().map(BoxedListItem::new).collect(Collectors.toList());
        boolean result = wrapped.addAll(index, itemsToAdd);
        if (result) {
            shiftedFrom(index + itemsToAdd.size());
        }
        return result;
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        boolean changed = false;

        for (final Object item : c) {
            changed |= this.remove(item);
        }

        if (changed) {
            wholeListBox.dirty();
        }
        return changed;
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        // The items to drop are collected before any is removed, so wrapped is not changed while
        // it is streamed. Marking then starts at the first dropped position, the earliest slot
        // that changes.
        final List<BoxedListItem<T>> toRemove = wrapped.stream().filter(item -> ! c.contains(item.getItem())).collect(Collectors.toList());
        if (toRemove.isEmpty()) {
            return false;
        }
        final int first = wrapped.indexOf(toRemove.get(0));
        for (final BoxedListItem<T> item : toRemove) {
            wrapped.remove(item);
            item.removed();
        }
        shiftedFrom(first);

        return !toRemove.isEmpty();
    }

    @Override
    public void replaceAll(final UnaryOperator<T> operator) {
        final List<BoxedListItem<T>> newWrapped = new ArrayList<>(wrapped.size());
        boolean changed = false;

        // An unchanged value keeps its existing item, while a changed value gets a new item and
        // its old one is marked removed. wrapped is rewritten and the list dirtied only when some
        // value changed.
        for (final BoxedListItem<T> item : wrapped) {
            T oldValue = item.getItem();
            T newValue = operator.apply(oldValue);
            if (!Objects.equals(oldValue, newValue)) {
                changed = true;
                item.removed();
                newWrapped.add(new BoxedListItem<>(newValue));
            } else {
                newWrapped.add(item);
            }
        }

        if (changed) {
            wrapped.clear();
            wrapped.addAll(newWrapped);
            wholeListBox.dirty();
        }
    }

    @Override
    public void clear() {
        if(!wrapped.isEmpty()) {
            // wrapped is emptied before removed() is called on the copied items; clearing an empty
            // list dirties nothing.
            final LinkedList<BoxedListItem<T>> sepList = new LinkedList<>(wrapped);
            wrapped.clear();

            for (final BoxedListItem<T> item : sepList) {
                if (item != null) {
                    item.removed();
                }
            }
            wholeListBox.dirty();
        }
    }

    @Override
    public T get(final int index) {
        // An out-of-range index throws IndexOutOfBoundsException from the backing list.
        return wrapped.get(index).getItem();
    }

    @Override
    public T set(final int index, final T element) {
        final BoxedListItem<T> oldItem = wrapped.get(index);
        final T oldValue = oldItem.getItem();
        // Setting an equal value keeps the existing item and notifies no one; the old value is
        // returned either way.
        if(!Objects.equals(oldValue, element)) {
            wrapped.set(index, new BoxedListItem<>(element));
            oldItem.removed();
            wholeListBox.dirty();
        }
        return oldValue;
    }

    @Override
    public void add(int index, final T element) {
        wrapped.add(index, new BoxedListItem<T>(element));
        // The new element takes index and the rest move right, so marking starts at index + 1.
        // Example: adding at 0 to a two-element list marks the items now at 1 and 2.
        shiftedFrom(index + 1);
    }

    @Override
    public T remove(final int index) {
        final BoxedListItem<T> removed = wrapped.remove(index);
        removed.removed();
        // Each item after index shifted left, so it is marked changed for readers of its position.
        shiftedFrom(index);
        return removed.getItem();
    }

    // a hit also depends on the elements before it, so the whole list is tracked either way
    @Override
    public int indexOf(final Object o) {
        for (int i = 0; i < wrapped.size(); i++) {
            final BoxedListItem<T> item = wrapped.get(i);
            // Elements are compared through getItemUntracked, and only the matching item is then
            // read with getItem.
            if (Objects.equals(item.getItemUntracked(), o)) {
                item.getItem();
                wholeListBox.trackAccess();
                return i;
            }
        }

        wholeListBox.trackAccess();
        return -1;
    }

    @Override
    public int lastIndexOf(final Object o) {
        // Scanning from the end yields the index of the last equal element.
        for (int i = wrapped.size() - 1; i >= 0; i--) {
            final BoxedListItem<T> item = wrapped.get(i);
            if (Objects.equals(item.getItemUntracked(), o)) {
                item.getItem();
                wholeListBox.trackAccess();
                return i;
            }
        }

        wholeListBox.trackAccess();
        return -1;
    }

    @Override
    public ListIterator<T> listIterator() {
        return listIterator(0);
    }

    @Override
    public List<T> subList(final int fromIndex, final int toIndex) {
        wholeListBox.trackAccess();

        // shiftedFrom called through the view marks only items inside its range, not parent items
        // after it.
        final List<BoxedListItem<T>> sub = wrapped.subList(fromIndex, toIndex);
        return new BoxedList<>(sub, wholeListBox);
    }

    @Override
    public Spliterator<T> spliterator() {
        wholeListBox.trackAccess();

        final List<T> unwrappedList = wrapped.stream()
                .map(BoxedListItem::getItem)
                .collect(Collectors.toList());
        return unwrappedList.spliterator();
    }

    @Override
    public void addFirst(final T e) {
        // Every existing element moves right by one, so marking starts at index 1.
        wrapped.addFirst(new BoxedListItem<T>(e));
        shiftedFrom(1);
    }

    @Override
    public void addLast(final T e) {
        wrapped.addLast(new BoxedListItem<T>(e));
        wholeListBox.dirty();
    }

    @Override
    public T getFirst() {
        // An empty list yields null here rather than throwing, unlike removeFirst and removeLast.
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
        // Goes through remove(int) so that the removed item and the shifted ones are marked.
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
        wholeListBox.trackAccess();

        // Builds a separate BoxedList with its own Boxed, so the result is a copy, and later
        // writes to either list do not reach the other.
        final BoxedList<T> reversedList = new BoxedList<>();
        for (int i = wrapped.size() - 1; i >= 0; i--) {
            reversedList.add(wrapped.get(i).getItem());
        }
        return reversedList;
    }

    @Override
    public <T1> T1[] toArray(final IntFunction<T1[]> generator) {
        wholeListBox.trackAccess();
        return wrapped.stream()
                .map(BoxedListItem::getItem)
                .map(item -> (T1) item)
                .toArray(generator);
    }

    @Override
    public boolean removeIf(final Predicate<? super T> filter) {
        // The filter runs on every element before any removal, and marking starts at the first
        // removed position.
        final List<BoxedListItem<T>> toRemove = wrapped.stream().filter(boxedItem -> filter.test(boxedItem.getItem())).collect(Collectors.toList());
        if (toRemove.isEmpty()) {
            return false;
        }
        final int first = wrapped.indexOf(toRemove.get(0));
        for (final BoxedListItem<T> item : toRemove) {
            wrapped.remove(item);
            item.removed();
        }
        shiftedFrom(first);

        return true;
    }

    @Override
    public Stream<T> stream() {
        wholeListBox.trackAccess();
        // Unlike iterator and spliterator, this maps over wrapped directly instead of over a
        // copied list.
        return wrapped.stream().map(BoxedListItem::getItem);
    }

    @Override
    public Stream<T> parallelStream() {
        wholeListBox.trackAccess();
        return wrapped.parallelStream().map(BoxedListItem::getItem);
    }

    @Override
    public void forEach(final Consumer<? super T> action) {
        wholeListBox.trackAccess();
        wrapped.forEach(boxedItem -> action.accept(boxedItem.getItem()));
    }

    /**
     * Marks every item from index on as changed, for readers of the positions they now hold, and
     * dirties the whole list.
     */
    private void shiftedFrom(int index) {
        // An index equal to the size marks no item but still dirties the whole list.
        for(int i = index; i < wrapped.size(); i++) {
            wrapped.get(i).itemChanged();
        }
        wholeListBox.dirty();
    }
}
