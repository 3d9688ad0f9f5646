package org.quarevik.core.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class CollectionsTest {

    private static final Set<Integer> KEYS = IntStream.range(-20, 60).map(i -> i * 7).boxed().collect(Collectors.toSet());

    @Test
    void intMapKeepsEveryKeyThroughGrowth() {
        IntMap<String> map = new IntMap<>();
        KEYS.forEach(k -> map.put(k, "v" + k));
        assertEquals("v0", map.put(0, "zero"));
        assertEquals(KEYS.size(), map.size());
        KEYS.forEach(k -> assertEquals(k == 0 ? "zero" : "v" + k, map.get(k)));
        assertFalse(map.containsKey(5));
        assertNull(map.get(5));
        assertEquals(KEYS, map.keysIterator().mapToSet(Function.identity()));
    }

    @Test
    void intSetsKeepEveryValueThroughGrowth() {
        IntSet set = new IntSet();
        IntSet2 set2 = new IntSet2();
        KEYS.forEach(k -> { set.add(k); set.add(k); set2.add(k); set2.add(k); });
        assertEquals(KEYS.size(), set.size());
        assertEquals(KEYS.size(), set2.size());
        assertTrue(set.contains(0) && set.contains(413) && set.contains(-140) && !set.contains(5));
        assertTrue(set2.contains(0) && set2.contains(413) && set2.contains(-140) && !set2.contains(5));
        assertEquals(KEYS, set.iterator().mapToSet(Function.identity()));
        assertEquals(KEYS, set2.iterator().mapToSet(Function.identity()));
    }

    @Test
    void intSetRemoveKeepsCollidingValuesReachable() {
        IntSet set = new IntSet();
        List.of(1, 12, -10, 2).forEach(set::add);
        IntIterator it = set.iterator();
        while (it.hasNext()) {
            int v = it.next();
            if (v == 1 || v == -10) {
                it.remove();
            }
        }
        assertFalse(set.contains(1) || set.contains(-10));
        assertTrue(set.contains(12) && set.contains(2));
        assertEquals(Set.of(12, 2), set.iterator().mapToSet(Function.identity()));
    }

    @Test
    void mapTreeStoresPayloadsAlongPaths() {
        HashTree<String, Integer> tree = new MapTree<>();
        tree.computeIfAbsent(List.of("a", "b"), k -> 1);
        tree.computeIfAbsent(List.of("a", "c"), k -> 2);
        assertEquals(1, tree.computeIfAbsent(List.of("a", "b"), k -> 99));
        tree.computeIfAbsent(List.of("d"), k -> 3);
        assertEquals(3, tree.size());
        assertEquals(Set.of(1, 2), Set.copyOf(tree.getPayloads(List.of("a"))));
        assertEquals(Set.of(new PathAndPayload<>(List.of("a", "b"), 1), new PathAndPayload<>(List.of("a", "c"), 2),
                new PathAndPayload<>(List.of("d"), 3)), Set.copyOf(tree.pathSet()));
        int nodes = 0;
        for (HashTree<String, Integer> node : tree) {
            nodes++;
        }
        assertEquals(5, nodes);
    }
}
