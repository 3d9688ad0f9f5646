/*
 * Identifier holding a Long, ordered numerically through the inherited compareTo.
 */
package org.quarevik.relatable.keys;

public record LongID(Long idValue) implements ID<Long> {
    
}
