/*
 * Inverted index from each value an object yields to the objects that yield it. A function turns
 * each object into its values, and the object is listed under every one of them. A query by
 * ContainsValueSelector returns the list stored for the selector's value, and removal undoes the
 * listing value by value.
 */
package org.quarevik.relatable.index;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.selectors.ContainsValueSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.util.MapPerformanceMethods;

public class ContainsValueIndex<T, R> implements RelateIndex<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Must give the same values at removal as at indexing, or the object stays listed under values
	 * it no longer yields.
	 */
	private Function<T,Iterable<R>> filter;
	
	private final Map<R, List<T>> index;

	
	public ContainsValueIndex(Function<T, Iterable<R>> func) {
		
		filter = func;
		
		index = new HashMap<R, List<T>>();

	}

	public ContainsValueIndex() {
		// Without a function, each object is itself the collection of its values.
		filter = o -> (Iterable<R>) o;
		index = new HashMap<R, List<T>>();
	}

	@Override
	public void indexAll(Iterable<T> objects) {
		objects.forEach(o -> {
			Iterator<R> valueSet = filter.apply(o).iterator();
			while (valueSet.hasNext()) {
				R v = valueSet.next();
				
				MapPerformanceMethods.multiMapLLPut(index, v, o);	
				
			}
		});
		
		
	}
	
	@Override
	public void indexObj(T obj) {
		Iterator<R> valueSet = filter.apply(obj).iterator();
		while (valueSet.hasNext()) {
			R v = valueSet.next();
			
			MapPerformanceMethods.multiMapLLPut(index, v, obj);
			
		}
	}
	

	@Override
	public Collection<T> filterWith(Selector<T> select) {
		
		List<T> list = index.get(((ContainsValueSelector<T, R>) select).value());
		
		// The list returned is the index's own stored list, not a copy, and a value never indexed
		// gives an empty list.
		if(list == null) {
			
			return Collections.emptyList();
		}
		return list;
	}

	@Override
	public void deindexObj(T obj) {
		Iterator<R> valueSet = filter.apply(obj).iterator();
		while (valueSet.hasNext()) {
			R v = valueSet.next();
			
			List<T> list = index.get(v);
			if (list != null) {
				//TODO: if we store data about the 'linked' objects, we can remove a lot of this scanning
				// and iterating. Maybe check if 'best' does this automatically?
				list.remove(obj);
				// Empty lists are removed so that a value with no objects behaves like one never
				// indexed.
				if (list.isEmpty()) {
					index.remove(v);
				}
			}
		}
		
	}
	
	
}
