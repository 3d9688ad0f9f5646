package org.quarevik.relatable.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.index.BucketedSizeIndex;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.keys.SelectionKey1;

/**
 * Selector over a physical and a temporal scalar leg, an optional interval leg
 * and residual filters. It is indexed by a {@link BucketedSizeIndex}, which
 * buckets objects into grid cells by the two leg values and keeps a fresh
 * per-cell index for each cell. {@link #matches} tests every leg and residual.
 * The leg ranges must be {@link BoundedScalarRange}s so their endpoints can be read.
 */
public final class BucketedSizeSelector<T> implements Selector<T> {

    private static final long serialVersionUID = 1L;

    /** Default target number of objects per grid cell. */
    private static final int DEFAULT_TARGET_PER_CELL = 256;

    private final ScalarRangeSelector<T, ?> physSel;
    private final ScalarRangeSelector<T, ?> tempSel;
    private final IntervalRangeSelector<T, ?> intervalSel;
    private final List<SingleSelector<T>> residuals;
    private final int targetPerCell;

    public BucketedSizeSelector(ScalarRangeSelector<T, ?> physSel, ScalarRangeSelector<T, ?> tempSel,
                                IntervalRangeSelector<T, ?> intervalSel, List<SingleSelector<T>> residuals,
                                int targetPerCell) {
        this.physSel = physSel;
        this.tempSel = tempSel;
        this.intervalSel = intervalSel;
        // A null residual list is treated as empty. The list is copied, so later changes to the
        // caller's list do not affect this selector.
        this.residuals = residuals == null ? List.of() : List.copyOf(residuals);
        this.targetPerCell = targetPerCell;
    }

    /** Convenience with the default per-cell target. */
    public BucketedSizeSelector(ScalarRangeSelector<T, ?> physSel, ScalarRangeSelector<T, ?> tempSel,
                                IntervalRangeSelector<T, ?> intervalSel, List<SingleSelector<T>> residuals) {
        this(physSel, tempSel, intervalSel, residuals, DEFAULT_TARGET_PER_CELL);
    }

    /** Target objects per grid cell. */
    public int targetPerCell() { return targetPerCell; }

    /** The interval leg, or {@code null} when there is none. */
    public Selector<T> intervalQuery() { return intervalSel; }

    /** Physical leg value of one entity, used for cell bucketing. */
    public ToDoubleFunction<T> physValue() {
        // The leg function's result is cast to Number on each call. A null or non-numeric value
        // throws here rather than when the selector is built.
        return o -> asDouble(physSel.func().apply(o));
    }

    /** Temporal leg value of one entity, used for cell bucketing. */
    public ToDoubleFunction<T> tempValue() {
        return o -> asDouble(tempSel.func().apply(o));
    }

    // ---- leg endpoints; unbounded sides are reported as infinities ----

    public double physLo() { return lowerOf(physSel); }
    public double physHi() { return upperOf(physSel); }
    public double tempLo() { return lowerOf(tempSel); }
    public double tempHi() { return upperOf(tempSel); }

    /** Whether the physical leg admits the value (honouring endpoint inclusivity). */
    public boolean physIncludes(double v) { return includes(physSel, v); }

    /** Whether the temporal leg admits the value (honouring endpoint inclusivity). */
    public boolean tempIncludes(double v) { return includes(tempSel, v); }

    @Override
    public boolean matches(T o) {
        // Legs are tested before residuals, and testing stops at the first failure. With no
        // interval leg and no residuals, only the two scalar legs decide.
        if (!physSel.matches(o) || !tempSel.matches(o)) return false;
        if (intervalSel != null && !intervalSel.matches(o)) return false;
        for (SingleSelector<T> r : residuals) {
            if (!r.matches(o)) return false;
        }
        return true;
    }

    @Override
    public RelateIndex<T> createIndex() {
        // Per-cell index: the interval leg's own index when there is one,
        // otherwise a pass-through bucket that returns everything in the cell.
        Supplier<RelateIndex<T>> factory = intervalSel != null
                ? () -> intervalSel.createIndex()
                : PassThroughBucket::new;
        // Cells are keyed only by the two leg values, and the factory runs once per cell, so cells
        // never share an index instance.
        return new BucketedSizeIndex<>(physValue(), tempValue(), targetPerCell, factory);
    }

    @Override
    public SelectionKey filterKey() {
        // Residuals are not part of the key. Legs named "size" and "age" with no interval leg give
        // "bucketed[size,age]".
        StringBuilder sb = new StringBuilder("bucketed[")
                .append(physSel.filterKey().name()).append(',')
                .append(tempSel.filterKey().name());
        if (intervalSel != null) sb.append(',').append(intervalSel.filterKey().name());
        return new SelectionKey1(sb.append(']').toString());
    }

    /**
     * Counts legs only: 2, or 3 with an interval leg. Residuals never add to the order.
     */
    @Override
    public int order() { return 2 + (intervalSel != null ? 1 : 0); }

    @Override
    public boolean containsSelector(SingleSelector<T> selector) {
        // Compares by identity and never reports residuals. With no interval leg, a null argument
        // returns true.
        return selector == physSel || selector == tempSel || selector == intervalSel;
    }

    private static double asDouble(Object value) {
        // Long values above 2^53 lose precision. For example, 2^53 + 1 becomes 2^53.
        return ((Number) value).doubleValue();
    }

    /** The leg's lower endpoint, or -∞ when unbounded below. */
    private double lowerOf(ScalarRangeSelector<T, ?> sel) {
        Object b = bounded(sel).lowerBound();
        return b == null ? Double.NEGATIVE_INFINITY : asDouble(b);
    }

    /** The leg's upper endpoint, or +∞ when unbounded above. */
    private double upperOf(ScalarRangeSelector<T, ?> sel) {
        Object b = bounded(sel).upperBound();
        return b == null ? Double.POSITIVE_INFINITY : asDouble(b);
    }

    /** Tests a value against a leg's bounds, honouring endpoint inclusivity. */
    private boolean includes(ScalarRangeSelector<T, ?> sel, double v) {
        BoundedScalarRange<?> r = bounded(sel);
        Object lb = r.lowerBound();
        Object ub = r.upperBound();
        if (lb != null) {
            double lo = asDouble(lb);
            // An inclusive bound rejects only values below it, and an exclusive one also rejects
            // the bound itself. With lo = 5 exclusive, 5 is rejected and 5.1 is admitted. NaN
            // passes this check because both comparisons are false.
            if (r.lowerInclusive() ? v < lo : v <= lo) return false;
        }
        if (ub != null) {
            double hi = asDouble(ub);
            // The upper check comes last, so its result is the answer. NaN fails here whenever an
            // upper bound exists.
            return r.upperInclusive() ? v <= hi : v < hi;
        }
        // No bound on this side, so every value is admitted, including NaN when the leg is
        // unbounded on both sides.
        return true;
    }

    /** A bucketable leg's range is bounded; fail loud with the offending range if not. */
    private BoundedScalarRange<?> bounded(ScalarRangeSelector<T, ?> sel) {
        // Any other range type cannot supply endpoints, so bucketing and the endpoint accessors
        // fail on it.
        if (sel.range() instanceof BoundedScalarRange<?> b) return b;
        throw new IllegalStateException("bucketable scalar range must be a BoundedScalarRange: " + sel.range());
    }

    /**
     * Per-cell index used when there is no interval leg: it keeps every stored
     * object and returns all of them for any selector.
     */
    static final class PassThroughBucket<T> implements RelateIndex<T> {

        /**
         * Objects are kept in insertion order, and indexing the same object twice stores it twice.
         */
        private final List<T> items = new ArrayList<>();

        @Override
        public void indexAll(Iterable<T> objs) { objs.forEach(items::add); }

        @Override
        public void indexObj(T o) { items.add(o); }

        @Override
        public Collection<T> filterWith(Selector<T> s) { return items; }

        @Override
        public void deindexObj(T o) { items.remove(o); }
    }
}
