/*
 * Keeps objects in an ArrayList, so duplicates and insertion order are kept, and answers selector
 * queries by scanning small lists or through RelateIndex objects cached per SelectionKey. An index
 * for a key is created on its first query once the list holds 20 or more objects, and every later
 * add and remove updates all cached indexes. Mutation selects first, then removes and re-adds each
 * selected item.
 */
package org.quarevik.relatable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;

public class RelatableList<T> implements Relatable<T>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final int INDEX_THRESHOLD = 20;

    private final Collection<T> objects = new ArrayList<>();
    private Map<SelectionKey, RelateIndex<T>> indexes = new HashMap<>();

    public RelatableList() {
    }

    public RelatableList(Collection<T> items) {
        addAll(items);
    }

    private RelatableList(Collection<T> items, Map<SelectionKey, RelateIndex<T>> ind) {
        // Bypasses add; the given indexes must already cover these items.
        objects.addAll(items);
        indexes = ind;
    }

    @Override
    public RelatableList<T> copy() {
        // The copy starts with no indexes and builds its own on demand, so the two lists never
        // change each other's indexes.
        return new RelatableList<>(objects, new HashMap<>());
    }

    @Override
    public boolean add(T obj) {
        // ArrayList.add returns true even for a duplicate, so every added object is indexed.
        boolean success = objects.add(obj);
        if (success) index(obj);
        return success;
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public ReadOnlyRelatable<T> asReadOnly() {
        return new RelatableRoList<>(this);
    }

    @Override
    public void replace(T original, T replacement) {
        remove(original);
        add(replacement);

    }

    @Override
    public boolean remove(T obj) {
        // Only the first equal element is removed; any other duplicates stay in the list.
        boolean removed = objects.remove(obj);
        if (removed) {
            deindex(obj);
            return true;
        } else {
            return false;
        }
    }

    private void deindex(final T obj) {
        indexes.values().forEach(in -> in.deindexObj(obj));
    }

    private void index(final T obj) {
        indexes.values().forEach(in -> in.indexObj(obj));
    }

    public void selectAndMutate(Function<T, T> mutate, SingleSelector<T> ... selectors) {
        Collection<T> selectedForMutation = select(selectors);
        // Loops over a copy because remove and add change the list and indexes during the loop.
        // Each replacement is appended at the end, so mutating b in [a, b, c] leaves [a, c, b'].
        for (T item : new LinkedList<>(selectedForMutation)) {
            T newItem = mutate.apply(item);
            remove(item);
            add(newItem);
        }
    }

    @Override
    public Collection<T> select(SingleSelector<T> ... select) {

        if (select.length==1) {
            return selectWithOne(select[0]);
        }

        if (objects.size()<INDEX_THRESHOLD) {
            return objects.stream().filter(o1 -> Selector.allMatches(select, o1)).collect(Collectors.toList());
        }

        // Sorts the caller's array in place by filter key before the index lookup, so selectors
        // given in any order map to the same key order.
        Arrays.sort(select, (o1, o2) -> o1.filterKey().compareTo(o2.filterKey()));

        IndexResultSet<T> indexesFound = findIndexesFor(select);

        if (indexesFound.hasGoodResults()) {
            return indexesFound.getResults();
        }

        // With no usable cached indexes, one new index is built over the whole list and stored
        // under its selector's key.
        KeyAndIndex<T> newIndex = indexesFound.createIndex(objects);
        System.out.println("Index created = "+newIndex.toString());
        newIndex.indexAll(objects);
        indexes.put(newIndex.select().filterKey(), newIndex.index());
        // If that index covers every selector, its results are returned; otherwise the call
        // repeats and can now find the index just cached.
        if (newIndex.order() == select.length) {
            return newIndex.getResults();
        }

        return select(select);
    }


    private IndexResultSet<T> findIndexesFor(SingleSelector<T>[] select) {

        IndexResultSet<T> resultSet = new IndexResultSet<>(select);

        resultSet.calcResultsForPossibleKeys(this::findIndexResult);

        return resultSet;
    }

    private IndexResults<T> findIndexResult(Selector<T> selector) {

        RelateIndex<T> index = indexes.get(selector.filterKey());

        if (index==null) {
            return new IndexResults(null, selector, null);
        }

        return new IndexResults(index, selector, index.filterWith(selector));
    }

    private Collection<T> selectWithOne(Selector<T> selector) {
        // Single selectors scan lists under 20 objects; at 20 or more they reuse or build the
        // index for the selector's key.
        if (objects.size()>=INDEX_THRESHOLD) {
            RelateIndex<T> index = indexes.get(selector.filterKey());
            if (index!=null) {
                return index.filterWith(selector);
            } else {
                index = selector.createIndex();
                index.indexAll(objects);
                indexes.put(selector.filterKey(),index);
                return index.filterWith(selector);
            }
        }
        return objects.stream().filter(o1 -> selector.matches(o1)).collect(Collectors.toList());
    }

    @Override
    public void addAll(Collection<? extends T> objs) {
        objs.forEach(this::add);
    }

    @Override
    public Stream<T> stream() {
        return objects.stream();
    }

    @Override
    public void verifyFromSerializedForm() {
        if (indexes==null) indexes = new HashMap<>();
    }

    @Override
    public Iterator<T> iterator() {
        return objects.iterator();
    }
}
