/*
 * Adds JavaFX-thread scheduling to ThreadsAsynced. Each task is wrapped with PropagationAdvice, so
 * context captured on the submitting thread travels to the thread that runs it. The runAndFx
 * variants run work through this.run and then queue a follow-up on the JavaFX thread. They carry
 * along whichever observer, plain or stream, was current on the worker thread.
 */
package org.quarevik.gaardfx;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.aspects.PropagationAdvice;
import org.quarevik.core.concurrent.ThreadsAsynced;
import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DirtyState;
import org.quarevik.core.databox.StreamObserver;

public class FxThreadsAsynced extends ThreadsAsynced implements FxAsynced {

    @Override
    public void fx(Runnable r) {
        Platform.runLater(PropagationAdvice.wrapForPropagation(r));
    }

    @Override
    public void runAndFx(Runnable r, Runnable fxTask) {
        // The advice is captured on the calling thread, before the hand-off, so the background
        // task runs within the caller's context.
        AroundAdvice advice = PropagationAdvice.forPropagation();
        this.run(() -> {
            advice.run(() -> {
                try {
                    r.run();
                    // If r throws, the exception is only printed and fxTask is never queued.
                    fxWithObserverTransfer(fxTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    @Override
    public <T> void runAndFx(Supplier<T> sup, Consumer<T> fxFunc) {
        AroundAdvice advice = PropagationAdvice.forPropagation();
        this.run(() -> {
            advice.run(() -> {
                try {
                    T out = sup.get();
                    // The supplier's result is passed to fxFunc. If sup throws, nothing is queued.
                    fxWithObserverTransfer(fxFunc, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * The observers are read on the worker thread before posting, because the JavaFX thread would
     * otherwise see its own current observer. A plain observer is preferred. A stream observer is
     * used only when Boxes reports the plain one as the null observer.
     */
    private void fxWithObserverTransfer(Runnable r) {
        Runnable advised = PropagationAdvice.wrapForPropagation(r);
        DirtyState currentObserver = Boxes.getCurrentObserver();
        StreamObserver currentStreamObserver = Boxes.getCurrentStreamObserver();
        Platform.runLater(() -> {
            if (!Boxes.isNullObs(currentObserver)) {
                Boxes.runWithObserver(currentObserver, advised);
            } else if (currentStreamObserver != null) {
                Boxes.withStreamObserver(currentStreamObserver, advised);
            } else {
                advised.run();
            }
        });
    }

    private<T> void fxWithObserverTransfer(Consumer<T> fxFunc, T out) {
        Runnable advised = PropagationAdvice.wrapForPropagation(() -> fxFunc.accept(out));
        DirtyState currentObserver = Boxes.getCurrentObserver();
        StreamObserver currentStreamObserver = Boxes.getCurrentStreamObserver();
        Platform.runLater(() -> {
            if (!Boxes.isNullObs(currentObserver)) {
                Boxes.runWithObserver(currentObserver, () -> advised.run());
            } else if (currentStreamObserver != null) {
                Boxes.withStreamObserver(currentStreamObserver, () -> advised.run());
            } else {
                advised.run();
            }
        });
    }
}
