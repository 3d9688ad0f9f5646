/*
 * Keeps a set of distinct objects in a HashMap that maps each object to itself and answers
 * selector queries either by scanning or through RelateIndex objects cached per SelectionKey. An
 * index is built lazily over every object the first time its key is queried on a large enough
 * list. From then on, add, remove and replace keep all cached indexes in step with the map.
 * selectAndMutate selects first and then replaces each selected item, so the selection is complete
 * before the map changes.
 */
package org.quarevik.relatable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quarevik.relatable.index.ValueIndex;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;

public class MapBackedRelatableList<T> implements Relatable<T>, Serializable {

    /**
     * When more than 2,500,000 items are selected, selectAndMutate empties indexes instead of
     * updating each one, and later selects rebuild what they need from the map.
     */
    private static final int CLEAR_INDEX_THRESHOLD = 2500000;
    private static final long serialVersionUID = 1L;

    /**
     * Below 20 objects, queries with several selectors and non-boxed single selectors are answered
     * by scanning: 19 objects with two selectors are filtered directly, while 20 go through the
     * index lookup.
     */
    public static final int INDEX_THRESHOLD = 20;

    private final Map<T,T> objects = new HashMap<>();
    private Map<SelectionKey, RelateIndex<T>> indexes = new HashMap<>();

    public MapBackedRelatableList() {
    }

    public MapBackedRelatableList(Collection<T> items) {
        items.forEach(this::add);
    }

    /**
     * Items are added while indexes is still the empty map from its initializer, so add indexes
     * nothing; ind then takes over and has to be empty or already describe these items.
     */
    private MapBackedRelatableList(Collection<T> items, Map<SelectionKey, RelateIndex<T>> ind) {
        items.forEach(this::add);
        indexes = ind;
    }

    @Override
    public MapBackedRelatableList<T> copy() {
        // The copy starts with no indexes and builds its own on demand, so the two lists never
        // change each other's indexes.
        return new MapBackedRelatableList<>(objects.keySet(), new HashMap<>());
    }

    @Override
    public boolean add(T obj) {
        // When an equal object is already present, the map keeps its original key, which iteration
        // and the index builds use, and false is returned without indexing.
        T prev = objects.put(obj,obj);
        if (prev == null) {
            index(obj);
            return true;
        } else {
            return false;
        }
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
        T prev = objects.remove(obj);
        if (prev!=null) {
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
        // very large mutations drop all indexes instead of updating them
        if (selectedForMutation.size()>CLEAR_INDEX_THRESHOLD) indexes.clear();
        // Loops over a copy because replace removes and re-adds items in the map and indexes
        // during the loop; a mutated result equal to an object already present is not stored
        // twice.
        for (T item : new LinkedList<>(selectedForMutation)) {
            T newItem = mutate.apply(item);
            replace(item, newItem);
        }
    }

    @Override
    public Collection<T> select(SingleSelector<T> ... select) {

        if (select.length==1) {
            return selectWithOne(select[0]);
        }

        if (objects.size()<INDEX_THRESHOLD) {
            return objects.keySet().stream().filter(o1 -> Selector.allMatches(select, o1)).collect(Collectors.toList());
        }

        // Sorts the caller's array in place by filter key, so selectors passed in any order are
        // looked up in the same key order.
        Arrays.sort(select, (o1, o2) -> o1.filterKey().compareTo(o2.filterKey()));

        IndexResultSet<T> indexesFound = findIndexesFor(select);

        if (indexesFound.hasGoodResults()) {
            return indexesFound.getResults();
        }

        // No usable combination of cached indexes was found, so one new index is built over all
        // objects and cached under its selector's key.
        KeyAndIndex<T> newIndex = indexesFound.createIndex(objects.keySet());
        newIndex.indexAll(objects.keySet());
        indexes.put(newIndex.select().filterKey(), newIndex.index());
        // If the new index covers every selector, its results are final; otherwise the call
        // repeats, and the lookup can now use the index just cached.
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
        // Boxed selectors use an index even below the threshold; other single selectors scan when
        // there are fewer than 20 objects.
        if (selector.isBoxed() || objects.size()>=INDEX_THRESHOLD) {
            RelateIndex<T> index = indexes.get(selector.filterKey());
            if (index!=null) {
                return index.filterWith(selector);
            } else {
                index = selector.createIndex();
                index.indexAll(objects.keySet());
                indexes.put(selector.filterKey(),index);
                return index.filterWith(selector);
            }
        }
        return objects.keySet().stream().filter(o1 -> selector.matches(o1)).collect(Collectors.toList());
    }

    private <R> RelateIndex<T> createIndex(FilterFunction<T, R> filter) {
        ValueIndex<T,R> index = new ValueIndex<>(filter);
        indexes.put(filter.key(), index);
        index.indexAll(objects.keySet());
        return index;
    }

    @Override
    public void addAll(Collection<? extends T> objs) {
        objs.forEach(this::add);
    }

    @Override
    public Stream<T> stream() {
        return objects.keySet().stream();
    }

    @Override
    public void verifyFromSerializedForm() {
        if (indexes==null) indexes = new HashMap<>();
    }

    @Override
    public Iterator<T> iterator() {
        return objects.keySet().iterator();
    }
}
