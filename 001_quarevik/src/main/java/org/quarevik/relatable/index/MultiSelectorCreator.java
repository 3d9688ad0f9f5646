/*
 * Builds one compound Selector out of several SingleSelectors by looking at their concrete kinds.
 * Every path first tries tryBucketedSize, which wins whenever two bucketable scalar ranges are
 * present. Otherwise, three selectors go through a nested pattern switch that picks
 * ComboAndSelector, ComboRangeSelector, ComboGeoSelector or TripleValueSelector for each
 * combination. Four or more go to combineAroundStructuralPrimary, which makes the first interval
 * range, or else the first geo selector, the primary. The list entry point routes by size: one
 * selector comes back unchanged and two go to DuoSelectorCreator.
 */
package org.quarevik.relatable.index;

import java.util.ArrayList;
import java.util.List;

import org.quarevik.relatable.selectors.BucketedSizeSelector;
import org.quarevik.relatable.selectors.ComboAndSelector;
import org.quarevik.relatable.selectors.ComboGeoSelector;
import org.quarevik.relatable.selectors.ComboRangeSelector;
import org.quarevik.relatable.selectors.ContainsTextSelector;
import org.quarevik.relatable.selectors.ContainsValueSelector;
import org.quarevik.relatable.selectors.DuoValueSelector;
import org.quarevik.relatable.selectors.GeoIntervalSelector;
import org.quarevik.relatable.selectors.IntervalRangeSelector;
import org.quarevik.relatable.selectors.ScalarRangeSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;
import org.quarevik.relatable.selectors.SingleValueSelector;
import org.quarevik.relatable.selectors.TripleValueSelector;

/**
 * Holds no fields, so one instance can be reused across calls; every method works only on its
 * arguments.
 */
public class MultiSelectorCreator {
	// Combines exactly three singles into one selector, by their kinds.
	public <T> Selector<T> makeFrom(SingleSelector<T> sel1, SingleSelector<T> sel2, SingleSelector<T> sel3) {
		
		// This runs before the kind switch, so two bucketable scalar ranges among the three always
		// yield a BucketedSizeSelector, whatever their positions. List.of also throws
		// NullPointerException on a null argument, so a null never reaches the switch.
		Selector<T> bucketed = tryBucketedSize(List.of(sel1, sel2, sel3));
		if (bucketed != null) return bucketed;

		// Dispatch goes on sel1, then sel2, then sel3, so order matters. A single value followed
		// by a text selector throws at sel2, while the same pair with the text selector third is
		// combined.
		return switch (sel1) {
			case SingleValueSelector<T, ?> val1 -> switch (sel2) {
				case SingleValueSelector<T, ?> val2 -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new TripleValueSelector<>(val1, val2, val3);
					// Two plain values are first paired into a DuoValueSelector, and that pair is
					// ANDed with the third selector. The same pairing is used below whenever
					// exactly two of the three are single values, for example in first and third
					// place.
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(new DuoValueSelector(val1, val2), multi3);
					case ScalarRangeSelector<T, ?> range3 -> new ComboAndSelector(new DuoValueSelector(val1, val2), range3);
					case IntervalRangeSelector<T, ?> range3 -> new ComboAndSelector(new DuoValueSelector(val1, val2), range3);
					case GeoIntervalSelector<T> geo -> new ComboAndSelector(new DuoValueSelector(val1, val2), geo);
					case ContainsTextSelector<T> textSelector -> new ComboAndSelector(new DuoValueSelector(val1, val2),textSelector);
				
				};
				case ContainsValueSelector<T, ?> multi2 -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new ComboAndSelector(new DuoValueSelector(val1, val3), multi2);
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(val1, multi2, multi3);
					case ScalarRangeSelector<T, ?> range3 -> new ComboAndSelector(val1, multi2, range3);
					case IntervalRangeSelector<T, ?> range3 -> new ComboAndSelector(val1, multi2, range3);
					case GeoIntervalSelector<T> geo -> new ComboAndSelector(val1, multi2, geo);
					case ContainsTextSelector<T> textSelector -> new ComboAndSelector(val1, textSelector, multi2);
				};
				case ScalarRangeSelector<T, ?> range2 -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new ComboAndSelector(new DuoValueSelector(val1, val3), range2);
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(val1, multi3, range2);
					// Reached only when at most one of the two scalar ranges is bucketable, since
					// two bucketable ones were already turned into a BucketedSizeSelector at the
					// top.
					case ScalarRangeSelector<T, ?> range3 -> throw new UnsupportedOperationException();
					// An interval range among the three goes in as the ComboRangeSelector's first
					// argument, here range3 ahead of range2 and val1.
					case IntervalRangeSelector<T, ?> range3 -> new ComboRangeSelector(range3, range2, val1);
					// A geo selector likewise goes first into ComboGeoSelector, with the remaining
					// two following it.
					case GeoIntervalSelector<T> geo -> new ComboGeoSelector(geo, range2, val1);
					case ContainsTextSelector<T> textSelector -> new ComboAndSelector(val1, textSelector, range2);
				};
				case IntervalRangeSelector<T, ?> range2 -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new ComboAndSelector(new DuoValueSelector(val1, val3), range2);
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(val1, multi3, range2);
					case ScalarRangeSelector<T, ?> range3 -> new ComboRangeSelector(range2, val1, range3);
					case IntervalRangeSelector<T, ?> range3 -> new ComboRangeSelector(range2, val1, range3);
					case GeoIntervalSelector<T> geo -> new ComboGeoSelector(geo, range2, val1);
					case ContainsTextSelector<T> textSelector -> new ComboAndSelector(val1, textSelector, range2);
				};
				case GeoIntervalSelector<T> geo -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new ComboAndSelector(new DuoValueSelector(val1, val3), geo);
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(val1, multi3, geo);
					case ScalarRangeSelector<T, ?> range3 -> new ComboGeoSelector(geo, val1, range3);
					case IntervalRangeSelector<T, ?> range3 -> new ComboGeoSelector(geo, val1, range3);
					case GeoIntervalSelector<T> geo2 -> new ComboGeoSelector(geo2, geo, val1);
					case ContainsTextSelector<T> textSelector -> new ComboAndSelector(val1, textSelector, geo);
				};
				case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
			};
			
			// Any three that start with a ContainsValueSelector are rejected, whatever sel2 and
			// sel3 are.
			case ContainsValueSelector<T, ?> multi1 -> throw new UnsupportedOperationException();
			
			case ScalarRangeSelector<T, ?> range1 -> switch (sel2) {
				case SingleValueSelector<T, ?> val2 -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new ComboAndSelector(new DuoValueSelector(val2, val3), range1);
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(range1, val2, multi3);
					case ScalarRangeSelector<T, ?> range3 -> new ComboAndSelector(range1, range3, val2);
					case IntervalRangeSelector<T, ?> range3 -> new ComboRangeSelector(range3, val2, range1);
					case GeoIntervalSelector<T> geo -> new ComboGeoSelector(geo, val2, range1);
					case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
				};
				// With a scalar range first and no single value second, sel3 is passed on without
				// inspection, as whatever SingleSelector it is.
				case ContainsValueSelector<T, ?> multi2 -> new ComboAndSelector(range1, multi2, sel3);
				case ScalarRangeSelector<T, ?> range2 -> new ComboAndSelector(range1, range2, sel3);
				case IntervalRangeSelector<T, ?> range2 -> new ComboRangeSelector(range2, range1, sel3);
				case GeoIntervalSelector<T> geo -> new ComboGeoSelector(geo, range1, sel3);
				case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
			};		
			case IntervalRangeSelector<T, ?> range1 -> switch (sel2) {
				case SingleValueSelector<T, ?> val2 -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new ComboAndSelector(new DuoValueSelector(val2, val3), range1);
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(multi3, val2, range1);
					case ScalarRangeSelector<T, ?> range3 -> new ComboRangeSelector(range1, val2, range3);
					case IntervalRangeSelector<T, ?> range3 -> new ComboRangeSelector(range1, val2, range3);
					case GeoIntervalSelector<T> geo -> new ComboGeoSelector(geo, val2, range1);
					case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
				};
				case ContainsValueSelector<T, ?> multi2 -> new ComboAndSelector(sel3, multi2, range1);
				case ScalarRangeSelector<T, ?> range2 -> new ComboRangeSelector(range1, range2, sel3);
				case IntervalRangeSelector<T, ?> range2 -> new ComboRangeSelector(range1, range2, sel3);
				case GeoIntervalSelector<T> geo -> new ComboGeoSelector(geo, range1, sel3);
				case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
			};
			case GeoIntervalSelector<T> geo -> switch (sel2) {
				case SingleValueSelector<T, ?> val2 -> switch (sel3) {
					case SingleValueSelector<T, ?> val3 -> new ComboAndSelector(new DuoValueSelector(val2, val3), geo);
					case ContainsValueSelector<T, ?> multi3 -> new ComboAndSelector(multi3, val2, geo);
					case ScalarRangeSelector<T, ?> range3 -> new ComboGeoSelector(geo, val2, range3);
					// When geo leads and a single value is second, pairing geo with an interval
					// range or a second geo gives a ComboAndSelector, not a ComboRangeSelector or
					// ComboGeoSelector.
					case IntervalRangeSelector<T, ?> range3 -> new ComboAndSelector(geo, val2, range3);
					case GeoIntervalSelector<T> geo2 -> new ComboAndSelector(geo, val2, geo2);
					case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
				};
				case ContainsValueSelector<T, ?> multi2 -> new ComboAndSelector(sel3, multi2, geo);
				case ScalarRangeSelector<T, ?> range2 -> new ComboGeoSelector(geo, range2, sel3);
				case IntervalRangeSelector<T, ?> range2 -> new ComboAndSelector(geo, range2, sel3);
				case GeoIntervalSelector<T> geo2 -> new ComboAndSelector(geo, geo2, sel3);
				case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
			};
			case ContainsTextSelector<T> textSelector -> throw new UnsupportedOperationException();
		};
	}
	/**
	 * A null or empty list throws IllegalArgumentException. Otherwise the size chooses the
	 * builder, and a single selector is returned as it is.
	 */
	public <T> Selector<T> makeFrom(List<SingleSelector<T>> selectors) {
		if(selectors == null || selectors.isEmpty()) {
			throw new IllegalArgumentException("makeFrom requires at least one selector");
		}
		switch(selectors.size()) {
			case 1:
				return selectors.get(0);
			case 2:
				return new DuoSelectorCreator().makeFrom(selectors.get(0), selectors.get(1));
			case 3:
				// A list of three goes through the three-argument overload, which runs the
				// bucketed check itself.
				return makeFrom(selectors.get(0), selectors.get(1), selectors.get(2));
			default:
				// Only lists of four or more selectors reach this path.
				return combineAroundStructuralPrimary(selectors);
		}
	}

	private <T> Selector<T> combineAroundStructuralPrimary(List<SingleSelector<T>> selectors) {
		// Bucketing has priority over any interval or geo primary.
		Selector<T> bucketed = tryBucketedSize(selectors);
		if (bucketed != null) return bucketed;

		// The first IntervalRangeSelector takes all the others as filters
		// (ComboRangeSelector); otherwise the first GeoIntervalSelector does
		// (ComboGeoSelector); otherwise everything goes into a ComboAndSelector.
		for (SingleSelector<T> s : selectors) {
			if (s instanceof IntervalRangeSelector<T, ?> interval) {
				return makeRange(interval, othersAsArray(selectors, interval));
			}
		}
		// Runs only when no interval range is present, so a geo selector becomes primary only
		// then.
		for (SingleSelector<T> s : selectors) {
			if (s instanceof GeoIntervalSelector<T> geo) {
				return new ComboGeoSelector<>(geo, othersAsArray(selectors, geo));
			}
		}
		// A null exclude keeps every element (unless the list itself holds a null), so all
		// selectors become equal peers in one AND.
		return new ComboAndSelector<>((SingleSelector<T>[]) othersAsArray(selectors, null));
	}

	/**
	 * Takes the first two bucketable scalar ranges in list order as phys and temp; a third
	 * bucketable one is left among the residuals. Returns null, which tells callers to fall
	 * through, when fewer than two are found.
	 */
	private <T> Selector<T> tryBucketedSize(List<SingleSelector<T>> selectors) {
		ScalarRangeSelector<T, ?> phys = null;
		ScalarRangeSelector<T, ?> temp = null;
		for (SingleSelector<T> s : selectors) {
			if (s instanceof ScalarRangeSelector<T, ?> sr && sr.bucketable()) {
				if (phys == null) phys = sr;
				else if (temp == null) temp = sr;
			}
		}
		if (phys == null || temp == null) return null;
		// Only the first interval range is taken; a later one stays a residual, and interval stays
		// null when there is none.
		IntervalRangeSelector<T, ?> interval = null;
		for (SingleSelector<T> s : selectors) {
			if (s instanceof IntervalRangeSelector<T, ?> ir) {
				interval = ir;
				break;
			}
		}
		List<SingleSelector<T>> residuals = new ArrayList<>();
		for (SingleSelector<T> s : selectors) {
			if (s == phys || s == temp || s == interval) continue;
			residuals.add(s);
		}
		return new BucketedSizeSelector<>(phys, temp, interval, residuals);
	}

	/**
	 * Gives the interval's value type a named type parameter V, so a wildcard-typed interval from
	 * the caller can be passed to ComboRangeSelector's constructor.
	 */
	private static <T, V extends Comparable<? super V>> Selector<T> makeRange(
			IntervalRangeSelector<T, V> primary, SingleSelector<T>[] filters) {
		return new ComboRangeSelector<>(primary, filters);
	}

	/**
	 * Copies the selectors in order and skips only the first element identical to exclude; a
	 * second reference to the same object is kept. The raw SingleSelector[0] array is why the
	 * unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	private <T> SingleSelector<T>[] othersAsArray(List<SingleSelector<T>> selectors,
			SingleSelector<T> exclude) {
		List<SingleSelector<T>> others = new ArrayList<>(selectors.size());
		boolean removedPrimary = false;
		for (SingleSelector<T> s : selectors) {
			if (!removedPrimary && s == exclude) {
				removedPrimary = true;
				continue;
			}
			others.add(s);
		}
		return others.toArray(new SingleSelector[0]);
	}
}
