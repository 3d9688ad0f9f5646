/*
 * A trie of nodes keyed by path elements, where each node has an optional payload, its key, a link
 * to its parent and a HashMap of child nodes. computeIfAbsent walks a key path from this node,
 * creating any missing nodes, and fills the last node's payload on first use. getPayloads follows
 * a path and gathers the payloads of the node reached and of everything below it. A null payload
 * means none, so size, getPayloads and pathSet skip such nodes. The helpers cast children to
 * MapTree, which holds for every child created here.
 */
package org.quarevik.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MapTree<K, P> implements HashTree<K, P>{

    private P payload;
    private final K key;
    private final HashTree<K,P> parent;
    /**
     * Children by their path key; a node's path is the chain of keys from the root down to it.
     */
    private Map<K,HashTree<K,P>> data = new HashMap<K, HashTree<K,P>>();
 
    /**
     * Root node: it has no key and no parent.
     */
    public MapTree() {
        this.key = null;
        this.parent = null;
    }
    
    public MapTree(K key, MapTree<K,P> parent) {
        this.key = key;
        this.parent = parent;
    }
    
    @Override
    public K key() {
        return this.key;
    }
    
    @Override
    public HashTree<K,P> parent() {
        return this.parent;
    }
    
    /**
     * Breadth-first: it starts with this node, and each next() queues the returned node's
     * children, so deeper levels follow shallower ones.
     */
    @Override
    public Iterator<HashTree<K,P>> iterator() {
        return new Iterator<HashTree<K,P>>() {
            
            private final LinkedList<HashTree<K,P>> remaining = new LinkedList<>();

            {
                remaining.add(MapTree.this);
            }
            
            @Override
            public boolean hasNext() {
                return !remaining.isEmpty();
            }

            @Override
            public HashTree<K,P> next() {
                HashTree<K,P> ret = remaining.removeFirst();
                remaining.addAll(ret.subtrees());
                return ret;
            }
            
        };
    }
    
    @Override
    public Collection<HashTree<K,P>> subtrees() {
        // Returns the map's live values view.
        return data.values();
    }

    @Override
    public P computeIfAbsent(Iterable<K> keys, Function<K,P> initFunc) {
        Iterator<K> keyIt = keys.iterator();
        if (keyIt.hasNext()) {
            return computeIfAbsent(keyIt, initFunc);
        }
        if (this.payload == null) {
            // A payload of null counts as absent, so an initFunc that returns null is called again
            // on the next lookup.
            this.payload = initFunc.apply(null);
        }
        return this.payload;
    }
    
    @Override
    public Collection<P> getPayloads(Iterable<K> keys) {
        ArrayList<P> collectedPayloads = new ArrayList<>();
        collectPayloads(keys.iterator(), collectedPayloads);
        return collectedPayloads;
    }
   
    @Override
    public Collection<P> getPayloads() {
        ArrayList<P> collectedPayloads = new ArrayList<>();
        collectPayloads(collectedPayloads);
        return collectedPayloads;
    }
    
    /**
     * Consumes one key per level and creates the child if it is missing:
     * computeIfAbsent(["a","b"], f) creates a and a/b and stores f("b") at b.
     */
    private P computeIfAbsent(Iterator<K> keyIt, Function<K,P> initFunc) {
        K key = keyIt.next();
        MapTree<K,P> subTree = (MapTree)data.computeIfAbsent(key, (K t) -> {
            return new MapTree(key, this);
        });
        if (keyIt.hasNext()) {
            return subTree.computeIfAbsent(keyIt, initFunc);
        }
        if (subTree.payload == null) {
            subTree.payload = initFunc.apply(key);
        }
        return subTree.payload;
    }
    
    private void collectPayloads(ArrayList<P> collectedPayloads) {
        if (payload != null) {
            collectedPayloads.add(payload);
        }
        data.values().forEach(tree -> {
            ((MapTree)tree).collectPayloads(collectedPayloads);
        });
    }
    
    /**
     * A prefix query: getPayloads(["a"]) returns a's payload, if any, plus every payload below it,
     * such as f("b"); a missing key along the way yields an empty result.
     */
    private void collectPayloads(Iterator<K> keyIt, ArrayList<P> collectedPayloads) {
        if (keyIt.hasNext()) {
            K key = keyIt.next();
            HashTree<K,P> subTree = data.get(key);
            if (subTree != null) {
                ((MapTree)subTree).collectPayloads(keyIt, collectedPayloads);
            }
        } else {
            collectPayloads(collectedPayloads);
        }
    }

    @Override
    public void clear() {
        // Key and parent stay; only this node's payload and its subtree go.
        data.clear();
        payload = null;
    }

    @Override
    public int size() {
        // Counts the non-null payloads in this node and all its descendants, recursively.
        int size = payload == null ? 0 : 1;
        size += data.values().stream().mapToInt(st -> st.size()).sum();
        return size;
    }

    @Override
    public Collection<PathAndPayload<K,P>> pathSet() {
        List<PathAndPayload<K,P>> paths = new ArrayList<>();
        // Paths are relative to this node, so this node's own payload, if any, gets an empty path.
        collectPathsAndPayloads(new LinkedList<>(), paths);
        return paths;
    }

    private void collectPathsAndPayloads(LinkedList<K> currentPath, List<PathAndPayload<K,P>> paths) {
        if (payload != null) {
            // currentPath is shared and changed during the walk, so each result gets its own copy.
            paths.add(new PathAndPayload<K,P>(new ArrayList(currentPath), payload));
        }
        data.forEach((k,v) -> {
            // Appended before recursing and removed after, so currentPath returns to this node's
            // path for the next sibling; the order follows HashMap iteration.
            currentPath.addLast(k);
            ((MapTree)v).collectPathsAndPayloads(currentPath, paths);
            currentPath.removeLast();
        });
    }
    
}
