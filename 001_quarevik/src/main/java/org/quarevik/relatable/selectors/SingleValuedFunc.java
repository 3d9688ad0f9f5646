/*
 * Marks selectors whose extractor yields exactly one value per object, exposed through getFunc.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;

public interface SingleValuedFunc<T, R> extends Selector<T> {
    Function<T, R> getFunc();
}
