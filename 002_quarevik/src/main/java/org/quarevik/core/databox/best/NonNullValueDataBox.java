/*
 * Holds a single observable value whose get blocks the caller until a first non-null value
 * arrives. Each get registers the current observer in a queue. When set actually changes the
 * value, it drains that queue and dirties each distinct observer once, so an observer must read
 * again to stay subscribed. The first change away from null completes a future that releases
 * blocked readers, while exception cancels that future instead.
 */
package org.quarevik.core.databox.best;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

/**
 * A value box whose {@link #get()} blocks until a first non-null value is set.
 */
public class NonNullValueDataBox<T> implements DataBox<T> {
    private final AtomicReference<T> value = new AtomicReference<>();
    private boolean closed = false;
    private final ConcurrentLinkedQueue<DirtyState> dependents = new ConcurrentLinkedQueue<>();
    private final CompletableFuture<T> firstValue = new CompletableFuture<>();
    private Throwable exception;

    public NonNullValueDataBox() {
    }
    
    public NonNullValueDataBox(T startValue) {
        this.value.set(startValue);
    }

    @Override
    public void dirty() {
        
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
        addDependent();
        var v = value.get();
        if (v != null) {
            return v;
        }
        else {
            try {
                // Blocks until set completes the future. If exception cancelled it, get throws
                // CancellationException, which passes through the catches below.
                return firstValue.get();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag cleared by the blocking wait before wrapping the
                // exception.
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
    public void set(T newValue) {
        T oldValue = value.getAndSet(newValue);
        // Setting an equal value, for example "a" over "a", neither completes the future nor
        // notifies anyone.
        if (!Objects.equals(oldValue, newValue)) {
            if (oldValue == null) {
                // If there was no value before, we complete the future
                firstValue.complete(newValue);
            }
            notifyDependents();
        }
    }
    
    protected void notifyDependents() {
        // The set collapses an observer that registered through several reads into a single dirty
        // call.
        Set<DirtyState> deps = new HashSet<>();
        var nxt = dependents.poll();
        while (nxt != null) {
            deps.add(nxt);
            nxt = dependents.poll();
        }
        for (var dep : deps) {
            dep.dirty();
        }
    }
    
    private void addDependent() {
        var dep = Boxes.getCurrentObserver();
        if (!Boxes.isNullObs(dep)) {
            dependents.add(dep);
        }
    } 
    
    /**
     * Non-blocking check that is true exactly when get would return without waiting.
     */
    public boolean isAvailable() {
        return value.get() != null;
    }
    
    public Throwable getException() {
        return exception;
    }
    
    public void exception(Throwable e) {
        exception = e;
        firstValue.cancel(true);
    }
}
