/*
 * Holds objects of one type in an insertion-ordered linked list and answers selector queries.
 * Below INDEX_THRESHOLD objects it scans directly; otherwise it uses RelateIndex instances built
 * on demand per selector filter key. Every add and remove passes through index or deindex so
 * cached indexes stay in step with the list. Mutation is a remove followed by an add, and bulk
 * removal restarts after a ConcurrentModificationException.
 */
package org.quarevik.autograph;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quarevik.core.concurrent.Async;
import org.quarevik.core.concurrent.ThreadsAsynced;
import org.quarevik.relatable.IndexResultSet;
import org.quarevik.relatable.IndexResults;
import org.quarevik.relatable.KeyAndIndex;
import org.quarevik.relatable.ReadOnlyRelatable;
import org.quarevik.relatable.RelatableRoList;
import org.quarevik.relatable.RelateIndex;
import org.quarevik.relatable.TableLinks;
import org.quarevik.relatable.keys.HasID;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;

public class AutographList<T> implements Autographable<T>
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Size below which selection scans the list instead of using indexes: with 19 objects a select
	 * filters directly, with 20 it consults or builds an index.
	 */
	public static final int		INDEX_THRESHOLD		= 20;

	private final List<T>			objects;

	/**
	 * Cached indexes keyed by selector filter key, filled lazily by select and kept current by
	 * index and deindex; not final so verifyFromSerializedForm can recreate it.
	 */
	private Map<SelectionKey, RelateIndex<T>>	indexes;

	private final RelatableAutoGraph	containingDb;
	
	private final Async			myThreads			= new ThreadsAsynced();

	public AutographList(RelatableAutoGraph db, Class<T> type)
	{
		objects = new LinkedList<>();
		indexes = new HashMap<>();
		containingDb = db;
	}

	// table links are not wired in yet
	private TableLinks createTableLinks(Class<T> type)
	{
		TableLinks links = new TableLinks();
		for (Method m : type.getMethods())
		{
			if (m.getParameterCount() == 0)
			{
				Class<?> returnType = m.getReturnType();
				if (returnType != null && HasID.class.isAssignableFrom(returnType))
					links.addLink(m, (Class<? extends HasID>) returnType);

			}
		}

		return links;
	}

	public AutographList()
	{
		objects = new LinkedList<>();
		indexes = new HashMap<>();
		containingDb = null;
	}

	@Override
	public AutographTable<T> copy()
	{
		throw new UnsupportedOperationException("Copying Table Relatables not supported");
	}

	@Override
	public boolean removeSelected(Selector<T>... select)
	{
		boolean done=false;
		// Loops until one full pass finishes without a ConcurrentModificationException; each
		// failed pass waits via virtDelay and starts again from the head, keeping removals already
		// made.
		while (!done)
		{
			try
			{
				Iterator<T> it = objects.iterator();
				while (it.hasNext())
				{
					T o = it.next();
					boolean matches = true;
					// All selectors must match; with an empty array matches stays true, so every
					// object is removed.
					for (Selector<T> ss : select)
					{
						matches = ss.matches(o);
						if (!matches)
							break;
					}
					if (matches)
					{
						it.remove();
						deindex(o);
					}
				}
				done=true;
			} 
			catch (ConcurrentModificationException conmodex)
			{
				// retry after a short delay
				myThreads.virtDelay(10);
			}
		}
		return true;
	}

	@Override
	public boolean add(T obj)
	{
		// LinkedList.add always returns true, so each add is indexed and duplicates are kept.
		boolean success = objects.add(obj);
		if (success)
		{
			index(obj);
			return true;
		}
		else
			return success;
	}

	@Override
	public boolean addObject(Object obj)
	{
		return add((T)obj);
	}

	@Override
	public void replace(T original, T replacement)
	{
		remove(original);
		add(replacement);
	}


	void addObj(HasID obj)
	{
		add((T)obj);
	}

	@Override
	public boolean remove(T obj)
	{
		// indexOf matches by equals, so only the first equal element is removed, and the stored
		// element, not the argument, is deindexed.
		int at = objects.indexOf(obj);
		boolean success = at >= 0;
		if (success)
		{
			deindex(objects.remove(at));
		}
		return success;
	}

	@Override
	public void verifyFromSerializedForm()
	{
		if (indexes==null)
			indexes = new HashMap<>();
	}

	@Override
	public boolean removeObj(Object obj)
	{
		return remove((T)obj);
	}

	private void deindex(T obj)
	{
		indexes.values().forEach(in -> in.deindexObj(obj));
	}

	private void index(T obj)
	{
		indexes.values().forEach(in -> in.indexObj(obj));
	}

	@Override
	public ReadOnlyRelatable<T> asReadOnly()
	{
		return new RelatableRoList<>(this);
	}

	@Override
	public void selectAndMutate(Function<T, T> mutate, SingleSelector<T>... select)
	{
		// Iterates a snapshot of the selection, so the removals and additions made in the loop do
		// not change what is iterated.
		for (T item : new LinkedList<>(select(select)))
		{
			T newItem = mutate.apply(item);
			mutateItem(item, newItem);
		}
	}

	private void mutateItem(T item, T newItem)
	{
		// Remove then add moves the mutated object to the end of the list.
		removeObj(item);
		add(newItem);
	}

	@Override
	public Collection<T> select(SingleSelector<T>... select)
	{
		if (select.length == 1)
			return selectWithOne(select[0]);

		if (objects.size() < INDEX_THRESHOLD)
			return objects.stream().filter(o -> Selector.allMatches(select, o)).collect(Collectors.toList());

		// Sorts the caller's selector array in place by filter key, giving one lookup order for
		// the same selectors however they were passed.
		Arrays.sort(select, (o1, o2) -> o1.filterKey().compareTo(o2.filterKey()));

		IndexResultSet<T> indexesFound = findIndexesFor(select);

		if (indexesFound.hasGoodResults())
			return indexesFound.getResults();

		// No usable cached result: builds an index from the result set, fills it from every object
		// and caches it under its own selector's filter key.
		KeyAndIndex<T> newIndex = indexesFound.createIndex(objects);
		newIndex.indexAll(objects);
		indexes.put(newIndex.select().filterKey(), newIndex.index());

		// If the new index covers all selectors its results are returned; otherwise select runs
		// again so the lookup can use the index just cached.
		if (newIndex.order() == select.length)
			return newIndex.getResults();

		return select(select);
	}

	private IndexResultSet<T> findIndexesFor(SingleSelector<T>[] select)
	{
		IndexResultSet<T> resultSet = new IndexResultSet<>(select);
		resultSet.calcResultsForPossibleKeys(this::findIndexResult);
		return resultSet;
	}

	private IndexResults<T> findIndexResult(Selector<T> selector)
	{
		RelateIndex<T> index = indexes.get(selector.filterKey());
		if (index == null)
			return new IndexResults<>(null, selector, null);

		return new IndexResults<>(index, selector, index.filterWith(selector));
	}

	private Collection<T> selectWithOne(Selector<T> selector)
	{
		if (objects.size() < INDEX_THRESHOLD)
			return objects.stream().filter(o -> selector.matches(o)).collect(Collectors.toList());

		RelateIndex<T> index = indexes.get(selector.filterKey());
		if (index != null)
			return index.filterWith(selector);
		// create new index
		index = selector.createIndex();
		index.indexAll(objects);
		indexes.put(selector.filterKey(), index);
		return index.filterWith(selector);
	}

	@Override
	public void addAll(Collection<? extends T> objs)
	{
		objs.forEach(this::add);
	}

	@Override
	public Stream<T> stream()
	{
		return objects.stream();
	}

	@Override
	public int size()
	{
		return objects.size();
	}

	@Override
	public Iterator<T> iterator()
	{
		return objects.iterator();
	}


}
