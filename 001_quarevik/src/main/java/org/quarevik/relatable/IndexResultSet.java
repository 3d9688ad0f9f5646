package org.quarevik.relatable;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.quarevik.relatable.index.DuoSelectorCreator;
import org.quarevik.relatable.index.MultiSelectorCreator;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;

/**
 * This handles the creation of the possible indexes for the given Selectors
 * and keeps the results of the filter operations for previous indexes.
 *
 * @param <T> The relatable Object
 */
public class IndexResultSet<T> {

    private final SingleSelector<T>[] selectors;
    private LinkedList<IndexResults<T>> results;
    private IndexResults<T> best;
    private final DuoSelectorCreator duoSelectorCreator;
    private final MultiSelectorCreator multiSelectorCreator;

    public IndexResultSet(SingleSelector<T>[] select) {
        this.selectors = select;
        duoSelectorCreator = new DuoSelectorCreator();
        multiSelectorCreator = new MultiSelectorCreator();
    }

    /**
     * One candidate per key. Two selectors give 3 (each alone plus the pair). Three give 7 (each
     * alone, every pair and the triple). Otherwise each selector alone, plus one combined key when
     * there are two or more; four selectors give 5. The widest key always comes last.
     */
    public void calcResultsForPossibleKeys(Function<Selector<T>, IndexResults<T>> func) {
        LinkedList<IndexResults<T>> possibleSelectors = new LinkedList<>();
        if (selectors.length == 2) {
            possibleSelectors.add(func.apply(selectors[0]));
            possibleSelectors.add(func.apply(selectors[1]));
            possibleSelectors.add(func.apply(duoSelectorCreator.makeFrom(selectors[0], selectors[1])));
        } else if (selectors.length == 3) {
            possibleSelectors.add(func.apply(selectors[0]));
            possibleSelectors.add(func.apply(selectors[1]));
            possibleSelectors.add(func.apply(selectors[2]));
            possibleSelectors.add(func.apply(duoSelectorCreator.makeFrom(selectors[0], selectors[1])));
            possibleSelectors.add(func.apply(duoSelectorCreator.makeFrom(selectors[0], selectors[2])));
            possibleSelectors.add(func.apply(duoSelectorCreator.makeFrom(selectors[1], selectors[2])));
            possibleSelectors.add(func.apply(multiSelectorCreator.makeFrom(selectors[0], selectors[1], selectors[2])));
        } else {
            for (SingleSelector<T> sel : selectors) {
                possibleSelectors.add(func.apply(sel));
            }
            if (selectors.length >= 2) {
                possibleSelectors.add(func.apply(multiSelectorCreator.makeFrom(Arrays.asList(selectors))));
            }
        }
        this.results = possibleSelectors;
    }

    /**
     * Creates an index for one of the calculated keys.
     * It will generate indexes for the keys which produce the smallest number
     * of objects after the keys are applied to the filtering
     */
    public KeyAndIndex<T> createIndex(Iterable<T> objects) {
        // Returns the first unindexed candidate that filters to under 20 objects. Otherwise it
        // returns the one with the fewest matches, ties going to the earlier one. Candidates that
        // already have an index are skipped, so at least one unindexed candidate is required.
        int bestSize = Integer.MAX_VALUE;
        IndexResults<T> bestIndexResults = null;
        for (IndexResults<T> res : results) {
            if (res.getIndex() == null) {
                Collection<T> found = res.getSelector().filter(objects);
                if (found.size() < 20) {
                    return res.createKeyAndIndex();
                }
                if (bestIndexResults == null || found.size() < bestSize) {
                    bestIndexResults = res;
                    bestSize = found.size();
                }
            }
        }
        return bestIndexResults.createKeyAndIndex();
    }

    /**
     * Determine whether the results of applying possible indexes is small
     * enough to used directly as the result. This is to avoid creating another
     * index to further reduce the number of applicable results
     */
    public boolean hasGoodResults() {
        // Candidates are tried in list order; size() is -1 when a candidate has no results. The
        // first one with results that has under 20 entries, or whose selector has order 3, becomes
        // best.
        if (results != null) {
            best = null;
            for (IndexResults<T> res : results) {
                int size = res.size();
                if (size > -1 && size < 20) {
                    best = res;
                    return true;
                } else if (size > -1 && res.getSelector().order() == 3) {
                    best = res;
                    return true;
                }
            }
        }
        // Failing that, the widest key, last in the list, is accepted once it has an index.
        // results must already be set by calcResultsForPossibleKeys.
        IndexResults<T> last = results.getLast();
        if (last.getIndex() != null) {
            best = last;
            return true;
        }
        return false;
    }

    /**
     * Allows filtering out which Objects match the Selectors that weren't
     * considered to build the index. When the best index covers all
     * Selectors, no further filtering is done.
     */
    public Collection<T> getResults() {
        // Equal order means best already covers every selector. Otherwise the remaining ones are
        // tested in memory. Example: three selectors with an order-2 best leave one selector to
        // check per result. Requires hasGoodResults to have set best.
        if (best.getSelector().order() == selectors.length) {
            return best.getResults();
        } else {
            List<Selector<T>> remaining = best.filterRemainingSelectors(selectors);
            return best.getResults().stream().filter(b -> Selector.allMatches(remaining, b)).toList();
        }
    }

}
