package org.quarevik.largus;

import java.io.PrintStream;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Default console log sink with ANSI color support.
 * <p>
 * Usage:
 * <pre>{@code
 * LogSink sink = new ConsoleLogSink();
 * 
 * // Or with custom configuration
 * LogSink sink = new ConsoleLogSink(true, LogLevel.DEBUG);
 * }</pre>
 */
public class ConsoleLogSink implements LogSink {

    /**
     * Time of day only, in the system default zone. FileLogSink writes the full date.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    // ANSI color codes
    private static final String RESET = "\u001B[0m";
    private static final String RED = "\u001B[31m";
    private static final String YELLOW = "\u001B[33m";
    private static final String ORANGE = "\u001B[38;5;166m";
    private static final String GREEN = "\u001B[32m";
    private static final String BLUE = "\u001B[34m";
    private static final String CYAN = "\u001B[36m";
    private static final String GRAY = "\u001B[90m";
    private static final String BOLD = "\u001B[1m";

    private final boolean useColors;
    private final LogLevel minimumLevel;
    private final PrintStream out;
    private final PrintStream err;

    /**
     * Creates a console sink with color support if terminal supports it.
     */
    public ConsoleLogSink() {
        // Default level is CONTEXT. Color detection runs once, per instance.
        this(detectColorSupport(), LogLevel.CONTEXT);
    }

    /**
     * Creates a console sink with color and level configuration.
     *
     * @param useColors whether to use ANSI colors
     * @param minimumLevel minimum level to output
     */
    public ConsoleLogSink(boolean useColors, LogLevel minimumLevel) {
        this(useColors, minimumLevel, System.out, System.err);
    }

    /**
     * Creates a console sink with full configuration.
     *
     * @param useColors whether to use ANSI colors
     * @param minimumLevel minimum level to output
     * @param out stream for normal output
     * @param err stream for error output
     */
    public ConsoleLogSink(boolean useColors, LogLevel minimumLevel, PrintStream out, PrintStream err) {
        this.useColors = useColors;
        this.minimumLevel = minimumLevel;
        this.out = out;
        this.err = err;
    }

    @Override
    public LogLevel getMinimumLevel() {
        return minimumLevel;
    }

    @Override
    public void write(List<LogEntry> entries, String contextId, LogLevel overallLevel) {
        if (entries.isEmpty() || !overallLevel.meetsThreshold(minimumLevel)) {
            return;
        }

        PrintStream stream = out;

        // Print context header if multiple entries and we have a context ID
        if (entries.size() > 1 && contextId != null) {
            // Header and footer frame only batches of two or more entries with a non-null
            // contextId. A single entry prints bare.
            printContextHeader(stream, contextId, overallLevel);
        }

        for (LogEntry entry : entries) {
            printEntry(stream, entry);
        }

        // Print context footer if multiple entries and we have a context ID
        if (entries.size() > 1 && contextId != null) {
            printContextFooter(stream, contextId);
        }

        // Flushed once per batch, so a context block is emitted together.
        stream.flush();
    }

    @Override
    public void writeImmediate(LogEntry entry) {
        PrintStream stream = out;
        printEntry(stream, entry);
        stream.flush();
    }

    private void printContextHeader(PrintStream stream, String contextId, LogLevel severity) {
        String color = getColorForSeverity(severity);
        // INFO and DEBUG contexts get no tag. A WARN context, for example, prints " [WARN]".
        String severityTag = severity == LogLevel.INFO || severity == LogLevel.DEBUG
                ? ""
                : " [" + severity.name() + "]";

        if (useColors) {
            stream.println(color + BOLD + "┌─── Context: " + contextId + severityTag + " ───" + RESET);
        } else {
            stream.println("┌─── Context: " + contextId + severityTag + " ───");
        }
    }

    private String getColorForSeverity(LogLevel severity) {
        // Switch expression without a default. Adding a LogLevel constant stops compilation here
        // and in formatLevel until a case is added.
        return switch (severity) {
            case ERROR -> RED;
            case WARN -> ORANGE;
            case INFO -> GREEN;
            case DEBUG -> BLUE;
            case TRACE -> GRAY;
            case CONTEXT -> CYAN;
            case OFF -> GRAY;
        };
    }

    private void printContextFooter(PrintStream stream, String contextId) {
        if (useColors) {
            stream.println(GRAY + "└─── End: " + contextId + " ───" + RESET);
        } else {
            stream.println("└─── End: " + contextId + " ───");
        }
        // The blank line separates consecutive context blocks.
        stream.println();
    }

    private void printEntry(PrintStream stream, LogEntry entry) {
        StringBuilder sb = new StringBuilder();

        // Left border
        sb.append("│ ");

        // Timestamp
        String timeStr = entry.getTimestamp()
                .atZone(ZoneId.systemDefault())
                .format(TIME_FORMAT);

        if (useColors) {
            sb.append(GRAY).append(timeStr).append(RESET).append(" ");
        } else {
            sb.append(timeStr).append(" ");
        }

        // Level
        sb.append(formatLevel(entry.getLevel())).append(" ");

        // Thread
        String threadName = abbreviateThreadName(entry.getThreadName());
        if (useColors) {
            sb.append(GRAY).append("[").append(threadName).append("]").append(RESET).append(" ");
        } else {
            sb.append("[").append(threadName).append("] ");
        }

        // Logger name (if present)
        if (entry.getLoggerName() != null) {
            String loggerName = abbreviateLoggerName(entry.getLoggerName());
            if (useColors) {
                sb.append(CYAN).append(loggerName).append(RESET).append(" - ");
            } else {
                sb.append(loggerName).append(" - ");
            }
        }

        // Message
        sb.append(entry.getMessage());

        // Attributes (if present)
        if (!entry.getAttributes().isEmpty()) {
            if (useColors) {
                sb.append(" ").append(GRAY).append(entry.getAttributes()).append(RESET);
            } else {
                sb.append(" ").append(entry.getAttributes());
            }
        }

        stream.println(sb);

        // Throwable (if present)
        entry.getThrowable().ifPresent(t -> {
            if (useColors) {
                stream.print(RED);
            }
            // The stack trace is printed straight to the stream after the entry line. With colors
            // it sits between RED and RESET.
            t.printStackTrace(stream);
            if (useColors) {
                stream.print(RESET);
            }
        });
    }

    private String formatLevel(LogLevel level) {
        // Padding to 7 happens before color codes are added, so the escape sequences do not shift
        // columns. "INFO" becomes "INFO   ", and CONTEXT fills all 7.
        String text = String.format("%-7s", level.name());
        if (!useColors) {
            return text;
        }

        return switch (level) {
            case ERROR -> RED + BOLD + text + RESET;
            case WARN -> ORANGE + text + RESET;
            case INFO -> GREEN + text + RESET;
            case DEBUG -> BLUE + text + RESET;
            case TRACE -> GRAY + text + RESET;
            case CONTEXT -> CYAN + text + RESET;
            case OFF -> GRAY + text + RESET;
        };
    }

    private String abbreviateLoggerName(String name) {
        // Abbreviate package names for readability
        if (name.length() <= 30) {
            return name;
        }

        String[] parts = name.split("\\.");
        if (parts.length <= 1) {
            // A single segment longer than 30 is cut to 30 characters with no marker.
            return name.substring(0, 30);
        }

        // Keep class name full, abbreviate packages
        StringBuilder sb = new StringBuilder();
        // Package segments shrink to their first character and the class name stays whole.
        // "com.example.service.internal.OrderProcessor" becomes "c.e.s.i.OrderProcessor". The
        // result can still exceed 30.
        for (int i = 0; i < parts.length - 1; i++) {
            sb.append(parts[i].charAt(0)).append(".");
        }
        sb.append(parts[parts.length - 1]);
        return sb.toString();
    }

    private String abbreviateThreadName(String name) {
        if (name.length() <= 15) {
            return name;
        }
        // The result is always 15 characters: "ForkJoinPool-1-worker-3" becomes "ForkJoinPool...".
        return name.substring(0, 12) + "...";
    }

    /**
     * Checks run in order and the first match wins. A matching TERM or environment variable
     * returns true even without a console.
     */
    private static boolean detectColorSupport() {
        // Check common environment indicators
        String term = System.getenv("TERM");
        if (term != null && (term.contains("color") || term.contains("xterm") ||
                term.contains("256") || term.equals("linux"))) {
            return true;
        }

        // IntelliJ IDEA console
        if (System.getenv("IDEA_INITIAL_DIRECTORY") != null) {
            return true;
        }

        // CI environments are treated as color-capable
        if (System.getenv("CI") != null || System.getenv("GITHUB_ACTIONS") != null) {
            return true;
        }

        // Default to true if we have a console
        return System.console() != null;
    }
}
