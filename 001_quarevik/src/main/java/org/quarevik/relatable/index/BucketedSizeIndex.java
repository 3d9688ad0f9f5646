package org.quarevik.relatable.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.DoublePredicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.selectors.BucketedSizeSelector;
import org.quarevik.relatable.selectors.Selector;

/**
 * A {@link SizeBucketGrid} partition with a {@link RelateIndex} (the "sub index", supplied by a factory so any
 * index works) built per cell. A size/velocity query runs the inner selector on the sub index of each cell
 * overlapping the physical x temporal rectangle, accepts those results wholesale for cells whose size-extent lies
 * wholly inside the rectangle, and checks each hit individually in the remaining (straggler) cells.
 * Built once per dataset (the grid is immutable).
 */
public final class BucketedSizeIndex<T> implements RelateIndex<T> {

  private static final long serialVersionUID = 1L;

  private final ToDoubleFunction<T> physFunc;
  private final ToDoubleFunction<T> tempFunc;
  private final int targetPerCell;
  private final Supplier<RelateIndex<T>> intervalFactory;
  /**
   * Grid and cells are transient, so after deserialization gather returns an empty result until
   * indexAll runs again.
   */
  private transient SizeBucketGrid<T> grid;   // null until indexAll
  private transient Object[] cellIndex;         // per leaf id: the sub RelateIndex<T>

  public BucketedSizeIndex(ToDoubleFunction<T> physFunc, ToDoubleFunction<T> tempFunc,
                           int targetPerCell, Supplier<RelateIndex<T>> intervalFactory) {
    this.physFunc = physFunc;
    this.tempFunc = tempFunc;
    this.targetPerCell = targetPerCell;
    this.intervalFactory = intervalFactory;
  }

  @Override
  public void indexAll(Iterable<T> objects) {
    // Each object is placed by its physical and temporal value pair; the grid splits them into
    // leaves of about targetPerCell objects.
    List<SizeBucketGrid.Entry<T>> entries = new ArrayList<>();
    for (T o : objects) {
      entries.add(new SizeBucketGrid.Entry<>(physFunc.applyAsDouble(o), tempFunc.applyAsDouble(o), o));
    }
    grid = SizeBucketGrid.build(entries, targetPerCell);
    // Slots are addressed by leaf id, so ids must fall in 0 to leafCount minus one.
    cellIndex = new Object[grid.leafCount()];
    grid.forEachLeaf((leafId, items) -> {
      // Every leaf gets a fresh sub index from the factory.
      RelateIndex<T> bucket = intervalFactory.get();
      bucket.indexAll(items);
      cellIndex[leafId] = bucket;
    });
  }

  /** Explicit entry point (also routed via {@link #filterWith} for a {@link BucketedSizeSelector}). */
  public Collection<T> query(double pLo, double pHi, double tLo, double tHi,
                             Selector<T> intervalQuery) {
    // Both bounds are inclusive: with pLo 2 and pHi 5, values 2 and 5 are kept.
    return gather(pLo, pHi, tLo, tHi, intervalQuery, v -> v >= pLo && v <= pHi, v -> v >= tLo && v <= tHi);
  }

  @Override
  public Collection<T> filterWith(Selector<T> select) {
    BucketedSizeSelector<T> q = (BucketedSizeSelector<T>) select;
    // Any selector other than BucketedSizeSelector fails the cast; inclusion rules come from the
    // selector itself.
    return gather(q.physLo(), q.physHi(), q.tempLo(), q.tempHi(), q.intervalQuery(), q::physIncludes, q::tempIncludes);
  }

  private Collection<T> gather(double pLo, double pHi, double tLo, double tHi, Selector<T> intervalQuery,
                               DoublePredicate physIn, DoublePredicate tempIn) {
    if (grid == null) {
      // No grid exists before indexAll, so nothing can match.
      return List.of();
    }
    List<T> out = new ArrayList<>();
    for (SizeBucketGrid<T>.Cell cell : grid.query(pLo, pHi, tLo, tHi)) {
      @SuppressWarnings("unchecked")
      RelateIndex<T> bucket = (RelateIndex<T>) cellIndex[cell.leafId];
      Collection<T> timeHits = bucket.filterWith(intervalQuery);   // residual (non-size) selectors, this cell only
      // A cell counts as contained when all four ends of its value extent pass, for example
      // physical extent 3 to 4 inside a query of 2 to 5.
      boolean contained = physIn.test(cell.pMin) && physIn.test(cell.pMax)
          && tempIn.test(cell.tMin) && tempIn.test(cell.tMax);
      if (contained) {
        out.addAll(timeHits);                                     // whole cell inside: trust the inner results wholesale
      } else {
        // The cell only overlaps the query, so each hit's own values are tested again.
        for (T h : timeHits) {                                     // straggler: per-object prune the physical x temporal cull
          if (physIn.test(physFunc.applyAsDouble(h)) && tempIn.test(tempFunc.applyAsDouble(h))) {
            out.add(h);
          }
        }
      }
    }
    return out;
  }

  @Override
  public void indexObj(T obj) {
    // The grid cannot take single inserts; rebuild with indexAll instead.
    throw new UnsupportedOperationException("BucketedSizeIndex is built once via indexAll; the dataset is read-only after load");
  }

  @Override
  public void deindexObj(T obj) {
    throw new UnsupportedOperationException("BucketedSizeIndex is read-only; unload a dataset by discarding the index");
  }

  /** Bucket stats for diagnosis (null before indexAll). */
  public SizeBucketGrid.Stats bucketStats() {
    return grid == null ? null : grid.stats();
  }
}
