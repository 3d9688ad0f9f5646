/*
 * Exposes a Relatable through the query-only interface by forwarding select, stream, size and
 * iterator to it, so later changes to the wrapped collection show through.
 */
package org.quarevik.relatable;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Stream;

import org.quarevik.relatable.selectors.SingleSelector;

public class RelatableRoList<T> implements ReadOnlyRelatable<T>{

    Relatable<T> wrapped;

    public RelatableRoList(Relatable<T> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public Collection<T> select(SingleSelector<T>... select) {
        // Forwards to the wrapped select, which may still build and cache indexes and sort the
        // passed array.
        return wrapped.select(select);
    }

    @Override
    public Stream<T> stream() {
        return wrapped.stream();
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public Iterator<T> iterator() {
        return wrapped.iterator();
    }
}
