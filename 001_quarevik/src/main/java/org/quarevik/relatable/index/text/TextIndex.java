/*
 * Full-text index over objects, searching the string the filter function gives for each one. Each
 * object's id is its position in the objects list; indexing adds that id under a path from every
 * letter or digit position of its text, and a lookup intersects the ids found under each search
 * word used as a prefix, then lets the selector confirm each candidate. For example, a search for
 * "red car" keeps only ids reached by both "red" and "car".
 */
package org.quarevik.relatable.index.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.quarevik.core.collections.IntIterator;
import org.quarevik.core.collections.IntSet;
import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.selectors.ContainsTextSelector;
import org.quarevik.relatable.selectors.Selector;

public class TextIndex<T> implements RelateIndex<T> {

    private Function<T, String> filter;
    private TextIndexMap textTree = new TextIndexMap();
    private List<T> objects = new ArrayList<>();

    public TextIndex(Function<T, String> filter) {
        this.filter = filter;
    }

    @Override
    public void indexAll(Iterable<T> objects) {
        objects.forEach(this::indexObj);
    }

    @Override
    public void indexObj(T obj) {
        // The id is the position the object takes in the list, read before adding it.
        int idx = objects.size();
        objects.add(obj);
        StringOfWords words = new StringOfWords(filter.apply(obj));
        // A text such as "a a" reaches the node for "a" twice, so the id is stored twice there;
        // deindexing walks the same paths and removes each copy.
        words.indexableTreePathPermutations().forEach(path -> textTree.computeIfAbsent(path).add(idx));
    }

    @Override
    public Collection<T> filterWith(Selector<T> select) {
        // The selector must be a ContainsTextSelector, or this cast throws.
        String value = ((ContainsTextSelector) select).value();
        StringOfWords searchValue = new StringOfWords(value);
        // One-element arrays let the lambda below replace the result and clear the first-path
        // flag.
        IntSet[] found = new IntSet[]{null};
        Iterable<IntIterator> searchPaths = searchValue.searchPaths();
        boolean[] first = new boolean[]{true};
        searchPaths.forEach(path -> {
            if (first[0]) {
                found[0] = textTree.getPayloads(path);
                first[0] = false;
            } else {
                IntSet gathered = textTree.getPayloads(path);
                // Drops ids that the current word does not also reach, so found ends as the
                // intersection over all words.
                IntIterator foundIt = found[0].iterator();
                while (foundIt.hasNext()) {
                    if (!gathered.contains(foundIt.next())) {
                        foundIt.remove();
                    }
                }
            }
        });
        // No search path (empty or blank text) leaves every stored object a candidate.
        List<T> matched = found[0] == null ? new ArrayList<>(objects) : found[0].iterator().mapToList(h->objects.get(h));
        // The paths only narrow the candidates; the selector decides, as a scan does. Null slots
        // are deindexed objects.
        matched.removeIf(o -> o == null || !select.matches(o));
        return matched;
    }

    @Override
    public void deindexObj(T obj) {
        // The slot stays as a null so the ids of later objects keep their positions.
        int idx = objects.indexOf(obj);
        if (idx < 0) return;
        // objects.set returns the stored object, whose text is filtered again to reach the same
        // paths; this needs the filter to give the same text it gave at indexing.
        StringOfWords words = new StringOfWords(filter.apply(objects.set(idx, null)));
        // Integer.valueOf selects List.remove(Object), which removes the id by value rather than
        // the element at that position.
        words.indexableTreePathPermutations().forEach(path -> textTree.computeIfAbsent(path).remove(Integer.valueOf(idx)));
    }

}
