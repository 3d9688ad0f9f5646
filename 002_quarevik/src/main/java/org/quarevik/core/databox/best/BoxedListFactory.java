package org.quarevik.core.databox.best;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Provides utility functions for creating {@link BoxedList} collections that automatically manage
 * their observers through boxing.
 * <p>
 * The factory follows the box pattern to support reactive programming models.
 * 
 * @see BoxedList
 */
public class BoxedListFactory {

    /**
     * Creates a new empty BoxedList.
     * 
     * @param <T> the type of elements in the list
     * @return a new empty BoxedList
     */
    public static <T> BoxedList<T> createList() {
        return new BoxedList<>();
    }

    /**
     * Creates a new BoxedList containing all elements from the provided collection.
     * 
     * @param <T>        the type of elements in the list
     * @param collection the collection whose elements are to be placed in this list
     * @return a new BoxedList containing the elements from the input collection
     */
    public static <T> BoxedList<T> createList(Collection<? extends T> collection) {
        var list = new BoxedList<T>();
        // addAll copies elements in the collection's iteration order. The list is new, so no
        // observer is registered on it yet.
        list.addAll(collection);
        return list;
    }

    
    
    // ===========================
    // Specialized Observer Types
    // ===========================

    /**
     * Creates a box containing a reference to a fixed index position in a list.
     * 
     * @param <T>      the type of elements in the list
     * @param list     the list to observe
     * @param position the index position to track
     * @return a new BoxedPosition observer
     */
    public static <T> BoxedPosition<T> trackPosition(BoxedList<T> list, int position) {
        // The position is not checked against the list size here. An out-of-range index only shows
        // up when the returned box's get() is called.
        return new BoxedPosition<>(list, position);
    }

    
    
    // =========================
    // Transformation Utilities
    // =========================
    
    /**
     * Creates a calculated value observer that transforms a source BoxedList using a transformation function.
     * The transformation will be reapplied whenever the source list changes.
     * 
     * @param <T>         the type of elements in the source list
     * @param <R>         the type of elements in the resulting collection
     * @param sourceList  the source list to transform
     * @param transformer the function to apply to each element
     * @return a CalculatedDataBox that computes and holds the transformed collection
     */
    public static <T, R> CalculatedDataBox<List<R>> derivedList(BoxedList<T> sourceList, 
                                                            Function<T, R> transformer) {
        // Reading sourceList inside the supplier is what ties this box to the source. Each
        // recalculation builds a fresh list rather than patching the previous result.
        return new CalculatedDataBox<>(() -> {
            // One output per input, in source order. Equal outputs from the transformer are all
            // kept.
            BoxedList<R> result = new BoxedList<>();
            for (T item : sourceList) {
                result.add(transformer.apply(item));
            }
            return result;
        });
    }
    
    /**
     * Creates a calculated value observer that filters elements from a source BoxedList using a predicate.
     * The filtering will be reapplied whenever the source list changes.
     * 
     * @param <T>        the type of elements in the source list
     * @param sourceList the source list to filter
     * @param predicate  the function to use for filtering elements
     * @return a CalculatedDataBox that computes and holds the filtered list
     */
    public static <T> CalculatedDataBox<List<T>> filteredList(BoxedList<T> sourceList, 
                                                        Predicate<T> predicate) {
        return new CalculatedDataBox<>(() -> {
            // Kept elements are the same references as in the source, in source order.
            BoxedList<T> result = new BoxedList<>();
            for (T item : sourceList) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
            return result;
        });
    }
}
