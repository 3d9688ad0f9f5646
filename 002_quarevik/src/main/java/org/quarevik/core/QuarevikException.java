/*
 * Unchecked exception carrying only a message.
 */
package org.quarevik.core;

public class QuarevikException extends RuntimeException {
    
    public QuarevikException(String msg) { super(msg); }
}
