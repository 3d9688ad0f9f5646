/*
 * Adds JavaFX-thread scheduling, alone or after background work, to AllAsynced.
 */
package org.quarevik.gaardfx;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.quarevik.core.concurrent.AllAsynced;

public interface FxAsynced extends AllAsynced {
    public void fx(Runnable task);

    public void runAndFx(Runnable task, Runnable fxTask);

    public <T> void runAndFx(Supplier<T> sup, Consumer<T> fxFunc);
}
