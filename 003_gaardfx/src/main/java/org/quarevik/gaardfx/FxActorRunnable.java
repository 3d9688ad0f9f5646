/*
 * Pairs a supplier of data with a consumer that applies it, as run by the flow reactors.
 */
package org.quarevik.gaardfx;

import java.util.function.Consumer;
import java.util.function.Supplier;

public record FxActorRunnable<T>(Supplier<T> sup, Consumer<T> op) {
}
