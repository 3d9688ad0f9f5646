/*
 * Declares a store that takes objects of mixed types and lets callers select, mutate, stream per
 * class and remove them through selectors.
 */
package org.quarevik.autograph;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Stream;

import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;

public interface AutoGraph
{
	void addAll(Collection<?> orphans);
	boolean add(Object orphan);
	
	<T> Collection<T> select(SingleSelector<T>... select);

	<T> void selectAndMutate(Function<T, T> mutate, SingleSelector<T>... select);
	
	public <T> Stream<T> streamFor(Class<T> objectType);
	
	public boolean remove(Object rel);

	public <T> boolean removeSelected(Selector<T>... select);
}
