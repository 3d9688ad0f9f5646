/*
 * A Function that is also Serializable, so lambdas targeting it can be serialized.
 */
package org.quarevik.relatable.selectors;

import java.io.Serializable;
import java.util.function.Function;

public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {
}
