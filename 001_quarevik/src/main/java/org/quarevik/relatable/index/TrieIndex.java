/*
 * Builds a trie with one level per selector. Each indexed object descends by the value its
 * selector yields at each depth and is stored in the payload reached after the last selector. The
 * class also serves as its own level factory: apply(lvl) creates the level for depth lvl+1. A
 * query with a ComboAndSelector walks the same path by each part's supplied value, then filters
 * the reached payload with the whole combination.
 */
package org.quarevik.relatable.index;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.selectors.ComboAndSelector;
import org.quarevik.relatable.selectors.MultiValuedFunc;
import org.quarevik.relatable.selectors.ScalarRangeSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleValuedFunc;

public class TrieIndex<T> implements RelateIndex<T>, Function<Integer,TrieLevelWithPayloads<T>> {

    private static final long serialVersionUID = 1L;

    /**
     * Position fixes depth: selectors[i] decides branching at depth i. A ComboAndSelector is
     * walked in its own order, so its parts must line up with this order to reach the branches
     * used when indexing.
     */
    private Selector<T>[] selectors;
    private TrieLevelWithPayloads<T> trie;

    public TrieIndex(Selector<T>...selectors) {
        this.selectors = selectors;
        // The root is the level for selector 0.
        this.trie = apply(-1);
    }

    public TrieIndex(Collection<Selector<T>> selectors) {
        this.selectors = selectors.toArray(new Selector[selectors.size()]);
        this.trie = apply(-1);
    }

    public TrieIndex() {
    }

    @Override
    public void indexAll(Iterable<T> objects) {
        objects.forEach(this::indexObj);
    }

    @Override
    public void indexObj(T obj) {
        indexObjNext(trie, 0, obj);
    }

    @Override
    public TrieLevelWithPayloads<T> apply(Integer lvl) {
        int nextLvl = lvl + 1;
        // Example with two selectors: apply(-1) builds depth 0, apply(0) builds depth 1, and
        // apply(1) returns a PayloadOnlyLevel that holds payloads.
        if (selectors.length > nextLvl) {
            return switch (selectors[nextLvl]) {
                // A range level keeps its own scalar index, and its getOrAdd returns itself
                // instead of branching.
                case ScalarRangeSelector sel -> new ScalarTriePayloads(sel);
                default -> new TriePayloads<>(this, nextLvl);
            };
        } else {
            return new PayloadOnlyLevel<>();
        }
    }

    @Override
    public void deindexObj(T obj) {
        deindexObjNext(trie, 0, obj);
    }

    private void indexObjNext(TrieLevelWithPayloads<T> currentTrie, int index, T obj) {
        if (index < selectors.length) {
            Selector<T> selector = selectors[index];
            if (selector instanceof SingleValuedFunc svf) {
                Object value = svf.getFunc().apply(obj);
                indexObjNext(currentTrie.getOrAdd(value), index + 1, obj);
            } else if (selector instanceof MultiValuedFunc mvf) {
                // The object is stored under the branch of every value, so it can sit in several
                // leaves; an empty iterable leaves it unstored.
                Iterable<?> multiValue = (Iterable<?>) mvf.getFunc().apply(obj);
                for (Object value : multiValue) {
                    indexObjNext(currentTrie.getOrAdd(value), index + 1, obj);
                }
            } else if (selector instanceof ScalarRangeSelector scalarSel) {
                // The cast holds because apply built a ScalarTriePayloads for exactly this depth.
                ScalarTriePayloads<T> scalarTrie = (ScalarTriePayloads<T>) currentTrie; //won't need a next, the q is answered by the scalar trie
                scalarTrie.add(obj);
                if(index+1 < selectors.length) {
                    throw  new UnsupportedOperationException("At this point, no further selectors can come after a Scalar Selector in a TrieIndex");
                }
            } else {
                // A selector with no value to branch on (text, interval, geo) keeps one branch;
                // filterWith tests it on the payload.
                indexObjNext(currentTrie.getOrAdd(null), index + 1, obj);
            }
        } else {
            // All selectors consumed: the object goes into the leaf payload.
            currentTrie.add(obj);
        }
    }

    private void deindexObjNext(TrieLevelWithPayloads<T> currentTrie, int index, T obj) {
        if (index < selectors.length) {
            Selector<T> selector = selectors[index];
            if (selector instanceof SingleValuedFunc svf) {
                Object value = svf.getFunc().apply(obj);
                // Deindexing retraces the path by recomputing selector values, so the object must
                // yield the same values it had when indexed. getOrAdd creates any branches that
                // are missing along the way.
                deindexObjNext(currentTrie.getOrAdd(value), index + 1, obj);
            } else if (selector instanceof MultiValuedFunc mvf) {
                Iterable<?> multiValue = (Iterable<?>) mvf.getFunc().apply(obj);
                for (Object value : multiValue) {
                    deindexObjNext(currentTrie.getOrAdd(value), index + 1, obj);
                }
            } else if (selector instanceof ScalarRangeSelector scalarSel) {
                ((ScalarTriePayloads<T>) currentTrie).remove(obj);
            } else {
                deindexObjNext(currentTrie.getOrAdd(null), index + 1, obj);
            }
        } else {
            // Only the leaf payload shrinks; emptied branches stay in the trie.
            currentTrie.remove(obj);
        }
    }

    @Override
    public Collection<T> filterWith(Selector<T> select) {
        // Only combinations are answered; any other selector yields an empty set.
        if (select instanceof ComboAndSelector<T> cs) {
            TrieLevelWithPayloads<T> currentTrie = trie;
            for (Selector<T> sel : cs.getSelectors()) {
                if (sel instanceof SingleValuedFunc || sel instanceof MultiValuedFunc) {
                    // The supplied value must equal what the selector's function produced during
                    // indexing, or the walk creates and enters a fresh, empty branch.
                    currentTrie = currentTrie.getOrAdd(((Supplier<?>) sel).get());
                } else if (sel instanceof ScalarRangeSelector<T, ?> scalarSel) {
                    // A range part ends the walk: the scalar index answers the range, and
                    // cs.matches then checks every part.
                    return ((ScalarTriePayloads<T>) currentTrie).selectPayloads(scalarSel).stream().filter(cs::matches).toList();
                } else {
                    // Selectors without a branching value follow the single null-keyed branch.
                    currentTrie = currentTrie.getOrAdd(null);
                }
            }
            // Levels walked through their single branch are tested here, as a scan would.
            return currentTrie.getPayload().stream().filter(cs::matches).toList();
        }
        return Collections.emptySet();
    }

}
