package org.quarevik.relatable.index;

import java.util.List;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.util.Span;

/**
 * A specialized {@link RelateIndex} interface for efficiently indexing and querying objects
 * with interval-based spans. This interface provides three fundamental spatial querying operations:
 *
 * <ul>
 * <li><strong>Overlap query:</strong> Finds all objects whose spans overlap with a query span (intersection)</li>
 * <li><strong>Containment query:</strong> Finds all objects whose spans are completely contained within a query span (contained)</li>
 * <li><strong>Containment query:</strong> Finds all objects whose spans completely contain a query span (containing)</li>
 * </ul>
 *
 * @param <T> The type of objects being indexed
 * @param <V> The type of values within the span boundaries that must be comparable
 */
public interface IntervalRelateIndex<T, V extends Comparable<? super V>> extends RelateIndex<T> {

	/**
	 * Finds all objects whose spans overlap with the given query span.
	 * Two spans overlap if they have any common points.
	 *
	 * @param querySpan The span to check for overlaps
	 * @return A list of objects whose spans overlap with the query span
	 */
	List<T> findOverlapping(Span<V> querySpan);

	/**
	 * Finds all objects whose spans are completely contained within the given query span.
	 *
	 * @param querySpan The span to check for containment
	 * @return A list of objects whose spans are contained within the query span
	 */
	List<T> findContained(Span<V> querySpan);

	/**
	 * Finds all objects whose spans completely contain the given query span.
	 *
	 * @param querySpan The span that should be contained
	 * @return A list of objects whose spans contain the query span
	 */
	List<T> findContaining(Span<V> querySpan);
}
