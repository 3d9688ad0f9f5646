/*
 * Holds rows keyed by their ID and keeps them linked to the RelatablesContainer that owns the
 * table. On construction it uses reflection to find the public no-argument methods of the row type
 * that return a HasID type, and it hands these links to the container on every add and update.
 * Selection works like the lists: it scans below 20 rows and otherwise uses RelateIndex objects
 * cached per SelectionKey. When an object that rows point to changes, updateSubObject finds the
 * linking rows and replaces each one with its updateTo result, reporting upward through the
 * container.
 */
package org.quarevik.relatable;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quarevik.relatable.keys.HasID;
import org.quarevik.relatable.keys.ID;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;
import org.quarevik.relatable.selectors.SingleValueSelector;

class RelatableTable<T extends UpdateableObject<T>> implements Relatable<T>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final int INDEX_THRESHOLD = 20;

    /**
     * One row per ID: add refuses a second row with an id already present, while mutation
     * overwrites by the new item's id.
     */
    private final Map<ID<?>,T> objects = new HashMap<>();
    private Map<SelectionKey, RelateIndex<T>> indexes = new HashMap<>();
    private final RelatablesContainer containingDb;
    private final TableLinks tableLinks;

    public RelatableTable(RelatablesContainer containingDb, Class<T> type) {
        this.containingDb = containingDb;
        tableLinks = createTableLinks(type);
    }

    /**
     * getMethods includes inherited public methods; each one with no parameters whose return type
     * is a HasID subtype becomes a link.
     */
    private TableLinks createTableLinks(Class<T> type) {
        TableLinks links = new TableLinks();
        for (Method m : type.getMethods()) {
            if (m.getParameterCount()==0) {
                Class<?> returnType = m.getReturnType();
                if (returnType!=null && HasID.class.isAssignableFrom(returnType)) {
                    links.addLink(m, (Class<? extends HasID>) returnType);
                }
            }
        }
        return links;
    }

    public RelatableTable() {
        containingDb=null; tableLinks = null;
    }

    @Override
    public RelatableTable<T> copy() {
        throw new UnsupportedOperationException("Copying Table Relatables not supported");
    }

    @Override
    public boolean add(T obj) {
        // When the id is already present, the stored row is kept, false is returned and
        // containingDb is not told.
        T prev = objects.putIfAbsent(obj.id(),obj);
        if (prev == null) {
            index(obj);
            containingDb.addObj(obj, tableLinks);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void replace(T original, T replacement) {
        // remove works by id, so original may be any object with the same id as the stored row.
        remove(original);
        add(replacement);
    }

    /**
     * Entry point for the container; no type check is made before obj is cast to T.
     */
    void addObj(HasID obj) {
        add((T)obj);
    }

    @Override
    public boolean remove(T obj) {
        // Looks up by id and deindexes the stored row rather than the argument, which may be a
        // different instance with the same id; the container is not told.
        T prev = objects.remove(obj.id());
        if (prev!=null) {
            deindex(prev);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void verifyFromSerializedForm() {
        if (indexes==null) indexes = new HashMap<>();
    }

    /**
     * Removal is by id; the stored row, not the argument, is deindexed.
     */
    void removeObj(HasID obj) {
        T prev = objects.remove(obj.id());
        if (prev!=null) deindex(prev);
    }

    private void deindex(final T obj) {
        indexes.values().forEach(in -> in.deindexObj(obj));
    }

    private void index(final T obj) {
        indexes.values().forEach(in -> in.indexObj(obj));
    }

    @Override
    public ReadOnlyRelatable<T> asReadOnly() {
        return new RelatableRoList<>(this);
    }

    @Override
    public void selectAndMutate(Function<T, T> mutate, SingleSelector<T>... selectors) {
        // Loops over a copy, since each mutation removes rows from objects and the indexes and
        // puts them back.
        for (T item : new LinkedList<>(select(selectors))) {
            T newItem = mutate.apply(item);
            mutateItem(item, newItem);
        }
    }

    private void mutateItem(T item, T newItem) {
        // The old id is removed before the new one is put, so a mutation that changes the id moves
        // the row. The old row leaves every index before the new one enters, and the container is
        // told last, with both rows and the links.
        objects.remove(item.id());
        deindex(item);
        objects.put(newItem.id(), newItem);
        index(newItem);
        containingDb.updateObj(item, newItem, tableLinks);
    }

    /**
     * Same steps as mutateItem, but reports through updateParentObjects instead of updateObj, for
     * rows changed because an object they link to changed.
     */
    private void mutateItemFromBelow(T item, T newItem) {
        objects.remove(item.id());
        deindex(item);
        objects.put(newItem.id(), newItem);
        index(newItem);
        containingDb.updateParentObjects(item, newItem);
    }

    @Override
    public Collection<T> select(SingleSelector<T>... select) {

        if (select.length==1) {
            return selectWithOne(select[0]);
        }

        if (objects.size()<INDEX_THRESHOLD) {
            return objects.values().stream().filter(o1 -> Selector.allMatches(select, o1)).collect(Collectors.toList());
        }

        // Sorts the caller's array in place by filter key, so lookups see the selectors in a fixed
        // order.
        Arrays.sort(select, (o1, o2) -> o1.filterKey().compareTo(o2.filterKey()));

        IndexResultSet<T> indexesFound = findIndexesFor(select);

        if (indexesFound.hasGoodResults()) {
            return indexesFound.getResults();
        }

        KeyAndIndex<T> newIndex = indexesFound.createIndex(objects.values());
        newIndex.indexAll(objects.values());
        indexes.put(newIndex.select().filterKey(), newIndex.index());
        // A new index that covers all selectors answers directly; otherwise select runs again and
        // can use the index just cached.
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
        // Below 20 rows a single selector scans the values; otherwise the index for its key is
        // reused, or built over all rows and cached.
        if (objects.size()<INDEX_THRESHOLD) {
            return objects.values().stream().filter(o1 -> selector.matches(o1)).collect(Collectors.toList());
        }
        RelateIndex<T> index = indexes.get(selector.filterKey());
        if (index!=null) {
            return index.filterWith(selector);
        } else {
            index = selector.createIndex();
            index.indexAll(objects.values());
            indexes.put(selector.filterKey(),index);
            return index.filterWith(selector);
        }
    }

    @Override
    public void addAll(Collection<? extends T> objs) {
        objs.forEach(this::add);
    }

    public <R extends UpdateableObject<R>> void updateSubObject(R item, R newItem) {
        tableLinks.links.forEach(l -> {
            // A link applies when its declared return type can hold the changed object's class.
            if (l.one().getReturnType().isAssignableFrom(item.getClass())) {
                // Builds a selector from item and a function that reads each row's linked object
                // id by reflection.
                Collection<T> toUpdate = select(SingleValueSelector.subObjectIdSelector(o -> {
                    // Reflection failures are rethrown unchecked. A link returning null gives a
                    // null id, which matches no item.
                    try {
                        return l.one().invoke(o) instanceof HasID h ? h.id() : null;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, item));
                // Copied first because mutateItemFromBelow changes objects and indexes; each row
                // is replaced by its updateTo result for newItem.
                new LinkedList<>(toUpdate).forEach(a -> mutateItemFromBelow(a, a.updateTo(newItem)));
            }
        });
    }

    @Override
    public Stream<T> stream() {
        return objects.values().stream();
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public Iterator<T> iterator() {
        return objects.values().iterator();
    }
}
