package org.quarevik.relatable.index;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * PayloadOnlyLevel is basically a wrapper around a List to hold the objects
 * that are indexed under the name.
 *
 * @param <T> the type of objects in the index.
 */
public class PayloadOnlyLevel<T> implements TrieLevelWithPayloads<T> {
	private List<T> payload = new LinkedList<>();
	
	@Override
	public Collection<T> getPayload() {
		// Returns the live list, so changes made by the caller alter the stored payload.
		return payload;
	}

	@Override
	public TrieLevelWithPayloads<T> getOrAdd(Object key) {
		// This is a leaf level with no children, so getOrAdd always throws.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void add(T value) {
		payload.add(value);
	}

	@Override
	public void remove(T obj) {
		// Removes only the first element equal to obj.
		payload.remove(obj);
	}
	
}
