package org.quarevik.core.databox.best;

import java.util.concurrent.atomic.AtomicInteger;

import org.quarevik.core.concurrent.QueueDebouncer;
import org.quarevik.core.databox.DirtyState;

/**
 * Reactor that runs its action through a {@link QueueDebouncer}, so that
 * frequent updates of the observed boxes are batched together.
 * <p>
 * This can be used to configure how often an actor reacts to a box when the
 * updates can be received very often.
 */
public class DebouncedReactor implements DirtyState {

    private boolean closed = false;
    /**
     * Starts dirty, so dirty() only raises the count and schedules nothing until a debounced run
     * finishes. A reactor built without begin() never runs.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final Runnable actor;
    private final QueueDebouncer deb;
    
    public DebouncedReactor(Runnable actor) {
        // The default debounce delay is 10, in whatever unit QueueDebouncer uses.
        this(10, actor);
    }

    /**
     * Set up a new debounced reactor that runs the action {@code actor} when
     * observed boxes update, debounced by {@code debounceTime}. Nothing is
     * immediately scheduled when calling the constructor; use {@link #begin}
     * to start right away.
     *
     * @param debounceTime The debounce delay.
     * @param actor The action to execute.
     */
    public DebouncedReactor(long debounceTime, Runnable actor) {
        this.actor = actor;
        // The action repeats until a pass ends with the count unchanged. For example, the count is
        // 1, two dirties during the pass make it 3, CAS(1, 0) fails, and the action runs again.
        this.deb = new QueueDebouncer(() -> {
            // Repeat the action until no dirty happened during a run
            boolean nowClean = false;
            while (!nowClean) {
                var dirties = dirty.get();
                observe(actor);
                nowClean = dirty.compareAndSet(dirties, 0);
            }
        }, debounceTime);
    }


    @Override
    public void close() {
        // close stops new scheduling and the debouncer's polling thread. A pending run is dropped.
        this.closed = true;
        deb.cancel();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void dirty() {
        if (!closed) {
            // Increment dirty count and act only when it was clean before
            if (dirty.getAndIncrement() == 0) {
                act();
            }
        }
    }

    private void act() {
        deb.debounce();
    }

    /**
     * Convenience method to start a reactor with the default debounce time.
     *
     * @param action The action to execute.
     *
     * @return The reactor, which the caller can {@link #close() close}.
     */
    public static DebouncedReactor begin(Runnable action) {
        DebouncedReactor actor = new DebouncedReactor(action);
        // act only schedules, so the first run happens after the debounce delay.
        actor.act();
        return actor;
    }

    /**
     * Convenience method to start a reactor with the given debounce time.
     *
     * @param debounceTime The debounce delay.
     * @param action The action to execute.
     *
     * @return The reactor, which the caller can {@link #close() close}.
     */
    public static DebouncedReactor begin(long debounceTime, Runnable action) {
        DebouncedReactor actor = new DebouncedReactor(debounceTime, action);
        actor.act();
        return actor;
    }
}
