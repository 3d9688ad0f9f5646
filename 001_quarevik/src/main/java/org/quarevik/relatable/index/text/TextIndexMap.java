/*
 * Trie keyed by int chars whose nodes may hold a list of object ids; the text index adds ids under
 * paths and reads them back by prefix. computeIfAbsent walks a path from this node, creating
 * missing child nodes and the payload list at its last node, and returns that list for the caller
 * to change. getPayloads walks a path and gathers the ids of the node reached and of every node
 * below it, so a lookup matches any stored path that begins with the search path. Child maps are
 * created lazily, so a leaf keeps a null map.
 */
package org.quarevik.relatable.index.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.quarevik.core.collections.IntIterator;
import org.quarevik.core.collections.IntMap;
import org.quarevik.core.collections.IntSet;
import org.quarevik.core.collections.PathAndPayload;

class TextIndexMap {
    private List<Integer> payload;
    /**
     * Int of the edge from the parent into this node; the root uses -1.
     */
    private final int key;
    private final TextIndexMap parent;
    /**
     * Children by their next key, null until a first child is added.
     */
    private IntMap<TextIndexMap> data = null;

    public TextIndexMap() {
        this.key = -1;
        this.parent = null;
    }

    public TextIndexMap(int key, TextIndexMap parent) {
        this.key = key;
        this.parent = parent;
    }

    public int key() {
        return key;
    }

    public TextIndexMap parent() {
        return parent;
    }

    public IntMap<TextIndexMap> subtrees() {
        return data;
    }

    private void dataInit() {
        if (data == null) {
            data = new IntMap<>();
        }
    }

    /**
     * With an empty path this returns this node's own payload, which on the root stays null
     * because payload lists are created only on child nodes.
     */
    public List<Integer> computeIfAbsent(IntIterator keyIt) {
        if (keyIt.hasNext()) {
            return _computeIfAbsent(keyIt);
        }
        return payload;
    }

    public IntSet getPayloads(IntIterator keys) {
        IntSet collectedPayloads = new IntSet();
        collectPayloads(keys, collectedPayloads);
        return collectedPayloads;
    }

    public IntSet getPayloads() {
        IntSet collectedPayloads = new IntSet();
        collectPayloads(collectedPayloads);
        return collectedPayloads;
    }

    /**
     * Consumes one key per level and recurses into that child; the list is made on the node where
     * the keys run out.
     */
    private List<Integer> _computeIfAbsent(IntIterator keyIt) {
        int key = keyIt.next();
        dataInit();
        TextIndexMap subTree = data.get(key);
        if (subTree == null) {
            subTree = new TextIndexMap(key, this);
            data.put(key, subTree);
        }
        if (keyIt.hasNext()) {
            return subTree._computeIfAbsent(keyIt);
        } else {
            if (subTree.payload == null) {
                subTree.payload = new ArrayList<>();
            }
            return subTree.payload;
        }
    }

    /**
     * Adds this node's ids, then those of every descendant, depth first; the IntSet drops repeated
     * ids, such as one object stored twice under the same path.
     */
    private void collectPayloads(IntSet collectedPayloads) {
        if (payload != null) {
            collectedPayloads.addAll(payload);
        }
        if (data != null) {
            for (TextIndexMap tree : data.values()) {
                if (tree != null) {
                    tree.collectPayloads(collectedPayloads);
                }
            }
        }
    }

    /**
     * A key with no matching child, or a node without children while keys remain, ends the walk
     * with nothing added; with "cart" stored, the path "car" stops at the 'r' node and collects
     * the "cart" ids below it.
     */
    private void collectPayloads(IntIterator keyIt, IntSet collectedPayloads) {
        if (keyIt.hasNext()) {
            if (data != null) {
                int key = keyIt.next();
                TextIndexMap subTree = data.get(key);
                if (subTree != null) {
                    subTree.collectPayloads(keyIt, collectedPayloads);
                }
            }
        } else {
            collectPayloads(collectedPayloads);
        }
    }

    public void clear() {
        data = null;
        payload = null;
    }

    /**
     * Counts nodes that carry a payload list, empty lists included, rather than ids.
     */
    public int size() {
        int size = (payload == null) ? 0 : 1;
        if (data != null) {
            for (TextIndexMap tree : data.values()) {
                if (tree != null) {
                    size += tree.size();
                }
            }
        }
        return size;
    }

    public Collection<PathAndPayload<Integer, List<Integer>>> pathSet() {
        List<PathAndPayload<Integer, List<Integer>>> paths = new ArrayList<>();
        collectPathsAndPayloads(new LinkedList<>(), paths);
        return paths;
    }

    /**
     * currentPath holds the keys from the root to this node: each key is pushed before recursing
     * and popped after, and the path is copied into the result because this list keeps changing.
     */
    private void collectPathsAndPayloads(LinkedList<Integer> currentPath, List<PathAndPayload<Integer, List<Integer>>> paths) {
        if (payload != null) {
            paths.add(new PathAndPayload<>(new ArrayList<>(currentPath), payload));
        }
        if (data != null) {
            IntIterator keyIt = data.keysIterator();
            while (keyIt.hasNext()) {
                int i = keyIt.next();
                currentPath.addLast(i);
                data.get(i).collectPathsAndPayloads(currentPath, paths);
                currentPath.removeLast();
            }
        }
    }

}
