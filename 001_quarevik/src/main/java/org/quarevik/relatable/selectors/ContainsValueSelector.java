/*
 * Matches objects whose multi-valued field, an Iterable produced by func, includes a given value;
 * it is indexed by a ContainsValueIndex over that function.
 */
package org.quarevik.relatable.selectors;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.ContainsValueIndex;
import org.quarevik.relatable.keys.SelectionKey1;

public record ContainsValueSelector<T, R>(SelectionKey1 filterKey, R value, Function<T, Iterable<R>> func) implements SingleSelector<T>, Supplier<R>, MultiValuedFunc<T, R, Iterable<R>> {

    public ContainsValueSelector(String filterName, R value, Function<T, Iterable<R>> func) {
        this(new SelectionKey1(filterName), value, func);
    }

    @Override
    public boolean matches(T o) {
        // Scans the produced values in order and returns on the first equal one; an empty iterable
        // yields false.
        Iterator<R> valueSet = func.apply(o).iterator();
        while (valueSet.hasNext()) {
            R v = valueSet.next();
            // Objects.equals lets a null value match a null element.
            if (Objects.equals(v, value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RelateIndex<T> createIndex() {
        return new ContainsValueIndex<>(func);
    }

    @Override
    public int order() {
        return 1;
    }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        return this == selector;
    }

    /**
     * Same key and function with a new value, so the selector can be pointed at another value
     * without rebuilding its key.
     */
    public ContainsValueSelector<T,R> withValue(R newValue) {
        return new ContainsValueSelector<>(this.filterKey, newValue, this.func);
    }

    @Override
    public R get() {
        return value();
    }

    @Override
    public Function<T, Iterable<R>> getFunc() {
        return func;
    }
}
