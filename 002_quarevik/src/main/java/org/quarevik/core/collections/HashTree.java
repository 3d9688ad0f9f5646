package org.quarevik.core.collections;

import java.util.Collection;
import java.util.function.Function;

/**
 * A tree addressed by key paths, where each node can carry one payload and iteration yields tree
 * nodes.
 */
public interface HashTree<T, P> extends Iterable<HashTree<T,P>>  {

    /**
     * Returns the payload at the path given by keys, building it with initFunc when none is there.
     */
    P computeIfAbsent(Iterable<T> keys, Function<T, P> initFunc);

    Collection<P> getPayloads(Iterable<T> keys);
    
    /**
     * Returns all the payloads
     * @return 
     */
    Collection<P> getPayloads();

    /**
     * Clears all the data in this tree
     */
    void clear();

    /**
     * Returns the number of payloads in the tree 
     * @return 
     */
    int size();

    /**
     * Returns all paths and their corresponding payloads
     * @return 
     */
    Collection<PathAndPayload<T, P>> pathSet();

    HashTree<T, P> parent();

    T key();

    Collection<HashTree<T,P>> subtrees();

}
