package org.quarevik.core.databox.best;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.quarevik.core.databox.DirtyState;

/**
 * A key to data box mapping that is also an observer. The slotFiller lambda is
 * run while this instance observes, and is run again whenever a data box it
 * read becomes dirty, so it can fill or refresh the slots.
 *
 * @param <K> slot key type
 * @param <P> slot payload type
 */
public class SlotBox<K, P> implements DirtyState {
    private final Map<K, ValueDataBox<P>> slots = new ConcurrentHashMap<>();
    private final Consumer<SlotBox<K, P>> slotFiller;
    private boolean closed=false;
    /**
     * Starts at 1 so that dirty() calls before begin() only count up and never run the filler.
     * begin() makes the first run.
     */
    private final AtomicInteger dirty=new AtomicInteger(1);

    public SlotBox(Consumer<SlotBox<K, P>> slotFiller) {
        this.slotFiller = slotFiller;
    }

    public P get(K key) {
        return slots.computeIfAbsent(key, k -> new ValueDataBox<>()).get();
    }

    public void put(K key, P payload) {
        slots.computeIfAbsent(key, k -> new ValueDataBox<>()).set(payload);
    }

    @Override
    public void dirty() {
        if(closed) return;//not allowed to fire at this point
        // Only the call that lifts the count from zero runs the filler. Calls that arrive during a
        // run just raise the count.
        if(dirty.getAndIncrement()==0){//first dirt since the last run
            act();
        }
    }

    public Collection<K> keys() {
        return slots.keySet();
    }

    @Override
    public void close() {
        closed = true;
        slots.values().forEach(DirtyState::close);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Runs the slot filler under observation and reruns it if it was marked
     * dirty again in the meantime.
     */
    private void act() {
        // An exception from the filler closes this box, so later dirty() calls are ignored.
        try {
            int dirties = dirty.get();
            observe(() -> {
                slotFiller.accept(this);
            });
            // This fails if dirty() came during the run. Example: 1 is read, two calls raise the
            // count to 3, the reset fails and the filler runs again.
            boolean nowClean = dirty.compareAndSet(dirties, 0);
            if(!nowClean) act();
        }catch (Exception e){e.printStackTrace();close();}
    }

    /**
     * Trigger the initial run of this slotbox
     * @return this slotbox
     */
    public SlotBox begin(){
        act();
        return this;
    }

    public void removeValue(K key){
        // The slot stays and is set to null, so observers of the key are still notified.
        slots.computeIfAbsent(key, k -> new ValueDataBox<>()).set(null);
    }

}
