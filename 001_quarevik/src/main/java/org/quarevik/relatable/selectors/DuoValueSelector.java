/*
 * Combines two single-value selectors into one equality test on a pair: matching requires both,
 * and indexing keys each object by a Tuple of the two extracted values. getFunc and value() build
 * their tuples in the same order, first selector then second, so an object's key lines up with the
 * queried pair.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;
import java.util.function.Supplier;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.ValueIndex;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.keys.SelectionKey2;
import org.quarevik.relatable.tuple.Tuple;

public final class DuoValueSelector<T, R1, R2> implements Selector<T>, Supplier<Tuple<R1,R2>>, SingleValuedFunc<T, Tuple<R1,R2>> {

    private SingleValueSelector<T, R1> one;
    private SingleValueSelector<T, R2> two;

    public DuoValueSelector(SingleValueSelector<T, R1> one, SingleValueSelector<T, R2> two) {
        this.one = one;
        this.two = two;
    }

    @Override
    public boolean matches(T o) {
        return one.matches(o) && two.matches(o);
    }

    @Override
    public SelectionKey filterKey() {
        // A new two-part key is built on each call from the parts' keys.
        return new SelectionKey2(one.filterKey(), two.filterKey());
    }

    @Override
    public RelateIndex<T> createIndex() {
        // Marked boxed when either part is boxed.
        return new ValueIndex<>(getFunc(), one.isBoxed() || two.isBoxed());
    }

    @Override
    public Function<T, Tuple<R1, R2>> getFunc() {
        return (o -> new Tuple<>(one.func().apply(o), two.func().apply(o)));
    }

    @Override
    public int order() {
        return 2;
    }

    @Override
    public boolean isBoxed() {
        return one.isBoxed() || two.isBoxed();
    }

    public Tuple<R1,R2> value() {
        return new Tuple<>(one.value(), two.value());
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        // Identity checks against the two parts only.
        return this.one == selector || this.two == selector;
    }

    @Override
    public Tuple<R1, R2> get() {
        return value();
    }
}
