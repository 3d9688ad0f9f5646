/*
 * Joins three equality selectors into one compound selector. An object matches only when all three
 * parts match. The index is a ValueIndex keyed on a Tup3 of the three extracted values, which
 * lines up with the Tup3 built by value(). The filter key combines the parts' keys, and order
 * reports 3.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;
import java.util.function.Supplier;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.ValueIndex;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.keys.SelectionKey3;
import org.quarevik.relatable.tuple.Tup3;

public class TripleValueSelector<T, A, B, C> implements Selector<T>, Supplier<Tup3<A,B,C>>, SingleValuedFunc<T, Tup3<A,B,C>> {
    private SingleValueSelector<T, A> one;
    private SingleValueSelector<T, B> two;
    private SingleValueSelector<T, C> three;

    public TripleValueSelector(SingleValueSelector<T, A> one, SingleValueSelector<T, B> two, SingleValueSelector<T, C> three) {
        this.one = one;
        this.two = two;
        this.three = three;
    }

    @Override
    public boolean matches(T o) {
        // Evaluation short-circuits, so two and three are not applied once an earlier part fails.
        return one.matches(o) && two.matches(o) && three.matches(o);
    }

    @Override
    public SelectionKey filterKey() {
        // A new SelectionKey3 is built on every call, from the keys of the three parts in order.
        return new SelectionKey3(one.filterKey(), two.filterKey(), three.filterKey());
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new ValueIndex<>(getFunc());
    }

    @Override
    public Function<T, Tup3<A,B,C>> getFunc() {
        // Every call returns a new lambda, and each application builds a new tuple from the three
        // parts' extractors.
        return o -> new Tup3<>(one.func().apply(o), two.func().apply(o), three.func().apply(o));
    }

    @Override
    public int order() {
        return 3;
    }

    public Tup3<A, B, C> value() {
        return new Tup3<A,B,C>(one.value(), two.value(), three.value());
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        // This holds only when the argument is one of the three part instances.
        return selector == one ||
                selector == two ||
                selector == three;
    }

    @Override
    public Tup3<A, B, C> get() {
        return value();
    }
}
