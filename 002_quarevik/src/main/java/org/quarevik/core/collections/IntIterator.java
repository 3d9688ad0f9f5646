/*
 * Primitive int iterator whose default helpers drain the remaining elements through a function,
 * boxing each int, into a HashSet or an ArrayList.
 */
package org.quarevik.core.collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public interface IntIterator {
    
    public boolean hasNext();
    public int next();
    
    default public void remove() {
        throw new UnsupportedOperationException("Default implementations of IntIterator don't support remove");
    }
    
    /**
     * Consumes the iterator; results that are equal under equals collapse into one element.
     */
    default public <T> Set<T> mapToSet(Function<Integer, T> func) {
        Set<T> collected = new HashSet<>();
        while (hasNext()) {
            collected.add(func.apply(next()));
        }
        return collected;
    }
    
    /**
     * Keeps every result in iteration order, duplicates included.
     */
    default public <T> List<T> mapToList(Function<Integer, T> func) {
        List<T> collected = new ArrayList<>();
        while (hasNext()) {
            collected.add(func.apply(next()));
        }
        return collected;
    }
    
}
