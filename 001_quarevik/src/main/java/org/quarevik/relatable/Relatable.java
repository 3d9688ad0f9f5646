/*
 * Extends the query interface with the operations that change contents: adding, removing,
 * replacing and mutating selected items, plus read-only views and copies, with serialization
 * support inherited.
 */
package org.quarevik.relatable;

import java.util.Collection;
import java.util.function.Function;

import org.quarevik.relatable.selectors.SingleSelector;

/**
 * A Collection of objects that can be filtered by selectors
 */
public interface Relatable<T> extends SerializationSupport, ReadOnlyRelatable<T> {

    boolean add(T obj);

    void addAll(Collection<? extends T> objs);

    boolean remove(T obj);

    void selectAndMutate(Function<T,T> mutate, SingleSelector<T> ... selectors);

    void replace(T original, T replacement);

    ReadOnlyRelatable<T> asReadOnly();

    Relatable<T> copy();

}
