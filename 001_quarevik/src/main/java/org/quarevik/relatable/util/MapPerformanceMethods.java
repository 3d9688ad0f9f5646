package org.quarevik.relatable.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Map helpers shared by the indexes.
 */
public class MapPerformanceMethods {

    /**
     * Appends value to the LinkedList under key, creating the list when the key is absent.
     */
    public static <K, V> void multiMapLLPut(Map<K, List<V>> map, K key, V value) {
        map.computeIfAbsent(key, k -> new LinkedList<>()).add(value);
    }
}
