/*
 * Runs a supplier on a background thread and a consumer on the JavaFX thread each time it is
 * marked dirty, with no debouncing. The loop is handed to myThreads.run on every trigger. It uses
 * the same counter-and-compare-and-set scheme as the debounced flow reactor, so dirty() calls
 * during a pass cause another pass. begin starts the first run.
 */
package org.quarevik.gaardfx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.quarevik.core.concurrent.Async;
import org.quarevik.core.databox.DirtyState;

public class ImmediateFxFlowReactor<T> implements DirtyState {

    private boolean closed = false;
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final FxActorRunnable<T> actor;
    /**
     * The instance is created per reactor, through FxThreads.getInstance().
     */
    private final Async myThreads = FxThreads.getInstance();

    public ImmediateFxFlowReactor(FxActorRunnable<T> actor) {
        this.actor = actor;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only the move from 0 to 1 starts a new loop. While a loop is running, more calls just raise
     * the count.
     */
    public void dirty() {
        if (!closed) {
            if (dirty.getAndIncrement() == 0) {
                act();
            }
        }
    }

    /**
     * The loop blocks on a future that a runLater task completes. It therefore relies on the
     * JavaFX thread being free to run that task.
     */
    private void act() {
        myThreads.run(() -> {
            var nowClean = false;
            while (!nowClean) {
                final var dirties = dirty.get(); // Ensure observation to check against here.
                final CompletableFuture<Boolean> nowCleanFut = new CompletableFuture<>();
                // The supplier runs on the background thread, and only its result reaches the
                // JavaFX side.
                T data = observe(() -> actor.sup().get());
                Platform.runLater(() -> {
                    try {
                        observe(() -> actor.op().accept(data));
                    } finally {
                        // This completes even if the consumer throws. It yields true only if no
                        // dirty() call arrived since the count was read.
                        nowCleanFut.complete(dirty.compareAndSet(dirties, 0));
                    }
                });
                try {
                    nowClean = nowCleanFut.get();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored and the loop exits, leaving the counter
                    // nonzero.
                    break;
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static <T> ImmediateFxFlowReactor<T> begin(FxActorRunnable<T> action) {
        ImmediateFxFlowReactor<T> actor = new ImmediateFxFlowReactor<>(action);
        actor.act();
        return actor;
    }

    public static <S> ImmediateFxFlowReactor<S> begin(Supplier<S> sup, Consumer<S> op) {
        return begin(new FxActorRunnable<>(sup, op));
    }

}
