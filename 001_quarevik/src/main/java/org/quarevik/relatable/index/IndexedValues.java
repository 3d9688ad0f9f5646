package org.quarevik.relatable.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ValueMap implementation that performs indexing of the values it contains
 * for more efficient retrieval. Each key can map to multiple values.
 * @param <T> the type of values stored in the map
 * @param <R> the type of keys used to index values
 */
class IndexedValues<T, R> implements ValueMap<T, R>, Serializable {

	private final static long serialVersionUID = 1;

	public IndexedValues() {}

	/** Index mapping keys to lists of values */
	private final Map<R, List<T>> index = new HashMap<>();

	@Override
	public List<T> get(R value) {
		// Returns null, not an empty list, for a key never indexed. Otherwise it returns the live
		// list held by the index.
		return index.get(value);
	}

	@Override
	public void index(R key, T o) {
		index.computeIfAbsent(key, k -> new ArrayList<>()).add(o);
	}

	@Override
	public void deindex(R key) {
		// Drops every value stored under the key at once.
		index.remove(key);
	}

}
