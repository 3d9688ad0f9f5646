/*
 * Chooses a combined selector for a pair of single selectors by switching on the concrete kind of
 * each. Most pairs become a ComboAndSelector, while a geo or interval selector paired with a
 * scalar range gets a dedicated combo. Two value selectors become a DuoValueSelector, and two
 * bucketable scalar ranges become a BucketedSizeSelector. Argument order matters, because some
 * pairs are accepted one way and refused the other.
 */
package org.quarevik.relatable.index;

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

public class DuoSelectorCreator {
        public <T>
        Selector<T> makeFrom(SingleSelector<T> one, SingleSelector<T> two) {
            // With no default branch, this switch and each inner one compile only if their cases
            // cover every permitted subtype of SingleSelector, so a new selector kind needs a case
            // in each.
            return switch (one) {
                case ContainsTextSelector<T> a -> switch (two) {
                    case ContainsTextSelector<T> b -> new ComboAndSelector<>(a, b);
                    // A value selector is put first in the combo, whichever argument it came from,
                    // as the other branches also do.
                    case SingleValueSelector<T,?> b -> new ComboAndSelector<>(b, a);
                    case ContainsValueSelector<T,?> b -> new ComboAndSelector<>(b, a);
                    case ScalarRangeSelector<T,?> b -> new ComboAndSelector<>(a, b);
                    case IntervalRangeSelector<T, ?> b -> new ComboAndSelector<>(a, b);
                    case GeoIntervalSelector<T> b -> new ComboAndSelector<>(a, b);
                };
                case GeoIntervalSelector<T> a -> switch (two) {
                    // Text paired after a geo, interval, scalar or single value selector is
                    // refused, though the reverse order is combined.
                    case ContainsTextSelector<T> b -> throw new UnsupportedOperationException();
                    case SingleValueSelector<T, ?> b -> new ComboAndSelector<>(b, a);
                    case ContainsValueSelector<T, ?> b -> new ComboAndSelector<>(b, a);
                    // Geo with a scalar range becomes a ComboGeoSelector with the geo part first,
                    // in either argument order; interval with scalar likewise becomes a
                    // ComboRangeSelector with the interval first.
                    case ScalarRangeSelector<T, ?> b -> new ComboGeoSelector<>(a, b);
                    case IntervalRangeSelector<T, ?> b -> new ComboAndSelector<>(a, b);
                    case GeoIntervalSelector<T> b -> new ComboAndSelector<>(a, b);
                };
                case IntervalRangeSelector<T, ?> a -> switch (two) {
                    case ContainsTextSelector<T> b -> throw new UnsupportedOperationException();
                    case SingleValueSelector<T, ?> b -> new ComboAndSelector<>(b, a);
                    case ContainsValueSelector<T, ?> b -> new ComboAndSelector<>(b, a);
                    case ScalarRangeSelector<T, ?> b -> new ComboRangeSelector<>(a, b);
                    case IntervalRangeSelector<T, ?> b -> new ComboAndSelector<>(a, b);
                    case GeoIntervalSelector<T> b -> new ComboAndSelector<>(a, b);
                };
                case ScalarRangeSelector<T, ?> a -> switch (two) {
                    case SingleValueSelector<T, ?> b -> new ComboAndSelector<>(b, a);
                    case ContainsValueSelector<T, ?> b -> new ComboAndSelector<>(b, a);
                    case ContainsTextSelector<T> b -> throw new UnsupportedOperationException();
                    // When both ranges are bucketable the result is a BucketedSizeSelector built
                    // from the two with a null third argument and an empty list; otherwise it is a
                    // plain AND.
                    case ScalarRangeSelector<T, ?> b -> a.bucketable() && b.bucketable()
                            ? new BucketedSizeSelector<>(a, b, null, List.of())
                            : new ComboAndSelector<>(a, b);
                    case IntervalRangeSelector<T, ?> b -> new ComboRangeSelector<>(b, a);
                    case GeoIntervalSelector<T> b -> new ComboGeoSelector<>(b, a);
                };
                // A contains-value selector in first place is combined with any second selector,
                // text included.
                case ContainsValueSelector<T,?> a -> new ComboAndSelector<>(a, two);
                case SingleValueSelector<T,?> a -> switch (two) {
                    case SingleValueSelector<T,?> b -> new DuoValueSelector<>(a, b);
                    case ContainsTextSelector<T> b -> throw new UnsupportedOperationException();
                    case ContainsValueSelector<T,?> b -> new ComboAndSelector<>(a, b);
                    case ScalarRangeSelector<T,?> b -> new ComboAndSelector<>(a, b);
                    case IntervalRangeSelector<T, ?> b -> new ComboAndSelector<>(a, b);
                    case GeoIntervalSelector<T> b -> new ComboAndSelector<>(a, b);
                };
            };

       }


}
