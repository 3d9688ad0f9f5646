package org.quarevik.gaardfx.swing;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.aspects.PropagationAdvice;
import org.quarevik.core.concurrent.ThreadsAsynced;
import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DirtyState;
import org.quarevik.core.databox.StreamObserver;

/**
 * Adds a Swing-thread hand-off to ThreadsAsynced; the work before the hand-off goes through
 * this.run.
 */
public class SwingThreadsAsynced extends ThreadsAsynced implements SwingAsynced {

    @Override
    public void swing(Runnable r) {
        SwingUtilities.invokeLater(PropagationAdvice.wrapForPropagation(r));
    }

    @Override
    public void runAndSwing(Runnable runner, Runnable swingRun){
        // Captured on the calling thread before this.run switches threads, so the worker runs
        // inside the caller's propagated context.
        AroundAdvice advice=PropagationAdvice.forPropagation();

        this.run(
            () -> advice.run(
                () -> {
                    try {
                        runner.run();
                        // Reached only if runner returns normally; an exception skips the Swing
                        // step and is just printed.
                        swingWithObserverTransfer(swingRun);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }));
    }

    @Override
    public <T> void runAndSwing(Supplier<T> sup, Consumer<T> swingFunc) {
        AroundAdvice advice=PropagationAdvice.forPropagation();

        this.run(
            () -> advice.run(
                () -> {
                    try {
                        T out = sup.get();
                        // A null result is passed to swingFunc unchanged.
                        swingWithObserverTransfer(swingFunc, out);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }));
    }

    /**
     * Schedules the runnable for Swing thread with observer transfer.
     * The observer is captured on the calling thread and transferred to the Swing thread,
     * ensuring observer propagation across async boundaries.
     */
    private void swingWithObserverTransfer(Runnable r) {
        // Apply propagation advice around the inner runnable
        Runnable advised = PropagationAdvice.wrapForPropagation(r);

        // Read on the worker thread, inside the advice, because the Swing thread would otherwise
        // see its own current observers.
        DirtyState currentObserver = Boxes.getCurrentObserver();
        StreamObserver currentStreamObserver = Boxes.getCurrentStreamObserver();
        SwingUtilities.invokeLater(() -> {
            // A real DirtyState observer takes priority; the stream observer is used only when
            // there is none.
            if (!Boxes.isNullObs(currentObserver)) {
                Boxes.runWithObserver(currentObserver, advised);
            } else if (currentStreamObserver != null) {
                Boxes.withStreamObserver(currentStreamObserver, advised);
            } else {
                advised.run();
            }
        });
    }

    /**
     * Schedules the consumer with observer transfer for Swing thread.
     * The observer is captured on the calling thread and transferred to the Swing thread,
     * ensuring observer propagation across async boundaries.
     */
    private <T> void swingWithObserverTransfer(Consumer<T> swingFunc, T out) {
        // Apply propagation advice around the consumer
        Runnable advised = PropagationAdvice.wrapForPropagation(() -> swingFunc.accept(out));

        DirtyState currentObserver = Boxes.getCurrentObserver();
        StreamObserver currentStreamObserver = Boxes.getCurrentStreamObserver();
        SwingUtilities.invokeLater(() -> {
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
