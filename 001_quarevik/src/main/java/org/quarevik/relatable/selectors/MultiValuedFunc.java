/*
 * Marks selectors whose extractor yields an iterable of several values per object.
 */
package org.quarevik.relatable.selectors;

import java.util.function.Function;

public interface MultiValuedFunc<T, R, C extends Iterable<R>> extends Selector<T> {
    Function<T, C> getFunc();


}
