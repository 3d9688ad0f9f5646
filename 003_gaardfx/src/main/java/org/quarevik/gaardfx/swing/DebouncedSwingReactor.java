package org.quarevik.gaardfx.swing;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.quarevik.core.concurrent.QueueDebouncer;
import org.quarevik.core.databox.DirtyState;

/**
 * Queues the actor on the Swing thread through a debouncer, and reschedules until a run ends with
 * the counter unchanged.
 */
public class DebouncedSwingReactor implements DirtyState {

    private boolean closed = false;
    /**
     * Starts at 1 so the pass queued by begin is counted. Only the move from 0 in dirty()
     * schedules a new pass.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final Runnable actor;

    private final QueueDebouncer deb;

    public DebouncedSwingReactor(Runnable actor){
        this.actor = actor;
        // Each debounced trigger only queues the actor, so the actor never runs on the debouncer's
        // thread.
        this.deb = new QueueDebouncer(
                () -> SwingUtilities.invokeLater(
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
                        }), 25);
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
        if(!closed && dirty.getAndIncrement() == 0)
            this.act();
    }

    private void act(){
        deb.debounce();
    }

    public static DebouncedSwingReactor begin(Runnable action) {
        var actor = new DebouncedSwingReactor(action);
        actor.act();

        return actor;
    }
}
