/*
 * Pairs a value producer with the consumer that applies it.
 */
package org.quarevik.gaardfx.swing;

import java.util.function.Consumer;
import java.util.function.Supplier;

public record SwingActorRunnable<T>(Supplier<T> sup, Consumer<T> op) {
}
