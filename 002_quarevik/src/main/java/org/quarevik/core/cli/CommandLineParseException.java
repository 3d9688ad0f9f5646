/*
 * Reports a malformed argument list and keeps the full array; it records no stack trace and no
 * suppressed exceptions.
 */
package org.quarevik.core.cli;

public class CommandLineParseException extends Exception {
    private final String[] args;

    public String[] getArgs() {
        return args;
    }

    public CommandLineParseException(String[] args, String msg) {
        super(msg, null, false, false);
        this.args = args;
    }
}
