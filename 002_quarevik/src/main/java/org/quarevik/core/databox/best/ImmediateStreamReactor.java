package org.quarevik.core.databox.best;

import org.quarevik.core.databox.StreamObserver;

/**
 * Reactor that runs an action immediately each time it is notified of a
 * stream event. Possible use cases are:
 * <ul>
 * <li>Listening for changes to a boxed variable</li>
 * <li>Synchronising data</li>
 * <li>Background processing</li>
 * </ul>
 */
public class ImmediateStreamReactor implements StreamObserver {

    private boolean closed = false;
    private final Runnable actor;

    /**
     * Stays -1 until an index is set.
     */
    private int lastObserved = -1;

    /**
     * Create an actor with a {@code Runnable} object. The actor is not doing
     * anything immediately but waiting to be notified of events.
     *
     * @param actor The operation to execute in reaction to updates.
     */
    public ImmediateStreamReactor(Runnable actor) {
        this.actor = actor;
    }
    
    @Override
    public void setLastObservedIndex(int index) {
        // Only stored and returned here, never read by this class.
        this.lastObserved = index;
    }
    
    @Override
    public int getLastObservedIndex() {
        return this.lastObserved;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
    
    @Override
    public void notifyOfEvent() {
        if (!closed) {
            // Every event runs the action synchronously on the notifying thread, with no
            // coalescing of events.
            act();
        }
    }
    
    private void act() {
        try {
            observe(actor);
        } catch (Exception e) {
            e.printStackTrace();
            // If the action throws, the reactor closes and later events are ignored.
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
    public static ImmediateStreamReactor begin(Runnable action) {
        ImmediateStreamReactor actor = new ImmediateStreamReactor(action);
        // The first run happens on a virtual thread, so begin returns without waiting for it.
        Thread.ofVirtual().start(()->actor.act());
        return actor;
    }
}
