package org.quarevik.gaardfx.swing;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.quarevik.core.concurrent.AllAsynced;

/**
 * Asynchronous execution and swing view thread coordination methods.
 */
public interface SwingAsynced extends AllAsynced {

    /**
     * Execute {@link Runnable} r on Swing view thread.
     *
     * Runnables are always wrapped in propagation advice to maintain thread context.
     * Propagation is active during the entire operation including Swing thread switching.
     */
    void swing(Runnable r);

    /**
     * Execute 'run' asynchronously, then 'swingRunner' on view thread, following execution.
     *
     * Runnables are always wrapped in propagation advice to maintain thread context.
     * Propagation is active during the entire operation including Swing thread switching.
     */
    void runAndSwing(Runnable run, Runnable swingRunner);

    /**
     * Execute 'sup' asynchronously, then 'swingFunc' on view thread, passing the value that was returned from 'sup' to 'swingFunc'.
     *
     * Runnables are always wrapped in propagation advice to maintain thread context.
     * Propagation is active during the entire operation including Swing thread switching.
     */
    <T> void runAndSwing(Supplier<T> sup, Consumer<T> swingFunc);

}
