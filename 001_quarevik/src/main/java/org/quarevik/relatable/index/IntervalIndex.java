package org.quarevik.relatable.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.quarevik.relatable.selectors.IntervalRangeSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.util.Span;

/**
 * A {@link RelateIndex} implementation for efficiently indexing and querying objects
 * with interval-based spans. This index uses an interval tree structure that
 * stores objects with their spans and allows for efficient interval-based queries.
 *
 * <p>The index supports three fundamental spatial querying operations:
 * <ul>
 * <li><strong>Overlap query:</strong> Finds all objects whose spans overlap with a query span (intersection)</li>
 * <li><strong>Containment query:</strong> Finds all objects whose spans are completely contained within a query span (subset)</li>
 * <li><strong>Containment query:</strong> Finds all objects whose spans completely contain a query span (superset)</li>
 * </ul>
 *
 * @param <T> The type of objects being indexed
 * @param <V> The type of values within the span boundaries that must be comparable
 */
public class IntervalIndex<T, V extends Comparable<? super V>> implements IntervalRelateIndex<T, V>, Serializable {

	private static final long serialVersionUID = 1L;

	private final Function<T, Span<V>> spanExtractor;
	private IntervalNode root;
	private int size = 0;
	// Set by remove() when a matching object was taken out of the tree
	private transient boolean removed;

	/**
	 * Tree node. maxEnd must equal the largest end of this span and of every span below it,
	 * because all queries prune on it.
	 */
	private class IntervalNode implements Serializable {
		private static final long serialVersionUID = 1L;

		T data;
		Span<V> span;
		V maxEnd; // Maximum end value in this subtree
		final int priority = ThreadLocalRandom.current().nextInt();

		IntervalNode left, right;

		IntervalNode(T data, Span<V> span) {
			this.data = data;
			this.span = span;
			this.maxEnd = span.end();
		}
	}

	/**
	 * Creates a new interval index with the given span extractor function.
	 * @param spanExtractor A function that extracts the span from a given object
	 */
	public IntervalIndex(Function<T, Span<V>> spanExtractor) {
		this.spanExtractor = spanExtractor;
	}

	/**
	 * Indexes all objects in an iterable.
	 * @param objects The objects to index
	 */	
	@Override
	public void indexAll(Iterable<T> objects) {
		objects.forEach(this::indexObj);
	}

	/**
	 * Indexes an object based on its span.
	 * 
	 * Does not index objects with null spans.
	 * 
	 * @param obj The object to index
	 */
	@Override
	public void indexObj(T obj) {
		Span<V> span = spanExtractor.apply(obj);
		// An object whose span, or either bound of it, is null is neither stored nor counted.
		// deindexObj skips it the same way.
		if (span != null && span.start() != null && span.end() != null) {
			this.root = insert(this.root, obj, span);
			size++;
		}
	}

	private IntervalNode insert(IntervalNode node, T data, Span<V> span) {
		if (node == null) {
			return new IntervalNode(data, span);
		}

		// Sort by start time, then by end time
		int startComp = span.start().compareTo(node.span.start());
		// Nodes are ordered by start, then by end. Equal spans go right, so several objects can
		// share one span. A child with a higher random priority is rotated above its node, so the
		// tree stays about log(size) deep in any insertion order.
		if (startComp < 0 || (startComp == 0 && span.end().compareTo(node.span.end()) < 0)) {
			node.left = insert(node.left, data, span);
			if (node.left.priority > node.priority) node = rotateRight(node);
		} else {
			node.right = insert(node.right, data, span);
			if (node.right.priority > node.priority) node = rotateLeft(node);
		}

		// Update maxEnd for this subtree
		updateMaxEnd(node);
		return node;
	}

	/**
	 * Lifts the left child above node and returns it; the caller updates its maxEnd.
	 */
	private IntervalNode rotateRight(IntervalNode node) {
		IntervalNode top = node.left;
		node.left = top.right;
		top.right = node;
		updateMaxEnd(node);
		return top;
	}

	private IntervalNode rotateLeft(IntervalNode node) {
		IntervalNode top = node.right;
		node.right = top.left;
		top.left = node;
		updateMaxEnd(node);
		return top;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Currently supports only IntervalRangeSelector interval-based selectors that use the
	 * overlap, contain, or contained-by logic of this index.
	 *
	 * @param select The {@link Selector} to use for filtering. Must be an instance of IntervalRangeSelector.
	 * @return A {@link Collection} of objects that match the selector's criteria.
	 * @throws IllegalArgumentException if the provided selector is not an IntervalRangeSelector.
	 */
	@Override
	public Collection<T> filterWith(Selector<T> select) {
		if (select instanceof IntervalRangeSelector) {
			IntervalRangeSelector<T, V> intervalSelect = (IntervalRangeSelector<T, V>) select;
			return intervalSelect.range().gatherMatches(this, intervalSelect.querySpan());
		} else {
			throw new IllegalArgumentException("IntervalIndex can only filter with IntervalRangeSelector");
		}
	}

	/**
	 * Removes an object from the index if present.
	 * 
	 * This method removes the object from the index based on its span.
	 * If the object is found and removed, the index size decreases.
	 * 
	 * @param obj The object to remove from the index
	 */
	@Override
	public void deindexObj(T obj) {
		Span<V> span = spanExtractor.apply(obj);
		if (span != null && span.start() != null && span.end() != null) {
			// Reset before each call, because remove returns the new subtree root and reports a
			// match only through this field.
			removed = false;
			this.root = remove(this.root, obj, span);
			// A missing object leaves size unchanged. At most one equal object is removed per
			// call.
			if (removed) {
				// only remove if value was found to remove
				this.size--;
			}
		}
	}

	private IntervalNode remove(IntervalNode node, T data, Span<V> span) {
		if (node == null) return null;

		// Sort by start time, then by end time
		int startComp = span.start().compareTo(node.span.start());
		if (startComp < 0 || (startComp == 0 && span.end().compareTo(node.span.end()) < 0)) {
			node.left = remove(node.left, data, span);
		} else if (startComp > 0 || span.end().compareTo(node.span.end()) > 0) {
			node.right = remove(node.right, data, span);
		} else {
			// Only an object equal to the argument is removed. A different object with the same
			// span sends the search into both children.
			if (node.data.equals(data)) {
				removed = true;
				if (node.left == null) {
					return node.right;
				}
				if (node.right == null) {
					return node.left;
				}
				// Two children: copy in the leftmost node of the right subtree, which keeps the
				// ordering intact, then delete that node from the right subtree.
				IntervalNode successor = findMin(node.right);
				node.data = successor.data;
				node.span = successor.span;
				node.right = remove(node.right, successor.data, successor.span);
			} else {
				node.left = remove(node.left, data, span);
				node.right = remove(node.right, data, span);
			}
		}
		
		// Recomputed on the way back up, so every ancestor on the changed path gets a current
		// maxEnd.
		if (node != null) {
			updateMaxEnd(node);
		}
		return node;
	}

	private IntervalNode findMin(IntervalNode node) {
		while (node.left != null) {
			node = node.left;
		}
		return node;
	}

	/**
	 * The children's maxEnd must already be current. Span [2,5] with children at 9 and 7 gives 9.
	 */
	private void updateMaxEnd(IntervalNode node) {
		node.maxEnd = node.span.end();
		if (node.left != null && node.left.maxEnd.compareTo(node.maxEnd) > 0) {
			node.maxEnd = node.left.maxEnd;
		}
		if (node.right != null && node.right.maxEnd.compareTo(node.maxEnd) > 0) {
			node.maxEnd = node.right.maxEnd;
		}
	}

	/**
	 * Finds all objects whose spans overlap with the given query span.
	 * Two spans overlap if they have any common points.
	 * 
	 * @param querySpan The span to check for overlaps
	 * @return A list of objects whose spans overlap with the query span
	 */
	@Override
	public List<T> findOverlapping(Span<V> querySpan) {
		List<T> results = new ArrayList<>();
		findOverlapping(this.root, querySpan, results);
		return results;
	}

	private void findOverlapping(IntervalNode node, Span<V> querySpan, List<T> results) {
		if (node == null) {
			return;
		}

		// Check if this node's subtree can contain overlapping intervals
		if (node.maxEnd.compareTo(querySpan.start()) < 0) {
			return; // No need to search this subtree
		}

		// Check if the current node's span overlaps the query span
		if (node.span.overlaps(querySpan)) {
			results.add(node.data);
		}

		// Recursively search left subtree
		if (node.left != null && node.left.maxEnd.compareTo(querySpan.start()) >= 0) {
			findOverlapping(node.left, querySpan, results);
		}

		// Recursively search right subtree
		if (node.right != null && node.span.start().compareTo(querySpan.end()) <= 0) {
			findOverlapping(node.right, querySpan, results);
		}
	}

	/**
	 * Finds all objects whose spans are completely contained within the given query span.
	 * 
	 * @param querySpan The span to check for containment
	 * @return A list of objects whose spans are contained within the query span
	 */
	@Override
	public List<T> findContained(Span<V> querySpan) {
		List<T> results = new ArrayList<>();
		findContained(this.root, querySpan, results);
		return results;
	}

	private void findContained(IntervalNode node, Span<V> querySpan, List<T> results) {
		if (node == null) {
			return;
		}

		// Check if the current node's span is contained within the query span
		if (querySpan.contains(node.span)) {
			results.add(node.data);
		}

		// Recursively search left subtree
		findContained(node.left, querySpan, results);

		// Recursively search right subtree
		if (node.span.start().compareTo(querySpan.end()) <= 0) {
			findContained(node.right, querySpan, results);
		}
	}

	/**
	 * Finds all objects whose spans completely contain the given query span.
	 * 
	 * @param querySpan The span that should be contained
	 * @return A list of objects whose spans contain the query span
	 */
	@Override
	public List<T> findContaining(Span<V> querySpan) {
		List<T> results = new ArrayList<>();
		findContaining(this.root, querySpan, results);
		return results;
	}

	private void findContaining(IntervalNode node, Span<V> querySpan, List<T> results) {
		if (node == null) {
			return;
		}

		// Check if this node's subtree can contain intervals that contain the query span
		if (node.maxEnd.compareTo(querySpan.end()) < 0) {
			return; // No need to search this subtree
		}

		// Check if the current node's span contains the query span
		if (node.span.contains(querySpan)) {
			results.add(node.data);
		}

		// Recursively search left subtree
		if (node.left != null) {
			findContaining(node.left, querySpan, results);
		}

		// Recursively search right subtree
		if (node.right != null && node.span.start().compareTo(querySpan.start()) <= 0) {
			findContaining(node.right, querySpan, results);
		}
	}

	/**
	 * Returns the total number of objects in the index.
	 * @return The size of the index
	 */
	public int size() {
		return size;
	}

	/**
	 * Checks if the index is empty.
	 * @return True if the index contains no objects, false otherwise
	 */
	public boolean isEmpty() {
		return size == 0;
	}
}
