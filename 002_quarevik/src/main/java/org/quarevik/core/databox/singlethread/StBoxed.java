/*
 * Holds the observers that read some value and dirties them on change, with no locking.
 * trackAccess registers the current observer from Boxes. dirty copies the set, clears it, and then
 * dirties each copy, so each registration fires once.
 */
package org.quarevik.core.databox.singlethread;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DirtyState;

public class StBoxed implements DirtyState{
    
    private boolean closed = false;
    
    private final Set<DirtyState> dependents = new HashSet<>();
    
    public void trackAccess() {
        DirtyState dep = Boxes.getCurrentObserver();
        if (!Boxes.isNullObs(dep)) {
            dependents.add(dep);
        }
    }

    @Override
    public void dirty() {
        // The set is copied before it is cleared, so observers that read again inside dep.dirty
        // land in the fresh set for the next change.
        LinkedList<DirtyState> deps = new LinkedList<>(dependents);
        dependents.clear();
        for (DirtyState dep : deps) {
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
