package org.quarevik.core.databox.best;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

/**
 * A box for calculating a value based on a function and caching the result.
 * <p>
 * The observer is marked as dirty initially and calculates the value lazily
 * upon the first call to {@link #get()}. The value is recalculated on the next
 * {@link #get()} after any of the boxes read by the function change.
 * 
 * @param <T> The type of value this observer calculates
 */
public class CalculatedDataBox<T>  implements DataBox<T> {

    private final AtomicReference<T> value = new AtomicReference<>();
    /**
     * Counts dirties since the last good calculation. It starts at 1 so the first get()
     * calculates, and 0 means the cached value is current.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private boolean closed = false;
    /**
     * The same observer can be queued several times. notifyDependents collapses the duplicates.
     */
    private final ConcurrentLinkedQueue<DirtyState> dependents = new ConcurrentLinkedQueue<>();
    private final ScopedValue.CallableOp<T, ? extends Exception> callableFunc;

    /**
     * Constructs a CalculatedDataBox that uses the provided function
     * to compute its value.
     * 
     * @param func The function used to calculate the value of this observer.
     */
    public CalculatedDataBox(ScopedValue.CallableOp<T, ? extends Exception> func) {
        this.callableFunc = func;
    }
    
    @Override
    public void dirty() {
        // Only the clean-to-dirty step notifies. Further dirties before the next get() just raise
        // the count.
        if (!closed) {
            // Increment dirty count and notify dependents only when it was clean before
            if (dirty.getAndIncrement() == 0) {
                notifyDependents();
            }
        }
    }

    @Override
    public T get() {
        if (closed) {
            // After close, the last stored value is returned with no recalculation and no
            // registration.
            return value.get();
        }
        // Registration happens before the clean check, so cached reads still subscribe the caller.
        addDependent();
        if (dirty.get() == 0) {
            return value.get();
        }
        T calculated = null;
        try {
            boolean success = false;
            // Recalculate until no dirty happened during the calculation
            while (!success) {
                // The compare-and-set below succeeds only if no dirty arrived during the
                // calculation. For example, the count is 1, a dirty during the run raises it to 2,
                // CAS(1, 0) fails, and the loop runs again.
                var dirties = dirty.get();
                calculated = observe(this.callableFunc);
                value.set(calculated);
                success = dirty.compareAndSet(dirties, 0);
            }
        } catch (Exception e) {
            // If the function throws, the box closes. This call returns the last completed pass,
            // or null if none completed, and later calls return the stored value.
            e.printStackTrace();
            close();
        }
        return calculated;
    }

    private void addDependent() {
        var dep = Boxes.getCurrentObserver();
        if (!Boxes.isNullObs(dep)) {
            dependents.add(dep);
        }
    }

    protected void notifyDependents() {
        // The queue is drained before any dirty() runs, so a dependent re-registering during
        // notification lands in the fresh queue.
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
