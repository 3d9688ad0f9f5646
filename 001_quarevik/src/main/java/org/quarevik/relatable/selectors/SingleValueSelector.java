/*
 * Matches when func applied to an object equals the stored value. The comparison uses
 * Objects.equals, so a null value matches a null result. The value is also exposed as a Supplier
 * and the extractor through getFunc. createIndex builds a ValueIndex over the same extractor and
 * passes on the boxed flag. Constructors without a boxed argument set it to false.
 */
package org.quarevik.relatable.selectors;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.ValueIndex;
import org.quarevik.relatable.keys.HasID;
import org.quarevik.relatable.keys.ID;
import org.quarevik.relatable.keys.SelectionKey1;

public record SingleValueSelector<T, R> (
        SelectionKey1 filterKey,
        Function<T, R> func,
        R value,
        boolean boxed
) implements SingleSelector<T>, Supplier<R>, SingleValuedFunc<T, R> {

    public SingleValueSelector(SelectionKey1 filterKey, Function<T, R> func, R value) {
        this(filterKey, func, value, false);
    }

    public SingleValueSelector(String filterName, Function<T, R> func, R value, boolean boxed) {
        this(new SelectionKey1(filterName), func, value, boxed);
    }

    public SingleValueSelector(String filterName, Function<T, R> func, R value) {
        this(new SelectionKey1(filterName), func, value);
    }

    public SingleValueSelector(Function<T, R> func, R value) {
        this(SelectionKey1.mkRandom(), func, value);
    }

    @Override
    public boolean matches(T o) {
        return Objects.equals(value, func.apply(o));
    }

    @Override
    public boolean isBoxed() {
        return boxed;
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new ValueIndex<>(func, boxed);
    }

    public SingleValueSelector<T, R> withValue(R newValue) {
        // The copy keeps the key, extractor and boxed flag and swaps only the value.
        return new SingleValueSelector<>(filterKey(), func(), newValue, boxed);
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        // Identity only: a copy made by withValue is not contained even when it carries the same
        // value.
        return this == selector;
    }

    @Override
    public R get() {
        return value();
    }

    @Override
    public Function<T, R> getFunc() {
        return func;
    }

    public static <T extends HasID> SingleValueSelector<T, ID<?>> idSelector(ID<?> id) {
        // Every selector built here shares the fixed key "__ID__", whatever the id value is.
        return new SingleValueSelector<>("__ID__", t -> t.id(), id);
    }

    public static <T extends HasID> SingleValueSelector<T, ID<?>> subObjectIdSelector(Function<T, ID<?>> func, HasID subItem) {
        // The key is the runtime class name of subItem, so all selectors built for the same class
        // share a key, while the value is that item's id.
        return new SingleValueSelector<>(subItem.getClass().getName(), func, subItem.id());
    }
}
