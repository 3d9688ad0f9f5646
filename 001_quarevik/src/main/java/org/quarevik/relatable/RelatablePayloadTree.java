/*
 * Stores key paths in a HashTree whose nodes carry payloads, and answers selector queries over
 * subtrees through RelateIndex objects cached per SelectionKey. There is no size threshold: every
 * query goes through an index, which is built over the whole tree the first time its key is used.
 * addPath empties the cache, so each select after a new path rebuilds the indexes it needs.
 * selectPayloads follows the same lookup as selectSubtrees and then merges the payloads of the
 * matching subtrees.
 */
package org.quarevik.relatable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.quarevik.core.collections.HashTree;
import org.quarevik.core.collections.MapTree;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;

public class RelatablePayloadTree<T, P> implements RelatableTree<T,P> {

    /**
     * Null when built with the no-argument constructor.
     */
    private Function<T,P> payloadInitFunc;
    private HashTree<T,P> tree = new MapTree();
    private Map<SelectionKey, RelateIndex<HashTree<T,P>>> indexes = new HashMap<>();

    public RelatablePayloadTree() {
    }

    public RelatablePayloadTree(Function<T,P> payloadInitFunc) {
        this.payloadInitFunc = payloadInitFunc;
    }

    @Override
    public void verifyFromSerializedForm() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public P addPath(final Collection<T> keys) {
        // Cached indexes miss the subtrees this may create, so they are dropped and rebuilt on the
        // next select.
        indexes.clear();
        // Returns the payload that computeIfAbsent gives for the path, with payloadInitFunc passed
        // as the initializer.
        return tree.computeIfAbsent(keys, payloadInitFunc);
    }

    @Override
    public Collection<P> selectPayloads(final SingleSelector<HashTree<T, P>>... select) {

        if (select.length==1) {
            return convertSubTreesToPayloads(selectWithOne(select[0]));
        }

        // Sorts the caller's array in place by filter key, so the lookup sees the selectors in a
        // fixed order.
        Arrays.sort(select, (o1, o2) -> o1.filterKey().compareTo(o2.filterKey()));

        IndexResultSet<HashTree<T, P>> indexesFound = findIndexesFor(select);

        if (indexesFound.hasGoodResults()) {
            return convertSubTreesToPayloads(indexesFound.getResults());
        }

        // The tree itself is passed as the source of items, both to create the new index and to
        // fill it.
        KeyAndIndex<HashTree<T, P>> newIndex = indexesFound.createIndex(tree);
        newIndex.indexAll(tree);
        indexes.put(newIndex.select().filterKey(), newIndex.index());
        if (newIndex.order() == select.length) {
            return convertSubTreesToPayloads(newIndex.getResults());
        }

        // The index just cached is visible to the repeated call, which can then combine it with
        // the others.
        return selectPayloads(select);
    }

    @Override
    public Collection<HashTree<T, P>> selectSubtrees(SingleSelector<HashTree<T, P>>... select) {

        if (select.length==1) {
            return selectWithOne(select[0]);
        }

        Arrays.sort(select, (o1, o2) -> o1.filterKey().compareTo(o2.filterKey()));

        IndexResultSet<HashTree<T, P>> indexesFound = findIndexesFor(select);

        if (indexesFound.hasGoodResults()) {
            return indexesFound.getResults();
        }

        KeyAndIndex<HashTree<T, P>> newIndex = indexesFound.createIndex(tree);
        newIndex.indexAll(tree);
        indexes.put(newIndex.select().filterKey(), newIndex.index());
        if (newIndex.order() == select.length) {
            return newIndex.getResults();
        }

        return selectSubtrees(select);
    }

    @Override
    public int size() {
        return tree.size();
    }

    private Collection<P> convertSubTreesToPayloads(Collection<HashTree<T, P>> subtrees) {
        // A HashSet merges payloads that several matching subtrees share, and the result carries
        // no order.
        Set<P> payloads = new HashSet<>();

        for (HashTree<T,P> sub: subtrees) {
            payloads.addAll(sub.getPayloads());
        }
        return payloads;
    }

    private IndexResultSet<HashTree<T,P>> findIndexesFor(SingleSelector<HashTree<T,P>>[] select) {

        IndexResultSet<HashTree<T,P>> resultSet = new IndexResultSet<>(select);

        resultSet.calcResultsForPossibleKeys(this::findIndexResult);

        return resultSet;
    }

    private IndexResults<HashTree<T,P>> findIndexResult(Selector<HashTree<T,P>> selector) {

        RelateIndex<HashTree<T,P>> index = indexes.get(selector.filterKey());

        if (index==null) {
            return new IndexResults(null, selector, null);
        }

        return new IndexResults(index, selector, index.filterWith(selector));
    }

    private Collection<HashTree<T,P>> selectWithOne(Selector<HashTree<T,P>> selector) {
        // Single selectors always use an index, building and caching one for the key on a miss.
        RelateIndex<HashTree<T,P>> index = indexes.get(selector.filterKey());
        if (index!=null) {
            return index.filterWith(selector);
        } else {
            index = selector.createIndex();
            index.indexAll(tree);
            indexes.put(selector.filterKey(),index);
            return index.filterWith(selector);
        }
    }

}
