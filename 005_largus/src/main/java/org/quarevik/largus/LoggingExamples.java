/*
 * Runs six demonstrations of the logging framework in a fixed order, separated by blank lines.
 * main first swaps the sinks registered in LogScopes for one console sink. Every example then logs
 * inside a LargusAround.largus().run scope, through the shared static logger or a local one named
 * by a string. The last example briefly replaces that console sink with a MemoryLogSink to read
 * back what was logged, and restores a console sink in a finally block.
 */
package org.quarevik.largus;

import java.util.Random;

/**
 * Examples demonstrating the structured logging framework.
 *
 * <p>This class shows common patterns for using the framework.</p>
 */
public class LoggingExamples {

    /**
     * Named from the class. Examples that want another source name create their own Logger from a
     * string instead.
     */
    private static final Logger log = new Logger(LoggingExamples.class);

    public static void main(String[] args) throws Exception {
        System.out.println("=== Structured Logging Framework Examples ===\n");

        // Replace the configured sinks with a single colorized console sink
        LogScopes.clearSinks();
        LogScopes.addSink(new ConsoleLogSink(true, LogLevel.DEBUG));

        // Example 1: Basic usage
        basicExample();
        System.out.println();

        // Example 2: Nested contexts
        nestedContextExample();
        System.out.println();

        // Example 3: Error handling
        errorHandlingExample();
        System.out.println();

        // Example 4: Breadcrumbs
        breadcrumbExample();
        System.out.println();

        // Example 5: Fluent API
        fluentApiExample();
        System.out.println();

        // Example 6: Testing scenarios
        testingExample();
    }

    /**
     * Example 1: Basic structured logging with context.
     */
    static void basicExample() {
        System.out.println("--- Basic Logging Example ---");

        LargusAround.largus().run(() -> {
            log.info("Starting basic example");
            log.debug("Some debug information");

            // Simulate some work
            processData("sample-data");

            log.info("Basic example complete");
        });
    }

    static void processData(String data) {
        // This local logger shadows the static log field, so these calls go through a logger named
        // DataProcessor rather than the class-named one.
        Logger log = new Logger("DataProcessor");
        log.info("Processing data: %s", data);
        simulateWork(50);
        log.debug("Data processed successfully");
    }

    /**
     * Example 2: Nested contexts for complex operations.
     */
    static void nestedContextExample() {
        System.out.println("--- Nested Context Example ---");

        LargusAround.largus().run(() -> {
            log.info("Handling request");

            // Nested context for database operation
            LargusAround.largus().run(() -> {
                Logger dbLog = new Logger("DatabaseService");
                dbLog.debug("Executing query");
                simulateWork(30);
                dbLog.debug("Query complete");
            });

            // Nested context for cache operation
            LargusAround.largus().run(() -> {
                Logger cacheLog = new Logger("CacheService");
                cacheLog.debug("Updating cache");
                simulateWork(20);
                cacheLog.debug("Cache updated");
            });

            log.info("Request complete");
        });
    }

    /**
     * Example 3: Error handling with context flush.
     */
    static void errorHandlingExample() {
        System.out.println("--- Error Handling Example ---");

        // The lambda always throws, so the catch keeps that exception from ending main if run
        // passes it on. The printed note is a fixed string, not taken from the exception.
        try {
            LargusAround.largus().run(() -> {
                log.info("Starting operation that will fail");
                log.context("Input validation passed");
                log.context("Database connection established");
                simulateWork(50);
                log.debug("About to do risky operation");
                throw new RuntimeException("Something went wrong!");
            });
        } catch (Exception e) {
            System.out.println("(Exception was caught and context was flushed)");
        }
    }

    /**
     * Example 4: Breadcrumb pattern - logging only on error.
     */
    static void breadcrumbExample() {
        System.out.println("--- Breadcrumb Example (No Error - No Breadcrumbs) ---");

        // The two runs are alike except that the second logs an ERROR at item 3. Comparing their
        // output shows how an error inside the scope changes which context entries appear.
        LargusAround.largus().run(() -> {
            log.info("Processing items");

            for (int i = 0; i < 5; i++) {
                log.context("Processing item %d", i);
                simulateWork(10);
            }

            log.info("All items processed");
        });

        System.out.println("\n--- Breadcrumb Example (With Error - Breadcrumbs Shown) ---");

        try {
            LargusAround.largus().run(() -> {
                log.info("Processing items");

                for (int i = 0; i < 5; i++) {
                    log.context("Processing item %d", i);

                    // The loop keeps going after the error, so item 4 is still logged. Nothing
                    // here throws, so the surrounding try matters only if run itself throws.
                    if (i == 3) {
                        log.error("Failed on item %d", i);
                    }
                }
            });
        } catch (Exception e) {
            // Expected
        }
    }

    /**
     * Example 5: Using the fluent API.
     */
    static void fluentApiExample() {
        System.out.println("--- Fluent API Example ---");

        LargusAround.largus().run(() -> {
            log.info("User action");

            // Structured logging with attributes
            log.atInfo()
                .message("User purchase completed")
                .attr("userId", "user-123")
                .attr("orderId", "order-456")
                .attr("amount", 99.99)
                .attr("currency", "USD")
                .log();

            log.atWarn()
                .message("Rate limit approaching")
                .attr("currentRate", 950)
                .attr("limit", 1000)
                .attr("resetTime", "2 minutes")
                .log();
        });
    }

    /**
     * Example 6: Testing scenario using MemoryLogSink.
     */
    static void testingExample() {
        System.out.println("--- Testing Example ---");

        // Capture entries for later inspection
        MemoryLogSink memory = new MemoryLogSink();
        // Called before clearSinks so output still pending from the earlier examples is delivered
        // while the console sink is registered, not after the memory sink replaces it.
        LogScopes.awaitDelivery();
        LogScopes.clearSinks();
        LogScopes.addSink(memory);

        // The finally block puts a console sink back even if the run or the inspection throws, so
        // the memory sink is not left registered.
        try {
            LargusAround.largus().run(() -> {
                log.info("Test operation started");
                log.debug("Debug info");
                log.info("Test operation complete");
            });
            // Waits again before reading the memory sink, which holds only what reached its write
            // or writeImmediate. With the no-argument constructor it keeps entries at TRACE and
            // above, up to 10000, dropping the oldest beyond that.
            LogScopes.awaitDelivery();

            // Now inspect what was logged
            System.out.println("Entry count: " + memory.getEntryCount());
            System.out.println("Has errors: " + memory.hasError());
            // containsMessage is a case-sensitive substring test on each message, so it matches
            // Test operation started.
            System.out.println("Contains 'started': " + memory.containsMessage("started"));

            // Print all entries
            System.out.println("\nCaptured entries:");
            for (LogEntry entry : memory.getEntries()) {
                System.out.println("  - [" + entry.getLevel() + "] " + entry.getMessage());
            }

        } finally {
            // Restore the console sink
            LogScopes.clearSinks();
            LogScopes.addSink(new ConsoleLogSink(true, LogLevel.DEBUG));
        }
    }

    private static void simulateWork(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again for callers to see. The sleep is simply cut short.
            Thread.currentThread().interrupt();
        }
    }

    private static final Random random = new Random();
}
