package org.quarevik.gaardfx.swing;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.quarevik.core.databox.DirtyState;

/**
 * Queues the actor on the Swing thread as soon as it is dirtied, with no debounce. It requeues
 * itself until a run finishes with the counter unchanged.
 */
public class ImmediateSwingReactor implements DirtyState {

    private boolean closed = false;
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final Runnable actor;

    public ImmediateSwingReactor(Runnable actor){
        this.actor = actor;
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
    public void dirty(){
        // Only the first dirty() after a clean run queues work; later calls just raise the counter
        // that the queued run checks.
        if(!closed && dirty.getAndIncrement() == 0)
            this.act();
    }

    private void act(){
        SwingUtilities.invokeLater(
            () -> {
                int dirties = dirty.get(); // The number of dirties we know.
                try {
                    observe(actor);
                } finally {
                    // If nobody has dirtied us while we were processing that which was dirty, then we are clean.
                    // Otherwise, dirty again so we fix every possible dirty thing. (We only dirty this one, we don't dirty others. This is nonblocking, but due to its iterative nature, it doesn't break anything.)
                    if (!dirty.compareAndSet(dirties, 0))
                        this.act();
                }
            });
    }

    public static ImmediateSwingReactor begin(Runnable action) {
        var actor = new ImmediateSwingReactor(action);
        actor.act();

        return actor;
    }

}
