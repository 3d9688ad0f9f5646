package org.quarevik.core.databox.best;

import java.util.concurrent.atomic.AtomicInteger;

import org.quarevik.core.databox.DirtyState;

/**
 * Reactor that runs an action immediately after an observed box is dirtied.
 * Possible use cases are:
 * <ul>
 * <li>Listening for changes to a boxed variable</li>
 * <li>Synchronising data</li>
 * <li>Background processing</li>
 * </ul>
 */
public final class ImmediateReactor implements DirtyState {

    private boolean closed = false;
    /**
     * Starts dirty, so dirty() does nothing until a first act() finishes. The constructor alone
     * never runs the action.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final Runnable actor;

    /**
     * Create an actor with a {@code Runnable} object. The actor is not doing
     * anything immediately but waiting to be marked as dirty. It will execute
     * whenever a {@code DataBox} used in the {@code actor} object updates.
     *
     * @param actor The operation to execute in reaction to updates.
     */
    public ImmediateReactor(Runnable actor) {
        this.actor = actor;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void dirty() {
        if (!closed) {
            // Increment dirty count and act only when it was clean before
            if (dirty.getAndIncrement() == 0) {
                // The action runs on the thread that called dirty().
                act();
            }
        }
    }

    private void act() {
        try {
            int dirties = dirty.get();
            observe(actor);
            // Succeeds only if no dirty arrived during the run. For example, the count is 1, one
            // dirty during the run makes it 2, CAS(1, 0) fails, and the action runs again.
            boolean nowClean = dirty.compareAndSet(dirties, 0);
            // If some dirties happened while we were observing, re-observe
            if (!nowClean) {
                act();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the action throws, the reactor closes for good and later dirties are ignored.
            close();
        }
    }

    /**
     * Factory method that instantly starts an actor on a virtual thread.
     *
     * @param action The operation to execute.
     *
     * @return The actor, which the caller can {@link #close() close}.
     */
    public static ImmediateReactor begin(Runnable action) {
        ImmediateReactor actor = new ImmediateReactor(action);
        // The first run happens on a virtual thread, so begin returns without waiting for it.
        Thread.ofVirtual().start(()->actor.act());
        return actor;
    }
}
