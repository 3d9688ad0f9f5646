/*
 * Swaps System.out for a PrintStream over a byte buffer while main runs, and restores the old
 * stream in finally even if main throws. The buffer is then returned decoded with the platform
 * default charset. System.out is global, so output from other threads during the run is captured
 * too.
 */
package org.quarevik.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: runs a program's main and returns what it printed. */
public final class StdOut {

    public interface Main {
        void run() throws Exception;
    }

    public static String of(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so println output reaches the buffer without an explicit flush.
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }
}
