/*
 * Holds a value that is set directly. When set stores an unequal value, it marks dirty every
 * reader recorded through Boxes' current observer. Dependents are dropped on each notification, so
 * a reader must call get again to hear about the next change. rawGet reads the value without
 * registering the caller.
 */
package org.quarevik.core.databox.singlethread;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

public class StValueDataBox<T> implements DataBox<T> {
	private T value = null;
	private boolean closed = false;
	// Identity map used as a set: each dependent is stored as its own value
	private final Map<DirtyState, DirtyState> dependents = new IdentityHashMap<> ();
	private boolean frozen = false;

	public StValueDataBox() {
		this.value = null;
	}

	public StValueDataBox(T startValue) {
		this.value = startValue;
	}

	
	@Override
	public void dirty() {
		// No op
	}

	@Override
	public void close() {
		closed = true;
		dependents.clear();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public T get() {
		addDependent ();
		return value;
	}

	public T rawGet() {
		return value;
	}

	public void set(T newValue) {
		// Compared with Objects.equals, so setting an equal value, or null over null, notifies
		// nobody; the new reference is still stored.
		if (!Objects.equals (newValue, value)) {
			this.value = newValue;
			notifyDependents ();
		} else
			this.value = newValue;
	}
		
	protected void notifyDependents () {
		if (!frozen) {
			List<DirtyState> deps = new LinkedList<> (dependents.keySet());
			dependents.clear ();
			for (DirtyState dep : deps)
				dep.dirty();
		}
	}

	private void addDependent () {
		DirtyState dep = Boxes.getCurrentObserver();
		if (!Boxes.isNullObs(dep))
			dependents.put (dep, dep);
	}

	public int numDependents() {
		return dependents.size();
	}

	public void freeze() {
		frozen = true;
	}

	public void unFreeze() {
		frozen = false;
		// Notifies the current dependents even if set was never called while the box was frozen.
		notifyDependents ();
	}
}
