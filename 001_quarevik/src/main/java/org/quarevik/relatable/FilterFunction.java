package org.quarevik.relatable;

import java.io.Serializable;
import java.util.function.Function;

import org.quarevik.relatable.keys.SelectionKey;

/**
 * Function that can be identified by a SelectionKey.
 * 
 * @param <T> The input type
 * @param <R> The output type
 */
public interface FilterFunction<T, R> extends Function<T, R>, Serializable {
    
    /**
     * Returns a key identifying this function's behavior.
     * 
     * @return The SelectionKey for this function
     */
    SelectionKey key();
}
