/*
 * Runs a Runnable on the JavaFX thread, through the inherited observe, for every stream event it
 * is notified of. Each event queues its own run, without merging. If any run throws, the reactor
 * closes itself and ignores later events.
 */
package org.quarevik.gaardfx;

import javafx.application.Platform;

import org.quarevik.core.databox.StreamObserver;

public class ImmediateFxStreamReactor implements StreamObserver {

    private boolean closed = false;
    private final Runnable actor;

    public ImmediateFxStreamReactor(Runnable actor) {
        this.actor = actor;
    }

    /**
     * Holds -1 until setLastObservedIndex is first called.
     */
    private int lastObserved = -1;
    @Override
    public void setLastObservedIndex(int index) {
        lastObserved = index;
    }
    @Override
    public int getLastObservedIndex() {
        return lastObserved;
    }

    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void notifyOfEvent() {
        if (!closed) {
            act();
        }
    }

    /**
     * Exceptions are caught here on the JavaFX thread, so they never reach the code that posted
     * the event.
     */
    private void act() {
        Platform.runLater(() -> {
            try {
                observe(actor);
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure the reactor stays closed, so notifyOfEvent does nothing from
                // then on.
                close();
            }
        });
    }

    public static ImmediateFxStreamReactor begin(Runnable action) {
        ImmediateFxStreamReactor actor = new ImmediateFxStreamReactor(action);
        actor.act();
        return actor;
    }

}
