/*
 * Implements one branching trie level. Children are kept in a lazily created map keyed by value
 * and are made on demand through the level factory; objects added here go into a lazily created
 * payload list. Reading the payload returns the own list once one exists, otherwise the union of
 * the children's payloads.
 */
package org.quarevik.relatable.index;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TriePayloads<T extends Object> implements TrieLevelWithPayloads<T> {

    /**
     * A null key is replaced by this sentinel, so all null keys share one child.
     */
    private static final Object NULL_VALUE = new Object();
    private List<T> payload;
    private Map<Object, TrieLevelWithPayloads<T>> subTries;
    private final Function<Integer, TrieLevelWithPayloads<T>> levelFactory;
    private final int myLevel;

    public TriePayloads(Function<Integer, TrieLevelWithPayloads<T>> levelFactory, int myLevel) {
        this.levelFactory = levelFactory;
        this.myLevel = myLevel;
    }

    private Map<Object, TrieLevelWithPayloads<T>> initSubs() {
        if (subTries != null) {
            return subTries;
        }
        subTries = new HashMap<>();
        return subTries;
    }

    @Override
    public TrieLevelWithPayloads<T> getOrAdd(Object key) {
        Map<Object, TrieLevelWithPayloads<T>> subs = initSubs();
        if(key == null){
            key = NULL_VALUE;
        }
        TrieLevelWithPayloads<T> payloads = subs.get(key);
        if (payloads == null) {
            // Receives this level's number; TrieIndex.apply turns it into the level for myLevel+1.
            payloads = levelFactory.apply(myLevel);
            subs.put(key, payloads);
        }
        return payloads;
    }

    private List<T> initPayload() {
        if (payload != null) {
            return payload;
        }
        // A LinkedList keeps insertion order and duplicates.
        payload = new LinkedList<>();
        return payload;
    }

    @Override
    public void add(T value) {
        initPayload().add(value);
    }

    @Override
    public Collection<T> getPayload() {
        // Once any add or remove has created the list, it is returned even when empty, and
        // children are ignored.
        if (payload != null) {
            return payload;
        } else if (subTries != null) {
            return gatherSubPayloads(subTries.values());
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * The set merges an object reached through several children into one entry, and order is lost.
     */
    private Set<T> gatherSubPayloads(Collection<TrieLevelWithPayloads<T>> values) {
        return new HashSet<>(
                values.stream()
                        .flatMap(sub -> sub.getPayload().stream())
                        .collect(Collectors.toSet())
        );
    }

    @Override
    public void remove(T obj) {
        // Removes the first equal element only.
        initPayload().remove(obj);
    }

}
