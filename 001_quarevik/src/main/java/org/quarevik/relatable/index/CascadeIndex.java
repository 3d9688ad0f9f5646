/*
 * Contract for an index whose store, remove and query steps each consume an iterator of selectors.
 */
package org.quarevik.relatable.index;

import java.util.Collection;
import java.util.Iterator;

import org.quarevik.relatable.selectors.Selector;

public interface CascadeIndex<T> {

	void indexObj(T obj, Iterator<Selector<T>> selectors);

	CascadeIndex<T> cascadeWith(Iterator<Selector<T>> selectors);
    
	void deindexObj(T obj, Iterator<Selector<T>> selectors);

    Collection<T> gatherResults();
}
