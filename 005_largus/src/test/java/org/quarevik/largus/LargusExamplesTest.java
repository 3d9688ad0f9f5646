/*
 * Runs the example programs with System.out captured and checks key lines of what they print. One
 * check is that the testing example counts only its own two entries, even while earlier scopes
 * wait behind a slow sink.
 */
package org.quarevik.largus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The two example programs print what their comments describe. */
class LargusExamplesTest {

    /**
     * Like Runnable, but lets the example mains throw checked exceptions.
     */
    interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps in an autoflushing stream over a buffer and restores the real System.out in finally,
     * even when the program throws.
     */
    static String output(Main main) throws Exception {
        var out = System.out;
        var text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return text.toString();
    }

    @AfterEach
    void reset() {
        // Undoes the sink changes made here so later tests start from the defaults.
        LogScopes.resetToDefaults();
    }

    @Test
    void examplesRun() throws Exception {
        String out = output(() -> LoggingExamples.main(new String[0]));
        assertTrue(out.contains("Failed on item 3"), out);
        assertTrue(out.contains("""
            Entry count: 2
            Has errors: false
            Contains 'started': true

            Captured entries:
              - [INFO] Test operation started
              - [INFO] Test operation complete
            """), out);

        // A scope still queued behind a slow sink must not reach the example's memory sink
        LogScopes.clearSinks();
        // Each write parks for 0.3 s, so the second scope below is still queued when the example
        // runs.
        LogScopes.addSink((entries, id, level) -> LockSupport.parkNanos(300_000_000));
        var log = new Logger("earlier");
        LargusAround.largus().run(() -> log.info("slow"));
        LargusAround.largus().run(() -> log.info("queued"));
        assertTrue(output(LoggingExamples::testingExample).contains("Entry count: 2\n"));

        String config = output(() -> LoggingConfigExample.main(new String[0]));
        assertTrue(config.contains("filename=/var/log/app/app.log}"), config);
        assertTrue(config.contains("  filename: /var/log/app/errors.log\n  maxSize: null"), config);
    }
}
