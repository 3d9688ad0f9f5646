package org.quarevik.relatable.index;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * A static kd-style tree over (physical size, temporal size) points, built
 * once from a batch of entries. Each node is split at the median of its wider
 * axis until a leaf holds at most targetPerCell entries or all of its points
 * coincide on both axes.
 */
public final class SizeBucketGrid<E> {

    /** A slice: its physical and temporal size plus the value it points to. */
    public record Entry<E>(double physicalSize, double temporalSize, E value) {}

    /**
     * A leaf cell: contiguous run of slices in one grid cell, plus the cell's
     * bounds in both axes.
     */
    public final class Cell {
        /**
         * Half-open range [lo, hi) into the grid's parallel arrays.
         */
        private final int lo;
        private final int hi;
        public final int leafId;
        public final double pMin;
        public final double pMax;
        public final double tMin;
        public final double tMax;
        /**
         * True when the cell's bounds lie wholly inside the query box, so no per-point check is
         * needed.
         */
        public final boolean contained;

        private Cell(int leafId, int lo, int hi,
                     double pMin, double pMax, double tMin, double tMax, boolean contained) {
            this.leafId = leafId;
            this.lo = lo;
            this.hi = hi;
            this.pMin = pMin;
            this.pMax = pMax;
            this.tMin = tMin;
            this.tMax = tMax;
            this.contained = contained;
        }

        public int size() { return hi - lo; }

        /**
         * Returns a fresh copy; changing it does not affect the grid.
         */
        public List<E> items() { return slice(lo, hi); }
    }

    /** Summary of the built grid. */
    public record Stats(int pointCount, int leafCount, int minLeaf, int maxLeaf, double avgLeaf) {}

    @FunctionalInterface
    public interface LeafConsumer<E> {
        /** @param leafId id of the leaf cell */
        void accept(int leafId, List<E> items);
    }

    /** Tree node; lo, hi and leafId are only set on leaves (left == null). */
    private static final class Node {
        /**
         * Tight bounds over the node's own points, not split planes. Sibling bounds can overlap
         * where keys equal the median.
         */
        double pMin, pMax, tMin, tMax;
        Node left, right;
        int lo, hi;
        int leafId;
        boolean isLeaf() { return left == null; }
    }

    /**
     * phys, temp and vals are parallel: index i in each belongs to the same entry. select reorders
     * all three together.
     */
    private final double[] phys;
    private final double[] temp;
    private final Object[] vals;
    private final Node root;
    private final int targetPerCell;
    private final int leafCount;
    private final Stats stats;
    /**
     * Leaf ids are handed out during build, left child first, so they run 0..leafCount-1 in array
     * order.
     */
    private int nextLeafId = 0;

    // ---------------------------------------------------------------- build

    /** Grid with at most targetPerCell slices per cell (soft: cells already at
     *  zero spread on both axes cannot be subdivided further). */
    public static <E> SizeBucketGrid<E> build(List<Entry<E>> entries, int targetPerCell) {
        if (targetPerCell < 1) {
            throw new IllegalArgumentException("targetPerCell must be >= 1, was " + targetPerCell);
        }
        int n = entries.size();
        // Fresh arrays, so reordering during build never touches the caller's list.
        double[] phys = new double[n];
        double[] temp = new double[n];
        Object[] vals = new Object[n];
        for (int i = 0; i < n; i++) {
            Entry<E> e = entries.get(i);
            phys[i] = e.physicalSize();
            temp[i] = e.temporalSize();
            vals[i] = e.value();
        }
        return new SizeBucketGrid<>(phys, temp, vals, targetPerCell);
    }

    private SizeBucketGrid(double[] phys, double[] temp, Object[] vals, int targetPerCell) {
        this.phys = phys;
        this.temp = temp;
        this.vals = vals;
        this.targetPerCell = targetPerCell;
        // Empty input gives no root; fillBounds reads index lo and needs at least one point.
        this.root = phys.length == 0 ? null : build(0, phys.length);
        // Read only after the recursive build has assigned every leaf id.
        this.leafCount = nextLeafId;
        this.stats = computeStats();
    }

    private Node build(int lo, int hi) {
        Node node = new Node();
        fillBounds(node, lo, hi);
        int count = hi - lo;
        double pSpread = node.pMax - node.pMin;
        double tSpread = node.tMax - node.tMin;
        // Since targetPerCell >= 1, a split only happens with count >= 2, so both halves are
        // non-empty. Example: lo=0, hi=5 gives mid=2, with halves of 2 and 3.
        if (count > targetPerCell && (pSpread != 0 || tSpread != 0)) {
            // Split the wider axis; on a tie, physical size wins.
            int axis = pSpread >= tSpread ? 0 : 1;
            if (axis == 0 && pSpread == 0) axis = 1;        // can't split a zero-width axis
            else if (axis == 1 && tSpread == 0) axis = 0;
            int mid = lo + count / 2;
            // Afterwards [lo, mid) holds keys <= key(mid) and [mid, hi) keys >= it. Equal keys may
            // land on both sides.
            select(lo, hi, mid, axis);
            node.left = build(lo, mid);
            node.right = build(mid, hi);
        } else {
            node.lo = lo;
            node.hi = hi;
            node.leafId = nextLeafId++;
        }
        return node;
    }

    private void fillBounds(Node node, int lo, int hi) {
        // Requires hi > lo. Starting from the first point lets min and max use else-if, since one
        // point can't be both.
        double pMin = phys[lo], pMax = phys[lo], tMin = temp[lo], tMax = temp[lo];
        for (int i = lo + 1; i < hi; i++) {
            double p = phys[i], t = temp[i];
            if (p < pMin) pMin = p; else if (p > pMax) pMax = p;
            if (t < tMin) tMin = t; else if (t > tMax) tMax = t;
        }
        node.pMin = pMin; node.pMax = pMax; node.tMin = tMin; node.tMax = tMax;
    }

    // ---------------------------------------------------------------- query

    /**
     * Visit every leaf cell whose bounds overlap the closed box. A cell whose
     * bounds lie fully inside the box is reported with contained = true;
     * boundary cells only partially overlap (contained = false), so their
     * items need an exact check.
     */
    public void query(double pLo, double pHi, double tLo, double tHi,
                      BiConsumer<Cell, Boolean> visitor) {
        if (root != null) {
            queryNode(root, pLo, pHi, tLo, tHi, visitor);
        }
    }

    /** List form of the visitor query. */
    public List<Cell> query(double pLo, double pHi, double tLo, double tHi) {
        List<Cell> out = new ArrayList<>();
        // The flag is ignored here because each Cell carries its own contained field.
        query(pLo, pHi, tLo, tHi, (cell, contained) -> out.add(cell));
        return out;
    }

    private void queryNode(Node node, double pLo, double pHi, double tLo, double tHi,
                           BiConsumer<Cell, Boolean> visitor) {
        // Prune subtrees whose bounds miss the box. Comparisons are closed, so a point on the box
        // edge still counts.
        if (node.pMin > pHi || node.pMax < pLo || node.tMin > tHi || node.tMax < tLo) return;
        if (node.isLeaf()) {
            boolean contained = node.pMin >= pLo && node.pMax <= pHi
                    && node.tMin >= tLo && node.tMax <= tHi;
            // A new Cell is built on every visit; only leafId identifies a leaf across queries.
            visitor.accept(new Cell(node.leafId, node.lo, node.hi,
                    node.pMin, node.pMax, node.tMin, node.tMax, contained), contained);
            return;
        }
        queryNode(node.left, pLo, pHi, tLo, tHi, visitor);
        queryNode(node.right, pLo, pHi, tLo, tHi, visitor);
    }

    /**
     * Exact variant: slices whose points lie within the closed box. Cells
     * wholly inside the box contribute all their items without per-point
     * tests; boundary cells are filtered point by point.
     */
    public List<E> select(double pLo, double pHi, double tLo, double tHi) {
        List<E> out = new ArrayList<>();
        query(pLo, pHi, tLo, tHi, (cell, contained) -> {
            if (contained) {
                for (int i = cell.lo; i < cell.hi; i++) {
                    // The unchecked cast holds because vals is filled only from Entry values of
                    // type E.
                    out.add((E) vals[i]);
                }
            } else {
                for (int i = cell.lo; i < cell.hi; i++) {
                    double p = phys[i], t = temp[i];
                    if (p >= pLo && p <= pHi && t >= tLo && t <= tHi) {
                        out.add((E) vals[i]);
                    }
                }
            }
        });
        return out;
    }

    // ---------------------------------------------------------------- batch

    /** Leaf count fixed at build. */
    public int leafCount() { return leafCount; }

    /** Visit every leaf's id and items, once each. */
    public void forEachLeaf(LeafConsumer<E> consumer) {
        if (root != null) forEachLeaf(root, consumer);
    }

    private void forEachLeaf(Node node, LeafConsumer<E> consumer) {
        if (node.isLeaf()) {
            consumer.accept(node.leafId, slice(node.lo, node.hi));
            return;
        }
        forEachLeaf(node.left, consumer);
        forEachLeaf(node.right, consumer);
    }

    @SuppressWarnings("unchecked")
    private List<E> slice(int lo, int hi) {
        List<E> out = new ArrayList<>(hi - lo);
        for (int i = lo; i < hi; i++) {
            out.add((E) vals[i]);
        }
        return out;
    }

    // ---------------------------------------------------------------- stats

    public Stats stats() { return stats; }

    private Stats computeStats() {
        if (root == null) return new Stats(0, 0, 0, 0, 0);
        // Holds min size, max size and leaf count. The sentinels are replaced at the first leaf.
        int[] acc = {Integer.MAX_VALUE, Integer.MIN_VALUE, 0}; // min, max, leaves
        collectLeafStats(root, acc);
        int leaves = acc[2];
        // leaves is at least 1 whenever root exists. Example: 10 points in 4 leaves gives avgLeaf
        // 2.5.
        return new Stats(phys.length, leaves, acc[0], acc[1], (double) phys.length / leaves);
    }

    private void collectLeafStats(Node node, int[] acc) {
        if (node.isLeaf()) {
            int size = node.hi - node.lo;
            if (size < acc[0]) acc[0] = size;
            if (size > acc[1]) acc[1] = size;
            acc[2]++;
            return;
        }
        collectLeafStats(node.left, acc);
        collectLeafStats(node.right, acc);
    }

    // ---------------------------------------------------------------- selection

    private double key(int i, int axis) {
        return axis == 0 ? phys[i] : temp[i];
    }

    private void swap(int i, int j) {
        double tp = phys[i]; phys[i] = phys[j]; phys[j] = tp;
        double tt = temp[i]; temp[i] = temp[j]; temp[j] = tt;
        Object tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
    }

    /** Quickselect on the given axis: afterwards positions < k hold keys <= key(k), etc. */
    private void select(int lo, int hi, int k, int axis) {
        // Hoare-style partitioning on the inclusive range [l, r], narrowed until position k is
        // settled.
        int l = lo, r = hi - 1;
        while (l < r) {
            // The pivot is the value of an element inside [l, r], so both inner scans stop at or
            // before it without leaving the range.
            double pivot = key(medianOfThree(l, r, axis), axis);
            int i = l, j = r;
            while (i <= j) {
                while (key(i, axis) < pivot) i++;
                while (key(j, axis) > pivot) j--;
                // Equal keys are swapped too, so i and j still move when many keys are equal.
                if (i <= j) { swap(i, j); i++; j--; }
            }
            // Between j and i all keys equal the pivot, so k is already in its final place there.
            if (k <= j) r = j;
            else if (k < i) return;
            else l = i;
        }
    }

    /** Position of the median of {l, mid, r} by key on the given axis. */
    private int medianOfThree(int l, int r, int axis) {
        // Midpoint written this way so it cannot overflow.
        int m = l + (r - l) / 2;
        double a = key(l, axis), b = key(m, axis), c = key(r, axis);
        if (a <= b) {
            if (b <= c) return m;
            return a <= c ? r : l;
        }
        if (a <= c) return l;
        return b <= c ? r : m;
    }
}
