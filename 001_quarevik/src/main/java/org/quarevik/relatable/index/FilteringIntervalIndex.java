package org.quarevik.relatable.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.quarevik.relatable.selectors.ComboRangeSelector;
import org.quarevik.relatable.selectors.IntervalRangeSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;
import org.quarevik.relatable.util.Span;

/**
 * An IntervalIndex that supports additional filtering criteria for interval queries.
 * This extends the basic interval query capabilities to include both spatial (interval)
 * and predicate-based filtering.
 *
 * @param <T> The type of objects being indexed
 * @param <V> The type of values within the span boundaries that must be comparable
 */
public class FilteringIntervalIndex<T, V extends Comparable<? super V>> extends RedBlackIntervalIndex<T, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Filters owned by the index itself. Only the plain IntervalRangeSelector branch of filterWith
	 * reads them; ComboRangeSelector queries and the find*WithFilter methods use their own lists.
	 */
	private final List<SingleSelector<T>> additionalFilters;

	/**
	 * Creates a new FilteringIntervalIndex with the given span extractor and additional filters.
	 *
	 * @param spanExtractor A function that extracts the span from an object
	 * @param additionalFilters Additional predicate-based filters to apply
	 */
	public FilteringIntervalIndex(Function<T, Span<V>> spanExtractor, List<SingleSelector<T>> additionalFilters) {
		super(spanExtractor);
		// The list is copied, so the caller's list and this index's filters stay independent. A
		// null list throws NullPointerException.
		this.additionalFilters = new ArrayList<>(additionalFilters);
	}

	/**
	 * Creates a new FilteringIntervalIndex with the given span extractor.
	 *
	 * @param spanExtractor A function that extracts the span from an object
	 */
	public FilteringIntervalIndex(Function<T, Span<V>> spanExtractor) {
		this(spanExtractor, new ArrayList<>());
	}

	@Override
	public Collection<T> filterWith(Selector<T> select) {
		// A ComboRangeSelector brings its own filters, and only those are applied; this index's
		// filter list is not consulted for that query.
		if (select instanceof ComboRangeSelector) {
			ComboRangeSelector<T, ?, V> comboSelect = (ComboRangeSelector<T, ?, V>) select;
			IntervalRangeSelector<T, V> intervalSelect = comboSelect.getIntervalSelector();
			List<SingleSelector<T>> tempFilters = new ArrayList<>(comboSelect.getAdditionalFilters());

			return intervalSelect.range().gatherMatchesWithFilter(this, intervalSelect.querySpan(), tempFilters);
		} else if (select instanceof IntervalRangeSelector) {
			IntervalRangeSelector<T, V> intervalSelect = (IntervalRangeSelector<T, V>) select;

			// If we have additional filters, use them
			if (!additionalFilters.isEmpty()) {
				return intervalSelect.range().gatherMatchesWithFilter(this, intervalSelect.querySpan(), additionalFilters);
			} else {
				return intervalSelect.range().gatherMatches(this, intervalSelect.querySpan());
			}
		} else {
			// Any other Selector type is rejected here rather than answered by a scan.
			throw new IllegalArgumentException("FilteringIntervalIndex can only filter with IntervalRangeSelector or ComboRangeSelector");
		}
	}

	/**
	 * Finds all objects whose spans overlap with the query span AND satisfy the given filters.
	 *
	 * @param querySpan The span to search for overlaps
	 * @param filters Additional predicate-based filters to apply
	 * @return A list of objects that overlap with the query span and pass all filters
	 */
	public List<T> findOverlappingWithFilter(Span<V> querySpan, List<SingleSelector<T>> filters) {
		List<T> results = new ArrayList<>();
		findOverlappingWithFilter(getRoot(), querySpan, filters, results);
		return results;
	}

	/**
	 * Helper method for finding overlapping intervals with filters.
	 */
	private void findOverlappingWithFilter(IntervalNode node, Span<V> querySpan,
										   List<SingleSelector<T>> filters, List<T> results) {
		if (node == null) {
			return;
		}

		// Check if this node's subtree can contain overlapping intervals
		if (node.maxEnd.compareTo(querySpan.start()) < 0) {
			return; // No need to search this subtree
		}

		// Check if the current node's span overlaps the query span AND passes all filters
		if (node.span.overlaps(querySpan) && passesAllFilters(node.data, filters)) {
			results.add(node.data);
		}

		// Recursively search left subtree
		if (node.left != null && node.left.maxEnd.compareTo(querySpan.start()) >= 0) {
			findOverlappingWithFilter(node.left, querySpan, filters, results);
		}

		// Recursively search right subtree
		if (node.right != null && node.span.start().compareTo(querySpan.end()) <= 0) {
			findOverlappingWithFilter(node.right, querySpan, filters, results);
		}
	}

	/**
	 * Finds all objects whose spans are completely contained within the query span AND satisfy filters.
	 *
	 * @param querySpan The span to search for containment
	 * @param filters Additional predicate-based filters to apply
	 * @return A list of objects whose spans are contained within the query span and pass all filters
	 */
	public List<T> findContainedWithFilter(Span<V> querySpan, List<SingleSelector<T>> filters) {
		List<T> results = new ArrayList<>();
		findContainedWithFilter(getRoot(), querySpan, filters, results);
		return results;
	}

	/**
	 * Helper method for finding contained intervals with filters.
	 */
	private void findContainedWithFilter(IntervalNode node, Span<V> querySpan,
										 List<SingleSelector<T>> filters, List<T> results) {
		if (node == null) {
			return;
		}

		// Check if the current node's span is contained within the query span AND passes all filters
		if (querySpan.contains(node.span) && passesAllFilters(node.data, filters)) {
			results.add(node.data);
		}

		// Recursively search left subtree
		findContainedWithFilter(node.left, querySpan, filters, results);

		// Recursively search right subtree
		if (node.span.start().compareTo(querySpan.end()) <= 0) {
			findContainedWithFilter(node.right, querySpan, filters, results);
		}
	}

	/**
	 * Finds all objects whose spans completely contain the query span AND satisfy filters.
	 *
	 * @param querySpan The span that should be contained
	 * @param filters Additional predicate-based filters to apply
	 * @return A list of objects whose spans contain the query span and pass all filters
	 */
	public List<T> findContainingWithFilter(Span<V> querySpan, List<SingleSelector<T>> filters) {
		List<T> results = new ArrayList<>();
		findContainingWithFilter(getRoot(), querySpan, filters, results);
		return results;
	}

	/**
	 * Helper method for finding containing intervals with filters.
	 */
	private void findContainingWithFilter(IntervalNode node, Span<V> querySpan,
										  List<SingleSelector<T>> filters, List<T> results) {
		if (node == null) {
			return;
		}

		// Check if this node's subtree can contain intervals that contain the query span
		if (node.maxEnd.compareTo(querySpan.end()) < 0) {
			return; // No need to search this subtree
		}

		// Check if the current node's span contains the query span AND passes all filters
		if (node.span.contains(querySpan) && passesAllFilters(node.data, filters)) {
			results.add(node.data);
		}

		// Recursively search left subtree
		if (node.left != null) {
			findContainingWithFilter(node.left, querySpan, filters, results);
		}

		// Recursively search right subtree
		if (node.right != null && node.span.start().compareTo(querySpan.start()) <= 0) {
			findContainingWithFilter(node.right, querySpan, filters, results);
		}
	}

	/**
	 * Checks if an object passes all the additional filters.
	 *
	 * @param obj The object to check
	 * @param filters The list of filters to apply
	 * @return true if the object passes all filters, false otherwise
	 */
	private boolean passesAllFilters(T obj, List<SingleSelector<T>> filters) {
		// Filters run in list order and stop at the first failure. An empty list accepts every
		// object.
		for (SingleSelector<T> filter : filters) {
			if (!filter.matches(obj)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds an additional filter to be applied to all future queries.
	 *
	 * @param filter The filter to add
	 */
	public void addFilter(SingleSelector<T> filter) {
		// Duplicates are kept, so a filter added twice runs twice.
		additionalFilters.add(filter);
	}

	/**
	 * Removes a filter from the additional filters list.
	 *
	 * @param filter The filter to remove
	 */
	public void removeFilter(SingleSelector<T> filter) {
		// Removes only the first equal entry, compared by equals. Does nothing if the filter is
		// absent.
		additionalFilters.remove(filter);
	}

	/**
	 * Clears all additional filters.
	 */
	public void clearFilters() {
		additionalFilters.clear();
	}

	/**
	 * Gets the current list of additional filters.
	 *
	 * @return A copy of the filters list
	 */
	public List<SingleSelector<T>> getAdditionalFilters() {
		// Edits to the returned copy do not reach this index.
		return new ArrayList<>(additionalFilters);
	}
}
