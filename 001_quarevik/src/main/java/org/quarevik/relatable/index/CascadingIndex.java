/*
 * Adapts a cascade index to the RelateIndex contract by holding the selector list and handing a
 * fresh iterator over it to every store, remove and query call, so each call starts from the first
 * selector.
 */
package org.quarevik.relatable.index;

import java.util.Collection;
import java.util.LinkedList;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.selectors.Selector;

public class CascadingIndex<T> implements RelateIndex<T> {

	private static final long serialVersionUID = 1L;
	private LinkedList<Selector<T>> selectors;
	private CascadeIndex<T> index;

	public CascadingIndex() {
		selectors = new LinkedList<>();
		
	}
	
	/**
	 * Needs at least one selector, because init creates the cascade index from the first one and
	 * an empty list makes get(0) throw.
	 */
	public CascadingIndex(Iterable<Selector<T>> sels) {
		selectors = new LinkedList<>();
		sels.forEach(s -> selectors.add(s));
		init();
	}

	private void init() {
		sortSelectors();
		//TODO: nearest neighbors needs to be first here?
		//for gist indexes, sort smallest vols first.
		index = selectors.get(0).createCascadeIndex();
	}

	private void sortSelectors() {

		
	}

	@Override
	public void indexAll(Iterable<T> objects) {
		objects.forEach(this::indexObj);
		
	}

	@Override
	public void indexObj(T obj) {
		index.indexObj(obj, selectors.iterator());
	}

	@Override
	public Collection<T> filterWith(Selector<T> select) {
		
		return index.cascadeWith(selectors.iterator()).gatherResults();
	}

	@Override
	public void deindexObj(T obj) {
		index.deindexObj(obj, selectors.iterator());
	}

}
