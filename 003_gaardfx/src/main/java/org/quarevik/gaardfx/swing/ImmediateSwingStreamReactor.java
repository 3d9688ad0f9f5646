/*
 * Runs an action on the Swing event thread once from begin and again for every notifyOfEvent call
 * while the reactor is open, without coalescing calls. If the action throws, the exception is
 * printed and the reactor closes, so later events are ignored.
 */
package org.quarevik.gaardfx.swing;

import javax.swing.SwingUtilities;

import org.quarevik.core.databox.StreamObserver;

public class ImmediateSwingStreamReactor implements StreamObserver {

    private boolean closed = false;
    private final Runnable actor;
    /**
     * Is -1 until setLastObservedIndex is called. This class only stores the index for users of
     * the StreamObserver interface.
     */
    private int lastObserved = -1;

    public ImmediateSwingStreamReactor(Runnable actor){
        this.actor = actor;
    }

    @Override
    public void setLastObservedIndex(int index) {
        this.lastObserved = index;
    }

    @Override
    public int getLastObservedIndex() {
        return this.lastObserved;
    }

    @Override
    public void close(){
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void notifyOfEvent(){
        if(!closed)
            this.act();
    }

    private void act(){
        SwingUtilities.invokeLater(
            () -> {
                try {
                    observe(actor);
                } catch (Exception e) {
                    // If an error occurs in the observed function, print it and close this reactor.
                    e.printStackTrace();
                    this.close();
                }
            });
    }

    public static ImmediateSwingStreamReactor begin(Runnable action) {
        var actor = new ImmediateSwingStreamReactor(action);
        actor.act();

        return actor;
    }

}
