/*
 * Holds a boolean that observers read through get and are dirtied when it changes. get registers
 * the current observer. set and toggle drain the registrations and call dirty on each, so an
 * observer must read again to hear of later changes. Calling dirty() on the box itself does
 * nothing.
 */
package org.quarevik.core.databox.best;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

public class BooleanDataBox implements DataBox<Boolean> {
    private final AtomicBoolean value;
    private boolean closed = false;

    private final ConcurrentLinkedQueue<DirtyState> dependents = new ConcurrentLinkedQueue<>();

    public BooleanDataBox()
    {
        value = new AtomicBoolean();
    }

    public BooleanDataBox(final boolean startValue)
    {
        value = new AtomicBoolean();
        value.set(startValue);
    }

    public void dirty() {}

    public void close() {
        closed = true;
        dependents.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public Boolean get() {
        addDependent();
        return value.get();
    }

    public void set(final Boolean newValue)
    {
        final boolean oldValue = value.getAndSet(newValue);
        // Setting the current value again notifies no one and leaves registrations in place.
        if (!Objects.equals(oldValue, newValue))
            notifyDependents();
    }

    public void toggle()
    {
        boolean cur = value.get();
        value.compareAndSet(cur, ! cur);
        // toggle notifies on every call, unlike set.
        notifyDependents();
    }

    protected void notifyDependents() {
        // swap dependents list into list of things marked dirty, and make new empty list
        final Set<DirtyState> deps = new HashSet<>();

        // Collecting into a set calls dirty once per observer, even if it read the box several
        // times.
        for (DirtyState nxt = dependents.poll(); nxt != null; nxt = dependents.poll()) {
            deps.add(nxt);
        }

        for (final DirtyState dep : deps) {
            dep.dirty();
        }
    }

    private void addDependent() {
        final DirtyState dep = Boxes.getCurrentObserver();
        // Reads outside any observe scope, or inside callUntracked, register nothing.
        if(!Boxes.isNullObs(dep)) {
            dependents.add(dep);
        }
    }
}
