/*
 * Runs four demonstrations of the logging configuration API and prints each result to standard
 * output. The same LoggingConfig.parse entry point is given a JSON text block and then an XML one,
 * and a third config is built with the LoggingConfig and SinkConfig builders. Each config is
 * printed through its toString. The JSON-parsed config is then passed to demonstrateUsage, which
 * asks it for disabled levels, flush mappings, per-sink level and CN acceptance, and one sink
 * looked up by name.
 */
package org.quarevik.largus;

/**
 * Examples showing how to parse logging configuration from JSON and XML, and how to build it in code.
 */
public class LoggingConfigExample {

    public static void main(String[] args) throws Exception {
        // Example 1: Parse from JSON
        String jsonConfig = """
            {
              "logging": {
                "levelMappings": {
                  "onError": "CONTEXT",
                  "onWarn": "DEBUG",
                  "onInfo": "INFO",
                  "onDebug": "OFF",
                  "onTrace": "OFF",
                  "onContext": "INFO"
                },
                "sinks": [
                  {
                    "type": "console",
                    "name": "stdout",
                    "minLevel": "DEBUG",
                    "config": {
                      "colorized": "true",
                      "stream": "stdout"
                    }
                  },
                  {
                    "type": "file",
                    "name": "errorLog",
                    "minLevel": "WARN",
                    "cnFilter": "org.quarevik",
                    "config": {
                      "filename": "/var/log/app/errors.log",
                      "maxSize": "100MB",
                      "maxFiles": "5"
                    }
                  },
                  {
                    "type": "memory",
                    "name": "ringBuffer",
                    "config": {
                      "capacity": "10000"
                    }
                  }
                ]
              }
            }
            """;

        System.out.println("=== Parsing JSON ===");
        // The result is kept in config because demonstrateUsage at the end works on this JSON
        // version, whose errorLog sink is the one looked up by name there.
        LoggingConfig config = LoggingConfig.parse(jsonConfig);
        printConfig(config);

        // Example 2: Parse from XML
        String xmlConfig = """
            <?xml version="1.0" encoding="UTF-8"?>
            <logging>
              <levelMappings>
                <onError>CONTEXT</onError>
                <onWarn>DEBUG</onWarn>
                <onInfo>INFO</onInfo>
                <onDebug>DEBUG</onDebug>
                <onTrace>TRACE</onTrace>
                <onContext>INFO</onContext>
              </levelMappings>
              <sinks>
                <sink type="console" name="stdout">
                  <minLevel>DEBUG</minLevel>
                  <config>
                    <colorized>true</colorized>
                  </config>
                </sink>
                <sink type="file" name="appLog">
                  <minLevel>INFO</minLevel>
                  <cnFilter>org.quarevik.app</cnFilter>
                  <config>
                    <filename>/var/log/app/app.log</filename>
                  </config>
                </sink>
              </sinks>
            </logging>
            """;

        System.out.println("\n=== Parsing XML ===");
        // The XML variant has no sink named errorLog, so it would not reach the name lookup at the
        // end of demonstrateUsage.
        LoggingConfig xmlParsedConfig = LoggingConfig.parse(xmlConfig);
        printConfig(xmlParsedConfig);

        // Example 3: Programmatic construction
        System.out.println("\n=== Programmatic Construction ===");
        // SinkConfig.Builder.build throws IllegalStateException for a FILE sink without a
        // filename, so the errors sink must call filename before build. The console sink needs
        // nothing beyond its type and name.
        LoggingConfig programmaticConfig = LoggingConfig.builder()
            .flushLevelConfig(FlushLevelConfig.production())
            .addSink(SinkConfig.builder(SinkType.CONSOLE, "stdout")
                .minLevel(LogLevel.INFO)
                .colorized(true)
                .build())
            .addSink(SinkConfig.builder(SinkType.FILE, "errors")
                .minLevel(LogLevel.ERROR)
                .cnFilter("org.quarevik")
                .filename("/var/log/errors.log")
                .build())
            .build();

        printConfig(programmaticConfig);

        // Example 4: Demonstrating config usage
        System.out.println("\n=== Using Config ===");
        demonstrateUsage(config);
    }

    /**
     * The printed content comes entirely from LoggingConfig.toString, followed by a blank
     * separator line.
     */
    private static void printConfig(LoggingConfig config) {
        System.out.println(config);
        System.out.println();
    }

    /**
     * Only reads the config. Each section walks LogLevel.values() or getSinks(), so the output
     * follows enum declaration order and sink list order.
     */
    private static void demonstrateUsage(LoggingConfig config) {
        // Check if levels are disabled
        for (LogLevel level : LogLevel.values()) {
            if (config.isLevelDisabled(level)) {
                System.out.println("Level " + level + " is disabled (OFF)");
            }
        }

        // Get flush config
        FlushLevelConfig flushConfig = config.getFlushLevelConfig();
        System.out.println("\nFlush level mappings:");
        for (LogLevel contextLevel : LogLevel.values()) {
            // Levels the config reports as disabled are skipped, so no flush mapping is printed
            // for them.
            if (!config.isLevelDisabled(contextLevel)) {
                LogLevel minEntry = flushConfig.getMinimumEntryLevel(contextLevel);
                System.out.println("  On " + contextLevel + " -> include " + minEntry + "+");
            }
        }

        // Check sinks for specific group severities
        System.out.println("\nSink acceptance for log groups:");
        for (SinkConfig sink : config.getSinks()) {
            System.out.println("  Sink '" + sink.getName() + "' (" + sink.getType() + "):");
            // Only these four group levels are probed. acceptsGroup answers NO for a disabled sink
            // and YES for an enabled sink with no minLevel. Otherwise it returns
            // groupLevel.meetsThreshold against the sink's minLevel; for errorLog that threshold
            // is WARN.
            for (LogLevel groupLevel : new LogLevel[] { LogLevel.ERROR, LogLevel.WARN, LogLevel.INFO, LogLevel.DEBUG }) {
                boolean accepts = sink.acceptsGroup(groupLevel);
                System.out.println("    " + groupLevel + " groups: " + (accepts ? "YES" : "NO"));
            }
        }

        // Check CN filtering
        System.out.println("\nCN filtering:");
        for (SinkConfig sink : config.getSinks()) {
            // Sinks without a CN filter accept every CN, so only filtered ones are probed.
            // acceptsCn is a plain string-prefix test: "org.quarevik" accepts
            // "org.quarevik.app.Main" and rejects "com.example.Other".
            if (sink.getCnFilter() != null) {
                System.out.println("  Sink '" + sink.getName() + "' filters: " + sink.getCnFilter() + "*");
                System.out.println("    org.quarevik.app.Main: " +
                    sink.acceptsCn("org.quarevik.app.Main"));
                System.out.println("    com.example.Other: " +
                    sink.acceptsCn("com.example.Other"));
            }
        }

        // Get specific sink
        SinkConfig fileSink = config.getSink("errorLog");
        // The null check covers a config that has no sink of that name, such as the XML and
        // programmatic ones.
        if (fileSink != null) {
            System.out.println("\nFile sink 'errorLog' properties:");
            System.out.println("  filename: " + fileSink.getFilename().toString());
            // getMaxFileSize() with no argument returns the boxed Long, so an unset size is
            // concatenated as the text null.
            System.out.println("  maxSize: " + fileSink.getMaxFileSize());
        }
    }
}
