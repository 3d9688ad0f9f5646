package org.quarevik.relatable;

import java.util.function.Function;

import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.keys.SelectionKey1;

/**
 * Basic FilterFunction implementation that uses a Function to extract a field for filtering.
 *
 * @param key the key associated with this filter
 * @param func the function that extracts the field value to match
 * @param <T> type of object being filtered
 * @param <R> type of field being extracted (must match selector value)
 */
public record SimpleValueFilter<T, R>(SelectionKey key, Function<T, R> func) implements FilterFunction<T, R> {

    /**
     * Shorthand that wraps a plain name in a SelectionKey1.
     */
    public SimpleValueFilter(String name, Function<T, R> func) {
        this(new SelectionKey1(name), func);
    }

    @Override
    public R apply(T o) {
        // Extraction is delegated unchanged, so nulls and exceptions from func reach the caller.
        return func.apply(o);
    }
}
