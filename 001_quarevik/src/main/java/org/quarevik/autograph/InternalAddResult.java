/*
 * Enumerates five outcome labels for adding, finding or removing an object.
 */
package org.quarevik.autograph;

enum InternalAddResult
{
    ADDED,
    PRESENT,
    NOT_PRESENT,
    NOT_RELATABLE,
    REMOVED;
}
