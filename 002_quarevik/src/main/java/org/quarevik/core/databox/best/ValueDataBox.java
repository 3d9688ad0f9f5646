package org.quarevik.core.databox.best;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

/**
 *
 * A box of data that will properly tell its dependents when it's value
 * changes<br>
 * The observable patterns of this library will add dependents through the use
 * of the getter for this instance
 *
 * @param <T> type of the stored value
 */
public class ValueDataBox<T> implements DataBox<T> {

    private final AtomicReference<T> value = new AtomicReference<>();
    private boolean closed=false;
    /**
     * Used as a concurrent set. The stored Integer is never read.
     */
    private final ConcurrentHashMap<DirtyState, Integer> dependents = new ConcurrentHashMap<>();

    public ValueDataBox() {
        this.value.set(null);
    }
    
    public ValueDataBox(T startValue) {
        this.value.set(startValue);
    }

    @Override
    public void dirty() {
        //no-op
    }

    @Override
    public void close() {
        closed = true;
        this.dependents.clear();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public T get() {
        addDependent();
        return this.value.get();
    }
    
    public void set(T newValue) {
        T oldValue = this.value.getAndSet(newValue);
        // Only a change by Objects.equals notifies. Setting an equal value, including null over
        // null, is silent.
        if (!Objects.equals(oldValue, newValue)) {
            notifyDependents();
        }
    }

    /**
     * Tells all dependents that the underlying stored value was changed
     */
    protected void notifyDependents() {
        // After close() set still stores the value but notifies no one.
        if(!closed){
            List<DirtyState> deps = new LinkedList<>(dependents.keySet());
            for(DirtyState d : deps){
                // Dependents are removed before any is told, so one that reads again inside
                // dirty() re-registers and stays for the next change.
                dependents.remove(d);
            }
            for (DirtyState dep : deps) {
                dep.dirty();
            }
        }
    }

    private void addDependent() {
        // A closed box records no new dependents.
        if(!closed){
            DirtyState dep = Boxes.getCurrentObserver();
            if (!Boxes.isNullObs(dep)) {
                this.dependents.putIfAbsent(dep,1);
            }
        }

    }
    
    public int numDependents(){
        return dependents.size();
    }

}
