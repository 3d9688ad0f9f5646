package org.quarevik.relatable.util;

import java.util.List;

/**
 * A geographic span: a south/north latitude range paired with an eastward arc
 * across the meridians.
 *
 * <p>
 * When {@code westLongitude <= eastLongitude} the box is an ordinary
 * rectangle; when {@code westLongitude > eastLongitude} the arc wraps through
 * the antimeridian. For example, {@code new GeoSpan(-10, 60, 170, -170)} sweeps
 * 20 degrees eastward from longitude 170 across the dateline to longitude -170,
 * whereas {@code new GeoSpan(-10, 60, -170, 170)} sweeps 340 degrees. Construct
 * boxes with the constructor, with
 * {@link #ofBounds(double, double, double, double)} or with
 * {@link #bounding(List)}.
 */
public record GeoSpan(double southLatitude, double northLatitude, double westLongitude, double eastLongitude) {

	/**
	 * Zero-height, zero-width box holding exactly one point.
	 */
	public static GeoSpan at(double latitude, double longitude) {
		return new GeoSpan(latitude, latitude, longitude, longitude);
	}

	private static double westOf(double longitudeOne, double longitudeTwo) {
		return eastwardWidth(longitudeOne, longitudeTwo) <= 180 ? longitudeOne : longitudeTwo;
	}

	private static double eastOf(double longitudeOne, double longitudeTwo) {
		return eastwardWidth(longitudeOne, longitudeTwo) <= 180 ? longitudeTwo : longitudeOne;
	}

	/**
	 * Result lies in [0, 360) for longitudes in [-180, 180]. From 170 to -170: -340 + 360 = 20.
	 */
	private static double eastwardWidth(double fromLongitude, double toLongitude) {
		double delta = toLongitude - fromLongitude;
		return delta < 0 ? delta + 360 : delta;
	}

	/**
	 * Goes through bounding, so argument order does not matter and the narrower arc is chosen.
	 */
	public static GeoSpan spanning(double latitudeOne, double longitudeOne, double latitudeTwo, double longitudeTwo) {
		return bounding(List.of(point(latitudeOne, longitudeOne), point(latitudeTwo, longitudeTwo)));
	}

	/**
	 * Creates a box directly from its west, south, east and north edges (the
	 * {@code {minLon, minLat, maxLon, maxLat}} layout), with no normalisation.
	 */
	public static GeoSpan ofBounds(double minLon, double minLat, double maxLon, double maxLat) {
		return new GeoSpan(minLat, maxLat, minLon, maxLon);
	}

	/**
	 * Creates the smallest box containing every point in {@code points}, wrapping
	 * through the dateline when that gives a narrower longitude arc.
	 *
	 * @throws IllegalArgumentException if {@code points} is empty
	 */
	public static GeoSpan bounding(List<? extends HasLocation> points) {
		if (points.isEmpty()) {
			throw new IllegalArgumentException("Cannot build a GeoBox from zero points");
		}

		// Infinite seeds let the first point set both edges; the list is known non-empty here.
		double south = Double.POSITIVE_INFINITY;
		double north = Double.NEGATIVE_INFINITY;
		for (HasLocation point : points) {
			south = Math.min(south, point.latitude());
			north = Math.max(north, point.latitude());
		}

		// The smallest eastward arc containing every longitude is the circle on them
		// with its largest gap opened: start just past the gap's east side and finish
		// at its west side.
		double[] longitudes = points.stream()
				.mapToDouble(HasLocation::longitude)
				.sorted()
				.toArray();
		// The wrapping gap, last to first, wins ties, so evenly spread longitudes give a box that
		// does not cross the dateline. For [-170, 170] the wrap gap is 20 and the inner gap 340,
		// so the box runs from 170 east to -170.
		int west = indexEastOfLargestGap(longitudes);
		// East edge is the entry just west of the gap, wrapping to the end. A single point gives
		// west == east, a zero-width arc.
		int east = (west + longitudes.length - 1) % longitudes.length;

		return new GeoSpan(south, north, longitudes[west], longitudes[east]);
	}

	/**
	 * Finds the index just east of the largest gap between consecutive sorted
	 * longitudes, where index 0 stands for the gap wrapping from the last entry
	 * around to the first.
	 */
	private static int indexEastOfLargestGap(double[] sortedLongitudes) {
		int count = sortedLongitudes.length;
		// Precondition: at least one entry. The wrap-around gap starts the search, e.g. [-170,
		// 170] gives -170 + 360 - 170 = 20. Duplicate longitudes give gaps of zero.
		double largestGap = sortedLongitudes[0] + 360 - sortedLongitudes[count - 1];
		int eastOfGap = 0;
		for (int i = 1; i < count; i++) {
			double gap = sortedLongitudes[i] - sortedLongitudes[i - 1];
			if (gap > largestGap) {
				largestGap = gap;
				eastOfGap = i;
			}
		}
		return eastOfGap;
	}

	public static HasLocation point(double latitude, double longitude) {
		return new HasLocation() {
			@Override
			public double latitude() {
				return latitude;
			}

			@Override
			public double longitude() {
				return longitude;
			}
		};
	}

	/**
	 * Check if two boxes overlap in both latitude and longitude.
	 *
	 * @param other the box to test against
	 * @return true if any point is contained within both boxes
	 */
	public boolean overlaps(GeoSpan other) {
		return latitudesOverlap(other) && longitudesOverlap(other);
	}

	/**
	 * {@code true} if the south/north ranges of the two boxes intersect.
	 */
	public boolean latitudesOverlap(GeoSpan other) {
		// Inclusive, so boxes sharing only an edge latitude overlap.
		return southLatitude <= other.northLatitude && other.southLatitude <= northLatitude;
	}

	/**
	 * {@code true} if the eastward arcs of the two boxes intersect. Touching arcs
	 * count as overlapping.
	 */
	public boolean longitudesOverlap(GeoSpan other) {
		// Two eastward arcs intersect exactly when one of them covers the other's west edge. This
		// also handles arcs that cross the dateline.
		return coversLongitude(other.westLongitude) || other.coversLongitude(westLongitude);
	}

	/**
	 * {@code true} if {@code longitude} lies on this box's eastward arc.
	 */
	public boolean coversLongitude(double longitude) {
		// Inclusive at both ends. For the box from 170 to -170, longitude 180 lies 10 east of the
		// west edge, within the width of 20.
		return eastwardWidth(westLongitude, longitude) <= eastwardWidth(westLongitude, eastLongitude);
	}

	/**
	 * The eastward arc of this box, in degrees - zero for a vertical line, up to
	 * but excluding 360 for an arc wrapping almost all the way around.
	 */
	public double longitudeWidth() {
		return eastwardWidth(westLongitude, eastLongitude);
	}

	/**
	 * {@code true} if the eastward arc passes through the antimeridian.
	 */
	public boolean crossesAntimeridian() {
		// A box with equal west and east edges never counts as crossing.
		return westLongitude > eastLongitude;
	}
}
