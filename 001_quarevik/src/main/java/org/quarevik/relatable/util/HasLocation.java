package org.quarevik.relatable.util;

/**
 * Supplies point coordinates; GeoSpan reads both to build boxes.
 */
public interface HasLocation {

	/**
	 * The latitude, in degrees, north of the equator (negative for south).
	 */
	double latitude();

	/**
	 * The longitude, in degrees, east of the prime meridian (negative for
	 * west).
	 */
	double longitude();
}
