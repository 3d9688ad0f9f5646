/*
 * Each selector tests one object, names itself with a selection key and can build an index that
 * answers it without a full scan. The static allMatches helpers combine selectors as a logical
 * AND, and filter applies one selector across an iterable. PASS_ALL_SELECTOR accepts every object
 * and builds no index.
 */
package org.quarevik.relatable.selectors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.CascadeIndex;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.keys.SelectionKey1;

public interface Selector<T> extends Serializable {
    boolean matches(T o);

    default boolean isBoxed() { return false; }

    SelectionKey filterKey();

    RelateIndex<T> createIndex();

    /**
     * Only implementations that override this support cascade indexes; the default throws
     * UnsupportedOperationException.
     */
    default CascadeIndex<T> createCascadeIndex() { throw new UnsupportedOperationException(); }

    /**
     * This stops at the first selector that rejects the object, and an empty array yields true.
     */
    static <T> boolean allMatches(Selector<T>[] select, T o) {
        for (Selector<T> sel: select) {
            if (!sel.matches(o)) {
                return false;
            }
        }
        return true;
    }

    static <T> boolean allMatches(Collection<Selector<T>> select, T o) {
        for (Selector<T> sel: select) {
            if (!sel.matches(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Input order is kept, and the result is a new list.
     */
    default Collection<T> filter(Iterable<T> objects) {
        List<T> out = new ArrayList<>();
        for (T o: objects) {
            if (matches(o)) {
                out.add(o);
            }
        }
        return out;
    }

    int order();

    boolean containsSelector(SingleSelector<T> selector);

    Selector PASS_ALL_SELECTOR = new Selector<Object>() {
        private SelectionKey selectionKey = new SelectionKey1("__PASS_ALL_SELECTOR__");

        @Override
        public boolean matches(Object o) {
            return true;
        }

        @Override
        public SelectionKey filterKey() {
            return selectionKey;
        }

        @Override
        public RelateIndex<Object> createIndex() {
            // This returns null rather than an index, so callers must cope with this selector
            // having no index.
            return null;
        }

        @Override
        public int order() {
            return 1;
        }

        @Override
        public boolean containsSelector(SingleSelector<Object> selector) {
            return false;
        }
    };
}
