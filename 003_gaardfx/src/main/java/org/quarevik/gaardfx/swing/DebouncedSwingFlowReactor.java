package org.quarevik.gaardfx.swing;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.quarevik.core.concurrent.QueueDebouncer;
import org.quarevik.core.databox.DirtyState;

/**
 * Recomputes the data on the debouncer's thread and applies it on the Swing thread. It repeats
 * until a pass ends with no dirty() call having arrived during it, or until its thread is
 * interrupted.
 */
public class DebouncedSwingFlowReactor<T> implements DirtyState {

    private boolean closed = false;
    /**
     * Starts at 1 so the pass queued by begin counts as pending work. While the value is nonzero,
     * dirty() only increments it and the running pass sees the change.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final SwingActorRunnable<T> actor;

    private final QueueDebouncer deb;

    public DebouncedSwingFlowReactor(SwingActorRunnable<T> actor){
        this.actor = actor;
        this.deb = new QueueDebouncer(
                () -> {
                    boolean nowClean = false;
                    while (!nowClean) {
                        // Snapshot for the compare-and-set below. Example: the snapshot is 3, one
                        // dirty() during the pass makes it 4, the set to 0 fails and the loop runs
                        // again.
                        int dirties = dirty.get();
                        CompletableFuture<Boolean> nowCleanFut = new CompletableFuture<>();
                        // Data is produced here, off the Swing thread; only op runs on it.
                        final T data = observe(() -> actor.sup().get());
                        SwingUtilities.invokeLater(() -> {
                            try {
                                observe(
                                        () -> {
                                            actor.op().accept(data);
                                        });
                            } finally {
                                // Clean only if nobody dirtied us while the data was being produced and applied.
                                nowCleanFut.complete(dirty.compareAndSet(dirties, 0));
                            }
                        });
                        // Wait for the Swing thread to report whether we are clean now.
                        try { nowClean = nowCleanFut.get(); } catch (InterruptedException ex) {Thread.currentThread().interrupt(); break;} catch (ExecutionException ex) {ex.printStackTrace();}
                    }
                }, 10);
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
        // Only the call that moves the counter from 0 schedules work.
        if(!closed && dirty.getAndIncrement() == 0)
            this.act();
    }

    private void act(){
        deb.debounce();
    }

    public static <S> DebouncedSwingFlowReactor<S> begin(SwingActorRunnable<S> action) {
        var actor = new DebouncedSwingFlowReactor<>(action);
        actor.act();

        return actor;
    }

    public static <S> DebouncedSwingFlowReactor<S> begin(Supplier<S> sup, Consumer<S> op) {
        return begin(new SwingActorRunnable<>(sup,op));
    }
}
