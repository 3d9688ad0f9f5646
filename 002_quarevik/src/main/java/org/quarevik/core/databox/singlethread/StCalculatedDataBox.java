/*
 * Caches the result of a function and recomputes it lazily when it is read after being marked
 * dirty. Each reader is recorded as a dependent through Boxes' current observer. The first dirty()
 * after a clean state passes the change on to those dependents, so chains of boxes invalidate one
 * another. Freezing holds these notifications back until unFreeze.
 */
package org.quarevik.core.databox.singlethread;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

public class StCalculatedDataBox<T> implements DataBox<T> {
	private T value = null;
	/**
	 * Counts dirty() calls since the last good calculation; starting at 1 makes the first get
	 * compute the value.
	 */
	private int dirty = 1;
	private boolean closed = false;
	private final Set<DirtyState> dependents = new HashSet<> ();
	private final ScopedValue.CallableOp<T, ? extends Exception> callableFunc;
	private boolean frozen = false;
	
	public StCalculatedDataBox (ScopedValue.CallableOp<T, ? extends Exception> func) {
		callableFunc = func;
	}
	
	@Override
	public void dirty() {
		// Only the clean-to-dirty step notifies: a call made while the count is 0 notifies, and
		// later calls just raise the count.
		if (!closed && dirty++ == 0)
			notifyDependents ();
	}

	@Override
	public T get() {
		if (closed)
			return value;
		addDependent ();
		if (dirty == 0)
			return value;
		T calculated = null;
		try {
			// Run the function storing any dependents
			int dirties = dirty;
			calculated = observe (callableFunc);
			this.value = calculated;
			// A dirty() made from inside the calculation changes the count, for example from 1 to
			// 2; the value is still stored, and then the catch closes the box.
			if (dirty != dirties)
				throw new RuntimeException ("ST Calculated box made dirty while calculating its own value");
			dirty = 0;
		} catch (Exception e) {
			// Any failure closes the box, so later gets return the stored value without
			// recomputing it.
			e.printStackTrace();
			close ();
		}
		return calculated;
	}
	
	private void addDependent () {
		DirtyState dep = Boxes.getCurrentObserver();
		if (!Boxes.isNullObs(dep))
			dependents.add (dep);
	}
	
	protected void notifyDependents () {
		if (!frozen) {
			LinkedList<DirtyState> deps = new LinkedList<> (dependents);
			// Cleared before notifying, so a dependent comes back into the set only when it reads
			// again.
			dependents.clear ();
			for (DirtyState dep : deps)
				dep.dirty();
		}
	}
	
	@Override
	public boolean isClosed () {
		return closed;
	}
	@Override
	public void close() {
		closed = true;
		dependents.clear();
	}

	/**
	 * Works like get but doesn't register the caller as a dependent.
	 */
	public T rawGet() {
		if (closed)
			return value;
		if (dirty == 0)
			return value;
		T calculated = null;
		try {
			// Run the function storing any dependents
			int dirties = dirty;
			calculated = observe (callableFunc);
			this.value = calculated;
			if (dirty != dirties)
				throw new RuntimeException ("ST Calculated box made dirty while calculating its own value");
			dirty = 0;
		} catch (Exception e) {
			e.printStackTrace();
			close ();
		}
		return calculated;
	}

	public boolean isDirty () {
		return dirty > 0;
	}
	
	public void freeze() {
		frozen = true;
	}

	/**
	 * Dependents are notified even if the box was already dirty, since a change made while frozen
	 * was never announced.
	 */
	public void unFreeze() {
		frozen = false;
		dirty();
		notifyDependents ();
	}
}
