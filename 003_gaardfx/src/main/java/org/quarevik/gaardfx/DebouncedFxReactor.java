/*
 * Runs a Runnable on the JavaFX thread each time it is marked dirty, going through a
 * QueueDebouncer first. The runnable is called through the inherited observe. An atomic counter
 * makes dirty() calls that land during a run trigger one more run. begin starts the first run.
 */
package org.quarevik.gaardfx;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.quarevik.core.concurrent.QueueDebouncer;
import org.quarevik.core.databox.DirtyState;

public class DebouncedFxReactor implements DirtyState {

    private boolean closed = false;
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final Runnable actor;
    private final QueueDebouncer deb;

    public DebouncedFxReactor(Runnable actor) {
        this.actor = actor;
        // Each debounced trigger only queues the run on the JavaFX thread. The runnable itself
        // never runs on the debouncer's thread.
        deb = new QueueDebouncer(() -> {
            Platform.runLater(() -> {
                final var dirties = dirty.get(); // Ensure observation to check against here.
                try {
                    observe(actor);
                } finally {
                    // A failed compare means dirty() was called during the run. In that case the
                    // work goes back through the debouncer, rather than re-running inline, even if
                    // the runnable threw.
                    if (!dirty.compareAndSet(dirties, 0)) {
                        act();
                    }
                }
            });
        }, 25L);
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only the move from 0 to 1 schedules work. Further calls raise the count for the end-of-run
     * check.
     */
    public void dirty() {
        if (!closed) {
            if (dirty.getAndIncrement() == 0) {
                act();
            }
        }
    }

    private void act() {
        deb.debounce();
    }

    public static DebouncedFxReactor begin(Runnable action) {
        DebouncedFxReactor actor = new DebouncedFxReactor(action);
        actor.act();
        return actor;
    }

}
