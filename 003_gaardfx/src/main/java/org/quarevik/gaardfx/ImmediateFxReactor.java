/*
 * Runs a Runnable on the JavaFX thread through the inherited observe, with no debounce. dirty()
 * re-runs it. An atomic counter folds calls made during a run into one more run. begin schedules
 * the first run.
 */
package org.quarevik.gaardfx;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.quarevik.core.databox.DirtyState;

public class ImmediateFxReactor implements DirtyState {

    private boolean closed = false;
    /**
     * Starts at 1 so the initial run counts as pending. Without begin, dirty() never finds 0 and
     * never schedules anything.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final Runnable actor;

    public ImmediateFxReactor(Runnable actor) {
        this.actor = actor;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void dirty() {
        if (!closed) {
            if (dirty.getAndIncrement() == 0) {
                act();
            }
        }
    }

    private void act() {
        Platform.runLater(() -> {
            final var dirties = dirty.get(); // Ensure observation to check against here.
            try {
                observe(actor);
            } finally {
                // Example: the count is read as 1, and a dirty() during the run makes it 2. The
                // compare fails, and act queues a fresh runLater rather than recursing on the
                // stack.
                if (!dirty.compareAndSet(dirties, 0)) {
                    act();
                }
            }
        });
    }

    public static ImmediateFxReactor begin(Runnable action) {
        ImmediateFxReactor actor = new ImmediateFxReactor(action);
        actor.act();
        return actor;
    }

}
