/*
 * Keeps a Swing view in step with data. The supplier runs on a background thread from myThreads,
 * and the consumer applies its result on the Swing event thread. The pass repeats until no dirty()
 * call arrived during it. The dirty counter is the only shared state: begin starts the first pass
 * itself, dirty() starts a pass only when it raises the counter from 0, and a pass resets the
 * counter only by a compare-and-set against the value it read at its start.
 */
package org.quarevik.gaardfx.swing;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.quarevik.core.concurrent.Async;
import org.quarevik.core.databox.DirtyState;

public class ImmediateSwingFlowReactor<T> implements DirtyState {

    private boolean closed = false;
    /**
     * Starts at 1, so the pass begin starts counts as pending work, and dirty() calls made before
     * it finishes do not start a second loop.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final SwingActorRunnable<T> actor;

    private final Async myThreads = new SwingThreadsAsynced();

    public ImmediateSwingFlowReactor(SwingActorRunnable<T> actor){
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
        if(!closed && dirty.getAndIncrement() == 0)
            this.act();
    }


    private void act(){
      myThreads.run(
            () -> {
                boolean nowClean = false;
                while (!nowClean) {
                    // This snapshot is what the compare-and-set checks. For example, the pass
                    // reads 1, and two dirty() calls arrive during the pass, raising the counter
                    // to 3 without starting new work. compareAndSet(1, 0) then fails, and the loop
                    // runs again with a snapshot of 3.
                    int dirties = dirty.get();
                    CompletableFuture<Boolean> nowCleanFut = new CompletableFuture<>();
                    final T data = observe(() -> actor.sup().get());
                    // The worker blocks on nowCleanFut, so supply and apply never overlap and
                    // passes run one at a time.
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
        });

    }

    public static <T> ImmediateSwingFlowReactor<T> begin(SwingActorRunnable<T> action) {
        var actor = new ImmediateSwingFlowReactor<>(action);
        actor.act();

        return actor;
    }

    public static <S> ImmediateSwingFlowReactor<S> begin(Supplier<S> sup, Consumer<S> op) {
        return begin(new SwingActorRunnable<>(sup,op));
    }

}
