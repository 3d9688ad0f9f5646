/*
 * Extends Relatable with untyped add and remove, bulk removal by selectors, and Java
 * serialization.
 */
package org.quarevik.autograph;

import java.io.Serializable;

import org.quarevik.relatable.Relatable;
import org.quarevik.relatable.selectors.Selector;

public interface Autographable<T> extends Relatable<T>, Serializable
{
	boolean addObject(Object obj);

	boolean removeObj(Object obj);

	boolean removeSelected(Selector<T>... select);
}
