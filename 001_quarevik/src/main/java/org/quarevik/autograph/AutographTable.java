/*
 * Holds objects of one type in a hash map keyed by the object itself, so equals and hashCode
 * decide which stored object an incoming one replaces. Below INDEX_THRESHOLD objects selection
 * scans directly unless the selector is boxed; otherwise it uses RelateIndex instances built on
 * demand per filter key. Adds, replacements and removals go through index, reindex or deindex so
 * cached indexes stay in step with the map. Bulk removal restarts after a
 * ConcurrentModificationException.
 */
package org.quarevik.autograph;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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

class AutographTable<T> implements Autographable<T>
{
	private static final long	serialVersionUID	= 1L;

	public static final int		INDEX_THRESHOLD		= 20;

	/**
	 * Each object maps to itself; looking up a key finds the stored object equal to an argument.
	 */
	private final Map<Object,T>	objects;

	private Map<SelectionKey, RelateIndex<T>>	indexes;

	private final RelatableAutoGraph	containingDb;
	
	private final Async			myThreads			= new ThreadsAsynced();

	public AutographTable(RelatableAutoGraph db, Class<T> type)
	{
		objects = new HashMap<>();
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

	public AutographTable()
	{
		objects = new HashMap<>();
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
		while (!done)
		{
			try
			{
				// Scans a copy of the values, so remove can change the map without disturbing this
				// iterator. Any ConcurrentModificationException in the pass waits via virtDelay
				// and restarts it, and an empty selector array matches and removes every object.
				Iterator<T> it = new LinkedList<>(objects.values()).iterator();
				while (it.hasNext())
				{
					T o = it.next();
					boolean matches = true;
					for (Selector<T> ss : select)
					{
						matches = ss.matches(o);
						if (!matches)
							break;
					}
					if (matches)
					{
						remove(o);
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
		// put returns the previous equal object. Null means a new entry to index; otherwise the
		// old object is replaced, indexes move from it to obj, and false is returned even though
		// obj is now stored.
		T prev = objects.put(obj, obj);
		if (prev == null)
		{
			index(obj);
			return true;
		} 
		else
		{
			reindex(prev, obj);
			return false;
		}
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
		// Removes the stored object equal to the argument and deindexes that stored instance.
		T prev = objects.remove(obj);
		if (prev != null)
		{
			deindex(prev);
			return true;
		}
		return false;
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

	private void reindex(T prev, T newObj)
	{
		indexes.values().forEach(in -> in.reindexObj(prev, newObj));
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
		// Iterates a snapshot of the selection so the loop's removals and additions do not change
		// what is iterated.
		for (T item : new LinkedList<>(select(select)))
		{
			T newItem = mutate.apply(item);
			mutateItem(item, newItem);
		}
	}

	private void mutateItem(T item, T newItem)
	{
		// Removing first means a mutated object equal to the old one is indexed fresh rather than
		// reindexed.
		removeObj(item);
		add(newItem);
	}

	@Override
	public Collection<T> select(SingleSelector<T>... select)
	{
		if (select.length == 1)
			return selectWithOne(select[0]);

		if (objects.size() < INDEX_THRESHOLD)
			return objects.values().stream().filter(o -> Selector.allMatches(select, o)).collect(Collectors.toList());

		// Sorts the caller's selector array in place by filter key, so the same selectors are
		// looked up in one order however they were passed.
		Arrays.sort(select, (o1, o2) -> o1.filterKey().compareTo(o2.filterKey()));

		IndexResultSet<T> indexesFound = findIndexesFor(select);

		if (indexesFound.hasGoodResults())
			return indexesFound.getResults();

		// No usable cached result: builds an index from the result set, fills it with every stored
		// object and caches it under its own selector's filter key. If it covers every selector
		// its results are returned; otherwise select runs again to use it.
		KeyAndIndex<T> newIndex = indexesFound.createIndex(objects.values());
		newIndex.indexAll(objects.values());
		indexes.put(newIndex.select().filterKey(), newIndex.index());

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
		// A boxed selector always takes the index path. An unboxed one is filtered directly when,
		// say, 19 objects are held; with 20 it uses or builds an index.
		if (!selector.isBoxed() && objects.size() < INDEX_THRESHOLD)
			return objects.values().stream().filter(o -> selector.matches(o)).collect(Collectors.toList());

		RelateIndex<T> index = indexes.get(selector.filterKey());
		if (index != null)
			return index.filterWith(selector);
		// create new index
		index = selector.createIndex();
		index.indexAll(objects.values());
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
		return objects.values().stream();
	}

	@Override
	public int size()
	{
		return objects.size();
	}

	@Override
	public Iterator<T> iterator()
	{
		return objects.values().iterator();
	}


}
