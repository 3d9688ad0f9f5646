/*
 * Holds a filter key, a text extractor and the substring to look for, and serves as its own
 * supplier of that substring.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;
import java.util.function.Supplier;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.text.TextIndex;
import org.quarevik.relatable.keys.SelectionKey1;

/**
 * Selects entities whose text field contains a substring. Uses
 * {@link TextIndex} when indexed, and tests {@link #func()} output
 * directly otherwise.
 */
public record ContainsTextSelector<T>(
        SelectionKey1 filterKey,
        Function<T, String> func,
        String value) implements SingleSelector<T>, Supplier<String> {

    public ContainsTextSelector(String filterName, Function<T, String> func, String value) {
        this(new SelectionKey1(filterName), func, value);
    }

    @Override
    public boolean matches(T o) {
        // String.contains is case-sensitive, and the extractor must return non-null text for each
        // tested object.
        return func.apply(o).contains(value);
    }

    @Override
    public RelateIndex<T> createIndex() {
        // The index is built from the extractor alone, so it doesn't depend on the searched value.
        return new TextIndex<>(func);
    }

    /**
     * Keeps the key and the extractor, so the copy differs from this selector only in the
     * substring.
     */
    public ContainsTextSelector<T> withValue(String newValue) {
        return new ContainsTextSelector<>(filterKey(), func(), newValue);
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        return this == selector;
    }

    @Override
    public String get() {
        return value();
    }
}
