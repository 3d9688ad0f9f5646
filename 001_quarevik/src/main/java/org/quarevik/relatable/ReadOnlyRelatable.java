package org.quarevik.relatable;

import java.util.Collection;
import java.util.stream.Stream;

import org.quarevik.relatable.selectors.SingleSelector;

/**
 * Interface common to all Relatables that allows querying.
 */
public interface ReadOnlyRelatable<T> extends Iterable<T> {

    /**
     * Returns the elements that match every given selector.
     */
    Collection<T> select(SingleSelector<T> ... select);

    Stream<T> stream();

    int size();
}
