/*
 * Exercises Largus end to end: scopes flushing into a MemoryLogSink under the default policy,
 * parent and child contexts, the console, file, memory and composite sinks, attribute propagation,
 * delivery before JVM exit, and JSON and XML configuration. Each test starts with the memory sink
 * as its only sink and ends by restoring the defaults, so sink changes do not carry into later
 * tests.
 */
package org.quarevik.largus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loggers, scopes and flush policy, the sinks and JSON/XML configuration. */
class LargusTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh memory sink.
     */
    final MemoryLogSink memory = new MemoryLogSink();
    final Logger log = new Logger("test");

    @BeforeEach
    void onlyMemory() {
        LogScopes.clearSinks();
        LogScopes.addSink(memory);
    }

    @AfterEach
    void reset() {
        LogScopes.resetToDefaults();
    }

    static List<String> messages(List<LogEntry> entries) {
        return entries.stream().map(LogEntry::getMessage).toList();
    }

    /**
     * All helper entries share context id t; only the level and message vary.
     */
    static LogEntry entry(LogLevel level, String message) {
        return LogEntry.builder().level(level).message(message).contextId("t").build();
    }

    @Test
    void scopesFlushByDefaultPolicyAndEscapedErrorsFlushBreadcrumbs() {
        // A debug-only scope flushes nothing and an info scope flushes only its info entry, so
        // just two batches arrive: [i1] and the error batch.
        LargusAround.largus().run(() -> log.debug("d0"));
        LargusAround.largus().run(() -> { log.info("i1"); log.debug("d1"); });
        // The exception still reaches the caller, and the failed scope's batch gains an ERROR
        // entry while keeping the breadcrumb's attributes.
        assertThrows(IllegalStateException.class, () -> LargusAround.largus().run(() -> {
            log.context("crumb");
            log.breadcrumb("bc", Map.of("k", 1));
            throw new IllegalStateException("boom");
        }));
        // Waited on before the sink is read, since delivery is queued.
        LogScopes.awaitDelivery();
        var batches = memory.getBatches();
        assertEquals(2, batches.size());
        assertEquals(List.of("i1"), messages(batches.get(0).entries()));
        assertEquals(List.of("crumb", "bc", "Error escaped user program"), messages(batches.get(1).entries()));
        assertEquals(LogLevel.ERROR, batches.get(1).level());
        assertEquals(1, batches.get(1).entries().get(1).getAttributes().get("k"));
    }

    @Test
    void childFlushPrependsOnlyUnflushedParentEntries() {
        // Trace: c1 flushes the child as [p1, c1] under P/C. Then perr flushes the parent as [p1,
        // perr], with p1 included again. Finally c2 flushes alone, with neither p1 nor the
        // parent's later p2 in front of it.
        var parent = new LogContext("P", null);
        parent.addEntry(entry(LogLevel.INFO, "p1"));
        var child = new LogContext("C", parent);
        child.addEntry(entry(LogLevel.ERROR, "c1"));
        parent.addEntry(entry(LogLevel.ERROR, "perr"));
        parent.addEntry(entry(LogLevel.INFO, "p2"));
        child.addEntry(entry(LogLevel.ERROR, "c2"));
        var batches = memory.getBatches();
        assertEquals(List.of("p1", "c1"), messages(batches.get(0).entries()));
        assertEquals("P/C", batches.get(0).contextId());
        assertEquals(List.of("p1", "perr"), messages(batches.get(1).entries()));
        assertEquals(List.of("c2"), messages(batches.get(2).entries()));
    }

    @Test
    void sinksWriteBatchesAndOffLogsNothing(@TempDir Path dir) throws Exception {
        var batch = List.of(entry(LogLevel.WARN, "w1"), entry(LogLevel.DEBUG, "d1"));
        var text = new ByteArrayOutputStream();
        var ps = new PrintStream(text, true);
        // The console header carries the context and the batch level. The second sink's ERROR
        // minimum is above the WARN batch, so nothing is printed for it.
        new ConsoleLogSink(false, LogLevel.INFO, ps, ps).write(batch, "ctx", LogLevel.WARN);
        new ConsoleLogSink(false, LogLevel.ERROR, ps, ps).write(batch, "skipped", LogLevel.WARN);
        assertTrue(text.toString().startsWith("┌─── Context: ctx [WARN] ───"), text.toString());
        assertTrue(text.toString().contains("WARN    [main] w1") && !text.toString().contains("skipped"));

        var file = FileLogSink.builder().path(dir.resolve("app.log")).async(false).build();
        var off = FileLogSink.builder().path(dir.resolve("off.log")).async(false).minimumLevel(LogLevel.OFF).build();
        var quiet = new MemoryLogSink(LogLevel.OFF);
        // Two of the three members are OFF, yet the composite reports DEBUG, and only app.log gets
        // the batch and the single entry.
        var composite = CompositeLogSink.of(file, off, quiet);
        assertEquals(LogLevel.DEBUG, composite.getMinimumLevel());
        composite.write(batch, "ctx", LogLevel.WARN);
        composite.writeImmediate(entry(LogLevel.INFO, "i1"));
        // Adding the OFF file sink live shows that it stays empty for scope-less logging too,
        // while that warning reaches memory tagged No Context.
        LogScopes.addSink(off);
        log.warn("outside any scope");
        LogScopes.awaitDelivery();
        composite.close();
        String written = Files.readString(dir.resolve("app.log"));
        assertTrue(written.startsWith("=== Context: ctx ===") && written.contains("INFO    [main] i1"), written);
        assertEquals("", Files.readString(dir.resolve("off.log")));
        assertEquals(0, quiet.getEntryCount());
        assertEquals("No Context", memory.getLastEntry().getAttributes().get("CONTEXT"));
    }

    /** Run in its own JVM by entriesSentBeforeExitReachTheFile: logs, then returns at once. */
    public static void main(String[] args) {
        LoggingConfig.builder().addSink(FileLogSink.builder().path(args[0]).async(false).build()).buildAndConfigure();
        var log = new Logger("exit");
        // One warning goes through a scope and the other straight from the logger; both must be in
        // the file once the process exits.
        LargusAround.largus("exitCtx").run(() -> log.warn("a"));
        log.warn("b");
    }

    @Test
    void entriesSentBeforeExitReachTheFile(@TempDir Path dir) throws Exception {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Joins the class path and the module path so the child JVM loads the same classes as this
        // one.
        var cp = System.getProperty("java.class.path") + File.pathSeparator + System.getProperty("jdk.module.path", "");
        var file = dir.resolve("exit.log").toString();
        var jvm = new ProcessBuilder(java, "--enable-preview", "-cp", cp, LargusTest.class.getName(), file).inheritIO().start();
        assertEquals(0, jvm.waitFor());
        String written = Files.readString(Path.of(file));
        assertTrue(written.contains("exit - a") && written.contains("exit - b"), written);
    }

    @Test
    void propagatedScopeCarriesTheParentsAttributes() {
        // Set outside any scope; the assert below shows the child sees t9 from the enclosing
        // scope, not this value.
        log.setAttribute("tenant", "outside any scope");
        LargusAround.largus("prop").run(() -> {
            log.setAttribute("tenant", "t9");
            new LargusAround().forPropagation("worker").orElseThrow().run(() -> log.warn("x"));
        });
        LogScopes.awaitDelivery();
        // Map equality means exactly tenant and the parent's context name, and nothing else.
        assertEquals(Map.of("tenant", "t9", "parentContext", "prop"), memory.findByMessage("x").getAttributes());
    }

    @Test
    void childErrorFlushStartsWithTheParentsEarlierEntries() {
        // Five identical runs, each expected to yield exactly one ERROR batch with the entries in
        // the same order; the outer scope adds no ERROR batch of its own.
        for (int n = 0; n < 5; n++) {
            LargusAround.largus("outer").run(() -> {
                log.info("before");
                LargusAround.largus("inner").run(() -> log.error("err"));
            });
        }
        LogScopes.awaitDelivery();
        var errorBatches = memory.getBatches().stream().filter(b -> b.level() == LogLevel.ERROR).toList();
        assertEquals(5, errorBatches.size());
        errorBatches.forEach(b -> assertEquals(List.of("before", "err"), messages(b.entries())));
    }

    @Test
    void configReadsNestedSettingsAndNamesLiveSinks() throws Exception {
        LoggingConfig json = LoggingConfig.parse("""
            {"logging": {"levelMappings": {"onInfo": "warn"}, "sinks": [
              {"type": "file", "name": "f", "minLevel": "WARN", "config": {"filename": "x.log", "maxFileSize": 10}}]}}
            """);
        // Nested config values are read into typed fields, filename as a Path and maxFileSize as a
        // long, and minLevel WARN makes the sink reject the INFO group.
        SinkConfig f = json.getSink("f");
        assertEquals(Path.of("x.log"), f.getFilename());
        assertEquals(10L, f.getMaxFileSize());
        assertFalse(f.acceptsGroup(LogLevel.INFO));
        // onInfo maps to warn, written in lower case, so an INFO group no longer includes INFO
        // entries.
        assertFalse(json.getFlushLevelConfig().shouldInclude(LogLevel.INFO, LogLevel.INFO));
        // A misspelled level and an unknown sink type both make parsing fail rather than being
        // ignored.
        assertThrows(LoggingConfig.LoggingConfigException.class,
                () -> LoggingConfig.parse("{\"logging\": {\"levelMappings\": {\"onInfo\": \"warnn\"}}}"));
        assertThrows(LoggingConfig.LoggingConfigException.class,
                () -> LoggingConfig.parse("{\"logging\": {\"sinks\": [{\"type\": \"socket\", \"name\": \"s\"}]}}"));

        LoggingConfig xml = LoggingConfig.parse("""
            <logging><levelMappings><onDebug>OFF</onDebug></levelMappings><sinks>
              <sink type="memory" name="m1"><enabled>false</enabled></sink>
              <sink type="memory" name="m2"><config><capacity>5</capacity></config></sink>
              <sink type="console" name="c3"/>
            </sinks></logging>
            """);
        assertEquals(5, xml.getSink("m2").getCapacity());
        assertTrue(xml.isLevelDisabled(LogLevel.DEBUG));
        // Installing the config creates live sinks by name; m1 is disabled, so it is not created.
        LogScopes.setConfig(xml);
        assertInstanceOf(MemoryLogSink.class, LogScopes.getSink("m2"));
        assertInstanceOf(ConsoleLogSink.class, LogScopes.getSink("c3"));
        assertNull(LogScopes.getSink("m1"));
    }
}
