/*
 * Stores objects in an interval tree: a red-black binary search tree ordered by each object's span
 * (start, then end). Each node also records maxEnd, the largest end anywhere in its subtree.
 * indexObj extracts the span and inserts a node, raising maxEnd along the descent path, then
 * rebalances with rotations that recompute maxEnd for the two nodes they move. The find methods
 * walk down from the root and use maxEnd and node starts to skip subtrees that cannot match;
 * filterWith hands the selector's query span and this index to the selector's range object.
 * deindexObj removes an object by rebuilding the whole tree from the others.
 */
package org.quarevik.relatable.index;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.quarevik.relatable.selectors.IntervalRangeSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.util.Span;
import org.quarevik.relatable.util.TimeSpan;

/**
 * Red-Black Tree implementation for Interval Index
 *
 * @param <T> the "interesting" type.
 * @param <V> the value type upon which to relate [calculate]
 */
public class RedBlackIntervalIndex<T, V extends Comparable<? super V>> implements IntervalRelateIndex<T, V>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Colours are kept as one boolean per node, with true meaning red.
     */
    private static final boolean RED = true;
    private static final boolean BLACK = false;

    /**
     * Applied to each object when it is indexed, and again for every object on a rebuild in
     * deindexObj. The span it returns is stored in the node.
     */
    private final Function<T, Span<V>> spanExtractor;
    private IntervalNode root;
    /**
     * Counts only objects that are in the tree.
     */
    private int size = 0;

    /**
     * Non-static so it can use the index's T and V. Besides its links and colour it carries the
     * object, its span and maxEnd, which must equal the greatest span end in this node's subtree.
     */
    protected class IntervalNode implements Serializable {
        private static final long serialVersionUID = 1L;

        T data;
        Span<V> span;
        V maxEnd;
        boolean color;
        IntervalNode left, right, parent;

        IntervalNode(T data, Span<V> span, boolean color, IntervalNode parent) {
            this.data = data;
            this.span = span;
            // A new node is a leaf, so its own end is its subtree maximum.
            this.maxEnd = span.end();
            this.color = color;
            this.parent = parent;
        }
    }

    public RedBlackIntervalIndex(Function<T, Span<V>> spanExtractor) {
        this.spanExtractor = spanExtractor;
    }

    protected IntervalNode getRoot() {
        return root;
    }

    @Override
    public void indexAll(Iterable<T> objects) {
        objects.forEach(this::indexObj);
    }

    @Override
    public void indexObj(T obj) {
        Span<V> span = spanExtractor.apply(obj);
        // Objects whose span or either bound is null are skipped and not counted in size.
        if (span == null || span.start() == null || span.end() == null) return;
        insert(obj, span);
        size++;
    }

    private void insert(T data, Span<V> span) {
        IntervalNode newNode = new IntervalNode(data, span, RED, null);

        if (root == null) {
            root = newNode;
            root.color = BLACK;
            return;
        }

        IntervalNode current = root;
        IntervalNode parent = null;

        while (current != null) {
            parent = current;
            // Every node passed on the way down becomes an ancestor of the new leaf. Raising
            // maxEnd here keeps them all correct before any rotation starts.
            updateMaxEndOnPath(current, span.end());

            // Ties go right, so equal spans and duplicate objects are both stored, and every node
            // in a right subtree starts no earlier than its ancestor.
            int cmp = compareSpans(span, current.span);
            if (cmp < 0) {
                current = current.left;
            } else {
                current = current.right;
            }
        }

        newNode.parent = parent;
        // Repeats the last comparison, since the loop keeps only the parent and not the direction
        // it took.
        int cmp = compareSpans(span, parent.span);
        if (cmp < 0) {
            parent.left = newNode;
        } else {
            parent.right = newNode;
        }

        insertFixup(newNode);
    }

    private void insertFixup(IntervalNode node) {
        // The root is always black, so a red parent is never the root and the grandparent used
        // below exists.
        while (node.parent != null && node.parent.color == RED) {
            if (node.parent == node.parent.parent.left) {
                IntervalNode uncle = node.parent.parent.right;

                // With a red uncle, the parent, uncle and grandparent are recoloured and the loop
                // continues from the grandparent, which may now be red under a red parent.
                if (uncle != null && uncle.color == RED) {
                    node.parent.color = BLACK;
                    uncle.color = BLACK;
                    node.parent.parent.color = RED;
                    node = node.parent.parent;
                } else {
                    // The node is an inner grandchild; a left rotation about the parent turns this
                    // into the outer case handled next.
                    if (node == node.parent.right) {
                        node = node.parent;
                        rotateLeft(node);
                    }
                    node.parent.color = BLACK;
                    node.parent.parent.color = RED;
                    // After the recolouring, rotating the grandparent right lifts the black parent
                    // into its place, which ends the loop.
                    rotateRight(node.parent.parent);
                }
            } else {
                // Mirror of the branch above, with left and right swapped.
                IntervalNode uncle = node.parent.parent.left;

                if (uncle != null && uncle.color == RED) {
                    node.parent.color = BLACK;
                    uncle.color = BLACK;
                    node.parent.parent.color = RED;
                    node = node.parent.parent;
                } else {
                    if (node == node.parent.left) {
                        node = node.parent;
                        rotateRight(node);
                    }
                    node.parent.color = BLACK;
                    node.parent.parent.color = RED;
                    rotateLeft(node.parent.parent);
                }
            }
        }
        // The recolouring case can leave the root red; resetting it keeps the black-root rule that
        // the loop relies on.
        root.color = BLACK;
    }

    private void rotateLeft(IntervalNode node) {
        IntervalNode rightChild = node.right;
        node.right = rightChild.left;

        if (rightChild.left != null) {
            rightChild.left.parent = node;
        }

        rightChild.parent = node.parent;

        if (node.parent == null) {
            root = rightChild;
        } else if (node == node.parent.left) {
            node.parent.left = rightChild;
        } else {
            node.parent.right = rightChild;
        }

        rightChild.left = node;
        node.parent = rightChild;

        // node is updated first because it is now rightChild's child and rightChild's maxEnd
        // depends on it. The rotated subtree holds the same spans as before, so ancestors need no
        // update.
        updateMaxEnd(node);
        updateMaxEnd(rightChild);
    }

    private void rotateRight(IntervalNode node) {
        IntervalNode leftChild = node.left;
        node.left = leftChild.right;

        if (leftChild.right != null) {
            leftChild.right.parent = node;
        }

        leftChild.parent = node.parent;

        if (node.parent == null) {
            root = leftChild;
        } else if (node == node.parent.right) {
            node.parent.right = leftChild;
        } else {
            node.parent.left = leftChild;
        }

        leftChild.right = node;
        node.parent = leftChild;

        updateMaxEnd(node);
        updateMaxEnd(leftChild);
    }

    /**
     * Example: [1,7] sorts after [1,5] and before [2,3].
     */
    private int compareSpans(Span<V> span1, Span<V> span2) {
        int startComp = span1.start().compareTo(span2.start());
        if (startComp != 0) return startComp;
        return span1.end().compareTo(span2.end());
    }

    /**
     * Only ever raises maxEnd. That is enough on insert, because nothing leaves the subtree.
     */
    private void updateMaxEndOnPath(IntervalNode node, V newEnd) {
        if (node.maxEnd.compareTo(newEnd) < 0) {
            node.maxEnd = newEnd;
        }
    }

    /**
     * Recomputes from the node's own end and its children's maxEnd, so the children must already
     * be correct.
     */
    private void updateMaxEnd(IntervalNode node) {
        if (node == null) return;

        node.maxEnd = node.span.end();

        if (node.left != null && node.left.maxEnd.compareTo(node.maxEnd) > 0) {
            node.maxEnd = node.left.maxEnd;
        }
        if (node.right != null && node.right.maxEnd.compareTo(node.maxEnd) > 0) {
            node.maxEnd = node.right.maxEnd;
        }
    }

    @Override
    public Collection<T> filterWith(Selector<T> select) {
        // Any other selector is rejected with IllegalArgumentException; the cast to
        // IntervalRangeSelector<T, V> cannot check V.
        if (!(select instanceof IntervalRangeSelector)) {
            throw new IllegalArgumentException("IntervalIndex can only filter with IntervalRangeSelector");
        }
        @SuppressWarnings("unchecked")
        IntervalRangeSelector<T, V> intervalSelect = (IntervalRangeSelector<T, V>) select;
        return intervalSelect.range().gatherMatches(this, intervalSelect.querySpan());
    }

    @Override
    public void deindexObj(T obj) {
        // Removes the first equal object by rebuilding the tree from the others, so the red-black
        // invariants and every maxEnd hold afterwards.
        List<T> remaining = new ArrayList<>();
        collect(root, remaining);
        // remove uses equals and drops only the first match in start order; if obj is absent, the
        // tree is left untouched. The rebuild extracts spans again, so an object whose span is now
        // null drops out.
        if (!remaining.remove(obj)) return;
        root = null;
        size = 0;
        indexAll(remaining);
    }

    private void collect(IntervalNode node, List<T> into) {
        if (node == null) return;
        collect(node.left, into);
        into.add(node.data);
        collect(node.right, into);
    }

    @Override
    public List<T> findOverlapping(Span<V> querySpan) {
        List<T> results = new ArrayList<>();
        if (root != null) {
            findOverlapping(root, querySpan, results);
        }
        return results;
    }

    private void findOverlapping(IntervalNode node, Span<V> querySpan, List<T> results) {
        // The left side is searched only if some span there ends at or after the query start. The
        // right side is searched only if this node starts no later than the query end, because
        // right descendants start no earlier. Example: for query [10,20], a node starting at 25
        // has its right subtree skipped.
        if (node.span.overlaps(querySpan)) {
            results.add(node.data);
        }

        if (node.left != null && node.left.maxEnd.compareTo(querySpan.start()) >= 0) {
            findOverlapping(node.left, querySpan, results);
        }

        if (node.right != null && node.span.start().compareTo(querySpan.end()) <= 0 && node.right.maxEnd.compareTo(querySpan.start()) >= 0) {
            findOverlapping(node.right, querySpan, results);
        }
    }

    /**
     * Same walk for TimeSpan queries using TimeSpan's comparisons. It assumes V is LocalDateTime,
     * and the casts to LocalDateTime throw ClassCastException otherwise.
     */
    public List<T> findOverlapping(TimeSpan querySpan) {
        List<T> results = new ArrayList<>();
        if (root != null) {
            findOverlapping(root, querySpan, results);
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private void findOverlapping(IntervalNode node, TimeSpan querySpan, List<T> results) {
        if (querySpan.isOverlappedBy((Span<LocalDateTime>) (Span) node.span)) {
            results.add(node.data);
        }

        if (node.left != null && TimeSpan.compare((LocalDateTime) node.left.maxEnd, querySpan.start()) >= 0) {
            findOverlapping(node.left, querySpan, results);
        }

        if (node.right != null && TimeSpan.compare((LocalDateTime) node.span.start(), querySpan.end()) <= 0 && TimeSpan.compare((LocalDateTime) node.right.maxEnd, querySpan.start()) >= 0) {
            findOverlapping(node.right, querySpan, results);
        }
    }

    @Override
    public List<T> findContained(Span<V> querySpan) {
        List<T> results = new ArrayList<>();
        // root may be null here; the helper's null check handles an empty tree.
        findContained(root, querySpan, results);
        return results;
    }

    private void findContained(IntervalNode node, Span<V> querySpan, List<T> results) {
        if (node == null) return;

        if (querySpan.contains(node.span)) {
            results.add(node.data);
        }

        // The left subtree is always visited, since maxEnd says nothing about starts; only the
        // right side is pruned.
        if (node.left != null) {
            findContained(node.left, querySpan, results);
        }

        // Right descendants start at or after this node, so once it starts after the query end
        // none of them can lie inside.
        if (node.span.start().compareTo(querySpan.end()) <= 0) {
            findContained(node.right, querySpan, results);
        }
    }

    @Override
    public List<T> findContaining(Span<V> querySpan) {
        List<T> results = new ArrayList<>();
        if (root != null) {
            findContaining(root, querySpan, results);
        }
        return results;
    }

    private void findContaining(IntervalNode node, Span<V> querySpan, List<T> results) {
        if (node.span.contains(querySpan)) {
            results.add(node.data);
        }

        // A containing span must end at or after the query end, so the left side is skipped when
        // its maxEnd is smaller.
        if (node.left != null && node.left.maxEnd.compareTo(querySpan.end()) >= 0) {
            findContaining(node.left, querySpan, results);
        }

        // The right side is skipped once this node starts after the query start. Example: for
        // query [5,8], node [6,9] does not contain it, and its right subtree is skipped because 6
        // > 5.
        if (node.right != null && node.span.start().compareTo(querySpan.start()) <= 0 && node.right.maxEnd.compareTo(querySpan.end()) >= 0) {
            findContaining(node.right, querySpan, results);
        }
    }
}
