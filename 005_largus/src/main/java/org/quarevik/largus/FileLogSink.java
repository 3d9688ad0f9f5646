/*
 * Writes formatted log entries to a file, either on the caller's thread or through an unbounded
 * queue drained by one virtual writer thread. Both paths end in doWrite, which holds writeLock,
 * lets checkRotation swap in a new file when the size limit is reached or the day has changed,
 * then appends and flushes. openWriter picks the target through getRotatedPath and replaces the
 * shared writer, path, size and date fields under the same lock. close stops the loop, waits up to
 * five seconds for the queue to drain, then closes the writer.
 */
package org.quarevik.largus;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File-based log sink with optional rotation.
 * <p>
 * Example usage:
 * <pre>{@code
 * FileLogSink sink = FileLogSink.builder()
 *     .path("logs/application.log")
 *     .maxFileSize(10 * 1024 * 1024)  // 10MB
 *     .rotateDaily(true)
 *     .build();
 * }</pre>
 */
public class FileLogSink implements LogSink {

    private static final DateTimeFormatter FILE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Path basePath;
    private final long maxFileSize;
    private final boolean rotateDaily;
    private final LogLevel minimumLevel;
    private final boolean async;

    private volatile Writer writer;
    private volatile Path currentPath;
    /**
     * Starts at the file's existing size when opened, then grows by content.length() per write,
     * which counts characters rather than encoded bytes.
     */
    private volatile long currentSize;
    private volatile LocalDateTime currentDate;
    /**
     * Serializes doWrite, openWriter, flush and close, so a rotation never swaps the writer in the
     * middle of another write.
     */
    private final Object writeLock = new Object();

    // Async writing
    private final BlockingQueue<WriteTask> writeQueue;
    private final Thread writerThread;
    private final AtomicBoolean running = new AtomicBoolean(true);

    private FileLogSink(Builder builder) {
        this.basePath = builder.path;
        this.maxFileSize = builder.maxFileSize;
        this.rotateDaily = builder.rotateDaily;
        this.minimumLevel = builder.minimumLevel;
        this.async = builder.async;

        // writeQueue is assigned before the thread starts because writerLoop reads it immediately.
        if (async) {
            this.writeQueue = new LinkedBlockingQueue<>();
            this.writerThread = Thread.ofVirtual()
                    .name("FileLogSink-Writer")
                    .start(this::writerLoop);
        } else {
            this.writeQueue = null;
            this.writerThread = null;
        }

        // A failure to open aborts construction with an unchecked exception, so build() never
        // returns a sink without an open file.
        try {
            openWriter();
        } catch (IOException e) {
            throw new RuntimeException("Failed to open log file: " + basePath, e);
        }
    }

    @Override
    public LogLevel getMinimumLevel() {
        return minimumLevel;
    }

    @Override
    public void write(List<LogEntry> entries, String contextId, LogLevel overallLevel) {
        // An OFF minimum or an empty batch writes nothing.
        if (minimumLevel == LogLevel.OFF || entries.isEmpty()) {
            return;
        }

        // The whole batch is judged by overallLevel alone; once it passes, every entry in it is
        // written, including entries below minimumLevel.
        if (!overallLevel.meetsThreshold(minimumLevel)) {
            return;
        }

        // Format the entire context block
        StringBuilder sb = new StringBuilder();

        // The header and footer appear only for batches of more than one entry with a non-null
        // context id; a single entry is written as a bare line, and only ERROR adds a tag.
        if (entries.size() > 1 && contextId != null) {
            sb.append("=== Context: ").append(contextId);
            if (overallLevel == LogLevel.ERROR) {
                sb.append(" [ERROR]");
            }
            sb.append(" ===\n");
        }

        // Format entries
        for (LogEntry entry : entries) {
            formatEntry(sb, entry);
        }

        if (entries.size() > 1 && contextId != null) {
            sb.append("=== End: ").append(contextId).append(" ===\n\n");
        }

        String output = sb.toString();
        if (!output.isEmpty()) {
            writeString(output);
        }
    }

    @Override
    public void writeImmediate(LogEntry entry) {
        // No level check here, so any filtering must happen in the caller.
        StringBuilder sb = new StringBuilder();
        formatEntry(sb, entry);
        writeString(sb.toString());
    }

    private void formatEntry(StringBuilder sb, LogEntry entry) {
        sb.append(entry.getTimestamp().atZone(ZoneId.systemDefault()).format(TIMESTAMP_FORMAT));
        sb.append(" ");
        // Pads the level name to seven characters so messages line up, e.g. "INFO" becomes "INFO"
        // followed by three spaces.
        sb.append(String.format("%-7s", entry.getLevel().name()));
        sb.append(" ");
        sb.append("[").append(entry.getThreadName()).append("] ");

        if (entry.getLoggerName() != null) {
            sb.append(entry.getLoggerName()).append(" - ");
        }

        sb.append(entry.getMessage());

        // Attributes
        if (!entry.getAttributes().isEmpty()) {
            sb.append(" ").append(entry.getAttributes());
        }

        sb.append("\n");

        // Throwable
        entry.getThrowable().ifPresent(t -> {
            StringWriter sw = new StringWriter();
            // The stack trace follows the entry's newline, one frame per line.
            t.printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        });
    }

    private void writeString(String content) {
        if (async) {
            // offer on an unbounded LinkedBlockingQueue always succeeds, so write returns before
            // the content reaches the file.
            writeQueue.offer(new WriteTask(content));
        } else {
            doWrite(content);
        }
    }

    private void doWrite(String content) {
        synchronized (writeLock) {
            try {
                // Check rotation
                checkRotation();

                writer.write(content);
                writer.flush();
                currentSize += content.length();
            } catch (IOException e) {
                // Write failures go to stderr and are not thrown, so logging never breaks the
                // caller.
                System.err.println("Failed to write to log file: " + e.getMessage());
            }
        }
    }

    private void openWriter() throws IOException {
        synchronized (writeLock) {
            // The old writer is closed before the path is recomputed, so buffered content lands in
            // the old file.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            currentPath = getRotatedPath();
            currentDate = LocalDateTime.now();

            Path parent = currentPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // CREATE plus APPEND continues an existing file after a restart, and reading its size
            // makes the limit count content already there.
            writer = Files.newBufferedWriter(currentPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);

            // Get current file size
            currentSize = Files.exists(currentPath)
                    ? Files.size(currentPath)
                    : 0;
        }
    }

    private void checkRotation() throws IOException {
        boolean needsRotation = false;

        // Check size
        if (maxFileSize > 0 && currentSize >= maxFileSize) {
            needsRotation = true;
        }

        // Check date (compare by day of year and year)
        if (rotateDaily) {
            LocalDateTime now = LocalDateTime.now();
            // Comparing both day of year and year also catches a year boundary where the day
            // numbers could match.
            if (now.getDayOfYear() != currentDate.getDayOfYear() ||
                    now.getYear() != currentDate.getYear()) {
                needsRotation = true;
            }
        }

        if (needsRotation) {
            openWriter();
        }
    }

    private Path getRotatedPath() {
        String baseName = basePath.getFileName().toString();
        String extension = "";
        // dotIndex > 0 keeps a name that starts with a dot, such as ".log", whole with no
        // extension; "app.log" splits into "app" and ".log", and daily rotation yields
        // "app-yyyy-MM-dd.log".
        int dotIndex = baseName.lastIndexOf('.');
        if (dotIndex > 0) {
            extension = baseName.substring(dotIndex);
            baseName = baseName.substring(0, dotIndex);
        }

        // Add date if rotating daily
        if (rotateDaily) {
            String dateStr = LocalDateTime.now().format(FILE_DATE_FORMAT);
            baseName = baseName + "-" + dateStr;
        }

        Path dir = basePath.getParent();
        if (dir == null) {
            dir = Path.of(".");
        }

        Path candidate = dir.resolve(baseName + extension);

        // Check if this file is full; if so, find the next available number
        if (maxFileSize > 0 && Files.exists(candidate)) {
            try {
                if (Files.size(candidate) >= maxFileSize) {
                    int n = 1;
                    do {
                        candidate = dir.resolve(baseName + "." + n + extension);
                        n++;
                    } while (Files.exists(candidate) && Files.size(candidate) >= maxFileSize);
                }
            } catch (IOException e) {
                // If we can't check the size, just use the candidate
            }
        }

        return candidate;
    }

    private void writerLoop() {
        // Continues after running is cleared until the queue is empty; the 100 ms poll timeout
        // lets the loop see the flag change.
        while (running.get() || !writeQueue.isEmpty()) {
            try {
                WriteTask task = writeQueue.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    doWrite(task.content);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop, leaving any remaining tasks in
                // the queue.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    @Override
    public void flush() {
        synchronized (writeLock) {
            try {
                if (writer != null) {
                    writer.flush();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    @Override
    public void close() {
        // Clearing running first lets writerLoop end once it has drained the queue.
        running.set(false);

        if (writerThread != null) {
            try {
                // Waits at most 5000 ms, so close can return while tasks are still pending.
                writerThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        synchronized (writeLock) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private record WriteTask(String content) {
    }

    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for FileLogSink.
     */
    public static class Builder {
        private Path path;
        /**
         * Builder defaults: no size limit, no daily rotation, DEBUG minimum and asynchronous
         * writing.
         */
        private long maxFileSize = 0; // 0 = no limit
        private boolean rotateDaily = false;
        private LogLevel minimumLevel = LogLevel.DEBUG;
        private boolean async = true;

        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        public Builder path(String path) {
            this.path = Path.of(path);
            return this;
        }

        public Builder maxFileSize(long bytes) {
            this.maxFileSize = bytes;
            return this;
        }

        public Builder rotateDaily(boolean rotate) {
            this.rotateDaily = rotate;
            return this;
        }

        public Builder minimumLevel(LogLevel level) {
            this.minimumLevel = level;
            return this;
        }

        public Builder async(boolean async) {
            this.async = async;
            return this;
        }

        public FileLogSink build() {
            // Only the path is required; every other setting has a default.
            if (path == null) {
                throw new IllegalStateException("Path is required");
            }
            return new FileLogSink(this);
        }
    }
}
