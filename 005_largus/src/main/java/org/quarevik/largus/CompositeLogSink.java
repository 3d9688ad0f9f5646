package org.quarevik.largus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A composite sink that forwards entries to multiple sinks.
 * <p>
 * Allows routing to console, files, etc. simultaneously.
 * <p>
 * Example usage:
 * <pre>{@code
 * CompositeLogSink sink = CompositeLogSink.of(
 *     new ConsoleLogSink(),
 *     FileLogSink.builder()
 *         .path("logs/app.log")
 *         .rotateDaily(true)
 *         .build()
 * );
 * }</pre>
 *
 * Or build incrementally:
 * <pre>{@code
 * CompositeLogSink composite = new CompositeLogSink()
 *     .addSink(new ConsoleLogSink())
 *     .addSink(fileSink);
 * }</pre>
 */
public class CompositeLogSink implements LogSink {

    /**
     * Copy-on-write list, so each loop below iterates a snapshot. An addSink or removeSink during
     * a dispatch does not throw, and it takes effect on the next call.
     */
    private final List<LogSink> sinks;
    /**
     * Volatile so that a level recomputed by addSink or removeSink on one thread is seen by write
     * on another.
     */
    private volatile LogLevel minimumLevel;

    /**
     * Creates an empty composite sink.
     * Use {@link #addSink(LogSink)} to add sinks.
     */
    public CompositeLogSink() {
        this.sinks = new CopyOnWriteArrayList<>();
        this.minimumLevel = LogLevel.TRACE;
    }

    /**
     * Creates a composite sink with the given sinks.
     *
     * @param sinks the sinks to include
     */
    public CompositeLogSink(List<LogSink> sinks) {
        // Copies the given list. An empty list leaves the level at ERROR, while the no-argument
        // constructor starts at TRACE until the first add or remove.
        this.sinks = new CopyOnWriteArrayList<>(sinks);
        recalculateMinimumLevel();
    }

    /**
     * Creates a composite sink with the given sinks.
     *
     * @param sinks the sinks to include
     * @return a new composite log sink
     */
    public static CompositeLogSink of(LogSink... sinks) {
        // List.of rejects a null element with NullPointerException.
        return new CompositeLogSink(List.of(sinks));
    }

    /**
     * Adds a sink to the composite.
     *
     * @param sink the sink to add
     * @return this composite sink for chaining
     */
    public CompositeLogSink addSink(LogSink sink) {
        sinks.add(sink);
        recalculateMinimumLevel();
        return this;
    }

    /**
     * Removes a sink from the composite.
     *
     * @param sink the sink to remove
     * @return this composite sink for chaining
     */
    public CompositeLogSink removeSink(LogSink sink) {
        sinks.remove(sink);
        recalculateMinimumLevel();
        return this;
    }

    /**
     * Returns the list of sinks in this composite.
     *
     * @return a copy of the sinks
     */
    public List<LogSink> getSinks() {
        return new ArrayList<>(sinks);
    }

    /**
     * Keeps the sink level with the highest getSeverity() value, with ERROR as the floor. Sink
     * levels are read only here, so a later change inside a sink is not seen until the next add or
     * remove.
     */
    private void recalculateMinimumLevel() {
        LogLevel min = LogLevel.ERROR; // Start with most restrictive
        for (LogSink sink : sinks) {
            if (sink.getMinimumLevel().getSeverity() > min.getSeverity()) {
                min = sink.getMinimumLevel();
            }
        }
        this.minimumLevel = min;
    }

    @Override
    public LogLevel getMinimumLevel() {
        return minimumLevel;
    }

    @Override
    public void write(List<LogEntry> entries, String contextId, LogLevel overallLevel) {
        // Only the composite-wide level is checked here. Each sink applies its own threshold
        // inside write, whereas writeImmediate filters per sink.
        if (entries.isEmpty() || !overallLevel.meetsThreshold(minimumLevel)) {
            return;
        }

        // Dispatch to all configured sinks
        for (LogSink sink : sinks) {
            // A failing sink is reported on stderr and the remaining sinks still get the batch.
            // Errors are not caught.
            try {
                sink.write(entries, contextId, overallLevel);
            } catch (Exception e) {
                // Log to stderr and continue with other sinks
                System.err.println("Sink error: " + e.getMessage());
            }
        }
    }

    @Override
    public void writeImmediate(LogEntry entry) {
        // Write to each sink whose minimum level the entry meets
        for (LogSink sink : sinks) {
            try {
                if (entry.getLevel().meetsThreshold(sink.getMinimumLevel())) {
                    sink.writeImmediate(entry);
                }
            } catch (Exception e) {
                System.err.println("Sink error: " + e.getMessage());
            }
        }
    }

    @Override
    public void flush() {
        // Every sink is flushed even if an earlier one throws.
        for (LogSink sink : sinks) {
            try {
                sink.flush();
            } catch (Exception e) {
                // Ignore flush errors
            }
        }
    }

    @Override
    public void close() {
        // Every sink is closed even if an earlier one throws.
        for (LogSink sink : sinks) {
            try {
                sink.close();
            } catch (Exception e) {
                // Ignore close errors
            }
        }
    }
}
