/*
 * Buffers log entries for one named scope and hands them to LogScopes.writeTo in batches.
 * LogScopes' actor calls addEntry and complete as messages arrive. A batch is written when an
 * error arrives, when more than 100 entries are buffered, or on completion, subject to the flush
 * behavior. Each batch is prefixed with the parent's still-buffered entries logged before this
 * context's first message was handled. Attributes are inherited along the parent chain.
 */
package org.quarevik.largus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LogContext {
    private static final String FLUSH = "FLUSH";
    /**
     * Counter shared by every generateId call; each call takes the current value and then advances
     * it, starting from 1.
     */
    private static volatile int nameCount = 1;
    private final String name;
    /**
     * Slash-joined chain of ancestor names ending in this name, e.g. parent "Auto-1" and child
     * "job" give "Auto-1/job"; it is stamped on entries and passed with each batch.
     */
    private final String fullId;
    private final LogContext parent;
    private Instant startTime;
    private final Map<String, Object> attributes;
    /**
     * The parent's absolute entry position when this context's first message was handled on the
     * LogScopes actor, -1 before that, used to prepend the parent's earlier entries at flush.
     */
    private int parentEntryIndex = -1;
    /**
     * Entries already written and cleared; adding it to the buffer size keeps positions absolute
     * after flushes.
     */
    private int flushedEntryCount = 0;

    // Mutable state
    private final List<LogEntry> entries = new LinkedList<>();
    /**
     * Most severe level seen since the last flush attempt; it starts at CONTEXT, returns to
     * CONTEXT after each flush attempt, and is passed along with every batch.
     */
    private LogLevel highestSeverity;
    /**
     * Atomic so that only one complete call flushes; once it is set, addEntry sends new entries
     * straight to the sinks.
     */
    private final AtomicBoolean completed;
    /**
     * ALWAYS writes each batch, and ON_ERROR writes only when ERROR was seen since the last flush
     * attempt. Otherwise entries stay buffered until completion, where they are dropped unwritten.
     */
    private volatile FlushBehavior flushBehavior = FlushBehavior.ALWAYS;

    public enum FlushBehavior {
        ALWAYS,
        ON_ERROR,
        NEVER
    }

    LogContext(LogContext parent) {
        this(generateId(), parent);
    }

    LogContext(String id, LogContext parent) {
        this.name = Objects.requireNonNull(id, "id cannot be null");
        this.parent = parent;
        this.startTime = Instant.now();
        this.highestSeverity = LogLevel.CONTEXT;
        this.completed = new AtomicBoolean(false);
        this.attributes = Collections.synchronizedMap(new LinkedHashMap<>());

        if (parent != null) {
            this.fullId = parent.fullId + "/" + id;
        } else {
            this.fullId = id;
        }
    }

    LogContext startContext() {
        // Fresh state with the same name, parent and attributes. parentEntryIndex is taken anew
        // from the parent when the fresh context's first message is handled.
        var context = new LogContext(name, parent);
        // Copies only this context's own attributes; inherited ones are still read through the
        // shared parent.
        context.attributes.putAll(attributes);
        return context;
    }

    private void takeParentEntryIndex() {
        // Runs on the LogScopes actor, after the parent's entries sent before this message were
        // added. Counts both buffered and already flushed entries, so the index stays absolute
        // across parent flushes.
        if (parentEntryIndex < 0 && parent != null) {
            parentEntryIndex = parent.getCurrentEntryIndex();
        }
    }

    int getCurrentEntryIndex() {
        // position of the next entry, counting entries already flushed
        return entries.size() + flushedEntryCount;
    }

    public static String generateId() {
        return "Auto-" + (nameCount++);
    }

    public static String generateId(String prefix) {
        return prefix + "-" + (nameCount++);
    }

    public String getName() {
        return name;
    }

    public String getFullId() {
        return fullId;
    }

    public LogContext getParent() {
        return parent;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public LogLevel getHighestSeverity() {
        return highestSeverity;
    }

    public boolean hasError() {
        return highestSeverity == LogLevel.ERROR;
    }

    public boolean isCompleted() {
        return completed.get();
    }

    public LogContext setAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    public Object getAttribute(String key) {
        // A key that is absent or mapped to null is looked up in the parent, and so on up the
        // chain; the result is null if no ancestor has it.
        var value = attributes.get(key);
        if (value == null && parent != null) {
            return parent.getAttribute(key);
        }
        return value;
    }

    public Map<String, Object> getAllAttributes() {
        // Merges from the root down, so a key set closer to this context overrides the same key in
        // an ancestor; the caller gets a read-only copy.
        var all = new LinkedHashMap<String, Object>();
        if (parent != null) {
            all.putAll(parent.getAllAttributes());
        }
        all.putAll(attributes);
        return Collections.unmodifiableMap(all);
    }

    public LogContext setFlushBehavior(FlushBehavior behavior) {
        this.flushBehavior = Objects.requireNonNull(behavior);
        return this;
    }

    public void addEntry(LogEntry entry) {
        // Runs first so the parent position is recorded on the first message handled, even when
        // this context is already completed.
        takeParentEntryIndex();
        if (completed.get()) {
            LogScopes.writeImmediate(entry);
            return;
        }
        // Inherited attributes go in first and the entry's own win on a clash. The merge is
        // skipped when this context has no attributes of its own, even if ancestors do.
        var contextualEntry = entry.toBuilder().contextId(fullId).build();
        if (!attributes.isEmpty()) {
            var combined = new LinkedHashMap<>(getAllAttributes());
            combined.putAll(entry.getAttributes());
            contextualEntry = contextualEntry.toBuilder().attributes(combined).build();
        }
        entries.add(contextualEntry);
        updateHighestSeverity(entry.getLevel());
        // If shouldFlush is false and the context is not completed, the buffer keeps growing past
        // 100, and each later entry tries to flush again.
        if (entry.isError() || entries.size() > 100) {
            flush();
        }
    }

    private void updateHighestSeverity(LogLevel newLevel) {
        // A level replaces the current one only when its getSeverity value is lower, so lower
        // values rank as more severe.
        if (newLevel.getSeverity() < highestSeverity.getSeverity()) {
            highestSeverity = newLevel;
        }
    }

    public void complete() {
        takeParentEntryIndex();
        if (completed.compareAndSet(false, true)) {
            flush();
        }
    }

    private void flush() {
        if (shouldFlush()) {
            // The copy keeps the batch apart from the clear below; the parent's earlier entries
            // are inserted at its front.
            var toFlush = getParentEntries(new ArrayList<>(entries));
            flushedEntryCount += entries.size();
            entries.clear();
            LogScopes.writeTo(toFlush, fullId, highestSeverity);
        } else if (completed.get()) {
            entries.clear();
        }
        highestSeverity = LogLevel.CONTEXT;
    }

    private boolean shouldFlush() {
        return switch (flushBehavior) {
            case ALWAYS -> true;
            case ON_ERROR -> hasError();
            case NEVER -> false;
        };
    }

    /**
     * Only the immediate parent contributes, because the private overload does not recurse. The
     * same list is returned with the parent's entries at its front.
     */
    List<LogEntry> getParentEntries(List<LogEntry> toFlush) {
        if (parent != null) {
            parent.getParentEntries(parentEntryIndex, toFlush);
        }
        return toFlush;
    }

    private void getParentEntries(int parentEntryIndex, List<LogEntry> toFlush) {
        // Turns the absolute index into a position in the parent's buffer. For example, index 5
        // with 3 flushed and 4 buffered gives 2, so the parent's first 2 buffered entries are
        // prepended. Zero or less, including the unset -1, adds nothing.
        var idx = parentEntryIndex - flushedEntryCount;
        if (idx > 0) {
            toFlush.addAll(0, entries.subList(0, Math.min(idx, entries.size())));
        }
    }

    @Override
    public String toString() {
        return "LogContext{" +
                "id='" + fullId + '\'' +
                ", entries=" + entries.size() +
                ", highestSeverity=" + highestSeverity +
                ", completed=" + completed.get() +
                '}';
    }
}
