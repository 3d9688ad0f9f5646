/*
 * Implemented by objects that expose an identifier through id().
 */
package org.quarevik.relatable.keys;

public interface HasID {

    ID<?> id();
}
