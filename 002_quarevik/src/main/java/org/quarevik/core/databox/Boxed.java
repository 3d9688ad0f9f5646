/*
 * Records which observers have read a value and notifies them when it changes. trackAccess
 * registers the observer that Boxes has bound for the current scope. dirty() drops every
 * registration and then calls dirty on each one, so an observer hears of one change per read and
 * must read again to stay registered.
 */
package org.quarevik.core.databox;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Boxed implements DirtyState {
    private boolean closed = false;

    private final ConcurrentHashMap<DirtyState, Integer> dependents = new ConcurrentHashMap<>();

    public void trackAccess()
    {
        final DirtyState dep = Boxes.getCurrentObserver();
        if (!Boxes.isNullObs(dep))
        {
            dependents.putIfAbsent(dep, 1);
        }
    }

    @Override
    public void dirty() {
        // swap dependents list into list of things marked dirty, and make new empty list
        final List<DirtyState> deps = new LinkedList<>(dependents.keySet());
        for (final DirtyState d : deps) {
            dependents.remove(d);
        }
        // Observers are removed before any is notified, so one that reads again inside its own
        // dirty() stays registered.
        for (final DirtyState dep : deps) {
            dep.dirty();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        dependents.clear();
    }
}
