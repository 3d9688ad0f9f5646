package org.quarevik.core.databox.best;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Provides utility functions for creating {@link BoxedSet} collections
 * that automatically manage their observers through boxing.
 * <p>
 * The factory follows the box pattern to support reactive programming models.
 * 
 * @see BoxedSet
 */
public class BoxedSetFactory {

    /**
     * Creates a new empty BoxedSet.
     * 
     * @param <T> the type of elements in the set
     * @return a new empty BoxedSet
     */
    public static <T> BoxedSet<T> createSet() {
        return new BoxedSet<>();
    }

    /**
     * Creates a new BoxedSet containing all elements from the provided collection.
     * 
     * @param <T>        the type of elements in the set
     * @param collection the collection whose elements are to be placed in this set
     * @return a new BoxedSet containing the elements from the input collection
     */
    public static <T> BoxedSet<T> createSet(Collection<? extends T> collection) {
        var set = new BoxedSet<T>();
        // addAll dirties the whole-set box once, and the set is new, so nobody is observing it
        // yet.
        set.addAll(collection);
        return set;
    }

    
    // =========================
    // Transformation Utilities
    // =========================
    
    /**
     * Creates a calculated value observer that transforms a source BoxedSet using a transformation function.
     * The transformation will be reapplied whenever the source set changes.
     * 
     * @param <T>         the type of elements in the source set
     * @param <R>         the type of elements in the resulting collection
     * @param sourceSet  the source set to transform
     * @param transformer the function to apply to each element
     * @return a CalculatedDataBox that computes and holds the transformed collection
     */
    public static <T, R> CalculatedDataBox<Set<R>> derivedSet(BoxedSet<T> sourceSet, 
                                                            Function<T, R> transformer) {
        // Iterating sourceSet tracks the whole set and each element, so an add, a remove or
        // itemChanged on any element triggers a recalculation.
        return new CalculatedDataBox<>(() -> {
            // Because the result is a set, elements the transformer maps to equal values collapse.
            // For example, 1 and -1 with Math::abs give a one-element set.
            BoxedSet<R> result = new BoxedSet<>();
            for (T item : sourceSet) {
                result.add(transformer.apply(item));
            }
            return result;
        });
    }
    
    /**
     * Creates a calculated value observer that filters elements from a source BoxedSet using a predicate.
     * The filtering will be reapplied whenever the source set changes.
     * 
     * @param <T>         the type of elements in the source set
     * @param sourceSet   the source set to filter
     * @param predicate   the function to use for filtering elements
     * @return a CalculatedDataBox that computes and holds the filtered set
     */
    public static <T> CalculatedDataBox<Set<T>> filteredSet(BoxedSet<T> sourceSet, 
                                                        Predicate<T> predicate) {
        return new CalculatedDataBox<>(() -> {
            // A fresh set is built on each calculation. Kept elements are the same references as
            // in the source.
            BoxedSet<T> result = new BoxedSet<>();
            for (T item : sourceSet) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
            return result;
        });
    }
}
