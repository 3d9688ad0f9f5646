package org.quarevik.largus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A log sink that stores entries in memory.
 *
 * <p>Useful for:</p>
 * <ul>
 *   <li>Unit testing - verify what was logged</li>
 *   <li>Debugging - inspect logs programmatically</li>
 *   <li>Ring buffer - keep only recent logs</li>
 * </ul>
 *
 * <h3>Testing Example</h3>
 * <pre>{@code
 * // Setup
 * MemoryLogSink memory = new MemoryLogSink();
 * LogScopes.addSink(memory);
 *
 * // Execute code that logs
 * operation.run();
 *
 * // Verify
 * assertTrue(memory.containsMessage("Started operation"));
 * assertEquals(2, memory.getEntryCount());
 * assertFalse(memory.hasError());
 *
 * // Cleanup
 * LogScopes.clearSinks();
 * }</pre>
 */
public class MemoryLogSink implements LogSink {

    /**
     * Copy-on-write lists let readers stream a stable snapshot while writers append. Every add and
     * every trimmed removal copies the array, so the cost of a write grows with the list size.
     */
    private final List<LogEntry> entries = new CopyOnWriteArrayList<>();
    /**
     * Only entries are trimmed. Batches keep their own copies until clear() is called.
     */
    private final List<ContextBatch> batches = new CopyOnWriteArrayList<>();
    private final LogLevel minimumLevel;
    /**
     * Upper bound on retained entries. With 0, every write leaves entries empty.
     */
    private final int maxEntries;

    /**
     * Creates a memory sink with a capacity of 10000 entries and TRACE minimum level.
     */
    public MemoryLogSink() {
        this(LogLevel.TRACE, 10000);
    }

    /**
     * Creates a memory sink with custom minimum level and default capacity.
     */
    public MemoryLogSink(LogLevel minimumLevel) {
        this(minimumLevel, 10000);
    }

    /**
     * Creates a memory sink with custom settings.
     *
     * @param minimumLevel the minimum log level to capture
     * @param maxEntries maximum number of entries to retain
     */
    public MemoryLogSink(LogLevel minimumLevel, int maxEntries) {
        this.minimumLevel = minimumLevel;
        this.maxEntries = maxEntries;
    }

    @Override
    public LogLevel getMinimumLevel() {
        return minimumLevel;
    }

    @Override
    public void write(List<LogEntry> newEntries, String contextId, LogLevel overallLevel) {
        // Empty lists are dropped before any batch is recorded. The level check uses the batch's
        // overall level, so a passing batch stores all its entries, even ones below minimumLevel.
        if (newEntries.isEmpty() || !overallLevel.meetsThreshold(minimumLevel)) {
            return;
        }

        // Store individual entries
        entries.addAll(newEntries);

        // Store batch info
        batches.add(new ContextBatch(contextId, newEntries, overallLevel));

        // Trim if needed
        trimIfNeeded();
    }

    @Override
    public void writeImmediate(LogEntry entry) {
        // Immediate entries are filtered one by one and are recorded without a batch.
        if (entry.getLevel().meetsThreshold(minimumLevel)) {
            entries.add(entry);
            trimIfNeeded();
        }
    }

    /**
     * Drops the oldest entries first. With maxEntries 3 and 2 stored, a batch of 3 gives 5
     * entries, and the two oldest are removed.
     */
    private void trimIfNeeded() {
        while (entries.size() > maxEntries) {
            entries.removeFirst();
        }
    }

    // === QUERY METHODS ===

    /**
     * Returns all captured entries in order.
     */
    public List<LogEntry> getEntries() {
        // Snapshot copy, so later writes or trims do not show through the returned list.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /**
     * Returns entries matching a predicate.
     */
    public List<LogEntry> getEntries(Predicate<LogEntry> filter) {
        return entries.stream()
            .filter(filter)
            .collect(Collectors.toList());
    }

    /**
     * Returns entries at exactly the given level.
     */
    public List<LogEntry> getEntriesAtLevel(LogLevel level) {
        return getEntries(e -> e.getLevel() == level);
    }

    /**
     * Returns entries from a specific logger.
     */
    public List<LogEntry> getEntriesFromLogger(String loggerName) {
        // loggerName must not be null. Entries with a null logger name never match.
        return getEntries(e -> loggerName.equals(e.getLoggerName()));
    }

    /**
     * Returns entries from a specific context.
     */
    public List<LogEntry> getEntriesFromContext(Object contextId) {
        // Substring match on toString(), so id "12" also matches "112". contextId must not be
        // null.
        return getEntries(e -> e.getContextId().toString().contains(contextId.toString()));
    }

    /**
     * Returns all context batches in order.
     */
    public List<ContextBatch> getBatches() {
        return Collections.unmodifiableList(new ArrayList<>(batches));
    }

    /**
     * Returns the total number of captured entries.
     */
    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Returns the count of entries at ERROR level.
     */
    public int getErrorCount() {
        // Counts only entries whose level is exactly ERROR, while hasError() goes by
        // LogEntry.isError().
        return (int) entries.stream().filter(e -> e.getLevel() == LogLevel.ERROR).count();
    }

    /**
     * Returns true if any error entries were captured.
     */
    public boolean hasError() {
        return entries.stream().anyMatch(LogEntry::isError);
    }

    /**
     * Returns true if any entry contains the given message substring.
     */
    public boolean containsMessage(String substring) {
        // Entries with a null message are skipped rather than failing.
        return entries.stream()
            .anyMatch(e -> e.getMessage() != null && e.getMessage().contains(substring));
    }

    /**
     * Returns the first entry matching a message substring, or null.
     */
    public LogEntry findByMessage(String substring) {
        return entries.stream()
            .filter(e -> e.getMessage() != null && e.getMessage().contains(substring))
            .findFirst()
            .orElse(null);
    }

    /**
     * Returns the last entry, or null if empty.
     */
    public LogEntry getLastEntry() {
        return entries.isEmpty() ? null : entries.getLast();
    }

    /**
     * Returns the first entry, or null if empty.
     */
    public LogEntry getFirstEntry() {
        return entries.isEmpty() ? null : entries.getFirst();
    }

    // === UTILITY METHODS ===

    /**
     * Clears all captured entries.
     */
    public void clear() {
        entries.clear();
        batches.clear();
    }

    /**
     * Asserts that a message was logged. Throws AssertionError if not.
     */
    public void assertContainsMessage(String message) {
        if (!containsMessage(message)) {
            throw new AssertionError(
                "Expected log message containing: " + message +
                "\nActual messages: " + entries.stream()
                    .map(LogEntry::getMessage)
                    .collect(Collectors.toList())
            );
        }
    }

    /**
     * Asserts that an error was logged. Throws AssertionError if not.
     */
    public void assertHasError() {
        if (!hasError()) {
            throw new AssertionError("Expected an error to be logged, but none was found");
        }
    }

    /**
     * Asserts that no errors were logged. Throws AssertionError if some were.
     */
    public void assertNoErrors() {
        if (hasError()) {
            List<LogEntry> errors = getEntriesAtLevel(LogLevel.ERROR);
            throw new AssertionError(
                "Expected no errors, but found: " +
                errors.stream().map(LogEntry::getMessage).collect(Collectors.toList())
            );
        }
    }

    /**
     * Asserts that exactly N entries were captured.
     */
    public void assertEntryCount(int expected) {
        if (entries.size() != expected) {
            throw new AssertionError(
                "Expected " + expected + " entries, but found " + entries.size()
            );
        }
    }

    /**
     * Represents a batch of entries from a single context.
     */
    public record ContextBatch(String contextId, List<LogEntry> entries, LogLevel level) {
        public ContextBatch {
            // List.copyOf makes the stored list immutable and rejects null elements. Because
            // entries.addAll runs first, a batch holding a null is already in entries when this
            // throws.
            entries = List.copyOf(entries);
        }
    }
}
