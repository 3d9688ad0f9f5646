/*
 * Declares one void, no-argument verification method for implementers to supply.
 */
package org.quarevik.relatable;

public
interface SerializationSupport {
    void verifyFromSerializedForm();
}
