/*
 * Re-runs a supplier-then-consumer pair each time it is marked dirty. The supplier runs on the
 * debouncer's thread, and its result goes to the consumer on the JavaFX thread. Both calls go
 * through the inherited observe. An atomic counter records dirty() calls, so changes that arrive
 * during a run cause another pass rather than being lost. begin builds the reactor and starts the
 * first run.
 */
package org.quarevik.gaardfx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.quarevik.core.concurrent.QueueDebouncer;
import org.quarevik.core.databox.DirtyState;

public class DebouncedFxFlowReactor<T> implements DirtyState {

    private boolean closed = false;
    /**
     * Starts at 1, so the first run is already counted as pending and dirty() calls made before it
     * do not schedule a second one. Constructing without begin leaves it at 1, so nothing ever
     * runs.
     */
    private final AtomicInteger dirty = new AtomicInteger(1);
    private final FxActorRunnable<T> actor;
    private final QueueDebouncer deb;

    public DebouncedFxFlowReactor(FxActorRunnable<T> actor) {
        this.actor = actor;
        // The loop repeats until a pass finishes with no dirty() calls during it. Each pass blocks
        // this thread until the JavaFX side completes the future.
        deb = new QueueDebouncer(() -> {
                var nowClean = false;
                while (!nowClean) {
                    final var dirties = dirty.get(); // Ensure observation to check against here.
                    final CompletableFuture<Boolean> nowCleanFut = new CompletableFuture<>();
                    // The supplier is called here, off the JavaFX thread, and only its result is
                    // handed to the consumer.
                    T data = observe(() -> actor.sup().get());
                    Platform.runLater(() -> {
                        try {
                            observe(() -> actor.op().accept(data));
                        } finally {
                            // The counter resets only if it still holds the value read at the
                            // start of the pass. Example: the pass reads 1, and two dirty() calls
                            // raise it to 3. The CAS(1,0) fails, the loop runs again and reads 3,
                            // then CAS(3,0) succeeds.
                            nowCleanFut.complete(dirty.compareAndSet(dirties, 0));
                        }
                    });
                    try {
                        // The future is completed in a finally block, so this wait ends even when
                        // the consumer throws.
                        nowClean = nowCleanFut.get();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        // On interrupt, the flag is restored and the loop stops, leaving the
                        // counter nonzero.
                        break;
                    } catch (ExecutionException ex) {
                        ex.printStackTrace();
                    }
                }
        },10L);
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only the move from 0 to 1 schedules work. Later calls just raise the counter, which the
     * running pass's compare-and-set then detects.
     */
    public void dirty() {
        if (!closed) {
            if (dirty.getAndIncrement() == 0) {
                act();
            }
        }
    }

    private void act() {
        deb.debounce();
    }

    public static <S> DebouncedFxFlowReactor<S> begin(FxActorRunnable<S> action) {
        DebouncedFxFlowReactor<S> actor = new DebouncedFxFlowReactor<>(action);
        actor.act();
        return actor;
    }

    public static <S> DebouncedFxFlowReactor<S> begin(Supplier<S> sup, Consumer<S> op) {
        return begin(new FxActorRunnable<>(sup, op));
    }

}
