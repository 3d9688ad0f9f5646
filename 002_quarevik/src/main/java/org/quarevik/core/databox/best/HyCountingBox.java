package org.quarevik.core.databox.best;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

/**
 * A boxed integer counter that notifies its dependents on every change.
 */
public class HyCountingBox implements DataBox<Integer> {

    /**
     * Atomic updates keep concurrent increments from being lost.
     */
    private AtomicInteger value;
    private boolean closed = false;
    private final ConcurrentLinkedQueue<DirtyState> dependents = new ConcurrentLinkedQueue<>();

    /**
     * Constructs a new HyCountingBox with a given initial value.
     */
    public HyCountingBox(int value) {
        this.value = new AtomicInteger(value);
    }
    
    /**
     * Constructs a new HyCountingBox with a 0 initial value.
     */
    public HyCountingBox() {
        this(0);
    }
    
    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Increments the counter and notifies watchers.
     */
    public int incrAndGet() {
        var v = value.incrementAndGet();
        // There is no dirty count here: every change drains and notifies all current dependents.
        notifyDependents();
        return v;
    }

    public void incr(int i) {
        // Dependents are notified even when i is 0.
        value.getAndAdd(i);
        notifyDependents();
    }

    public void set(int v) {
        // Dependents are notified even when v equals the current value.
        value.set(v);
        notifyDependents();
    }
    
    @Override
    public void dirty() {
        notifyDependents();
    }

    @Override
    public void close() {
        closed = true;
        dependents.clear();
    }

    protected void notifyDependents() {
        // The ArrayList keeps duplicates, so an observer registered twice is dirtied twice.
        Collection<DirtyState> deps = new ArrayList<>();
        var nxt = dependents.poll();
        while (nxt != null) {
            deps.add(nxt);
            nxt = dependents.poll();
        }
        for (var dep : deps) {
            dep.dirty();
        }
    }

    /**
     * Gets the current value of this boxed value.
     *
     * @return The current value.
     */
    @Override
    public Integer get() {
        // Registration is one-shot because notifying drains dependents. An observer must call
        // get() again to stay subscribed.
        addDependent();
        return value.get();
    }
    
    private void addDependent() {
        var dep = Boxes.getCurrentObserver();
        if (!Boxes.isNullObs(dep)) {
            dependents.add(dep);
        }
    }
    
}
