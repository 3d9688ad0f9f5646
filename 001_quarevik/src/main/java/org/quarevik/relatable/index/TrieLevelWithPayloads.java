package org.quarevik.relatable.index;

import java.util.Collection;

/**
 * One TrieIndex level: children by key plus objects stored at this level.
 */
interface TrieLevelWithPayloads<T extends Object> {

    Collection<T> getPayload();

    /**
     * Returns the sub-level for the given key, creating it if it does not exist yet.
     */
    TrieLevelWithPayloads<T> getOrAdd(Object key);
    void add(T value);
    void remove(T value);
}
