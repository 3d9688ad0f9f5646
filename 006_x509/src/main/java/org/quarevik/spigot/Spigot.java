/*
 * Wraps the JDK's HttpServer around SimpleFileServer's file handler so that a folder is served
 * under one context path between start and stop.
 */
package org.quarevik.spigot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

/**
 * Serves the files under a directory at http://host:port{contextPath}/ from start() until stop().
 */
public class Spigot {
    private final int port;
    private final String contextPath;
    private final Path directory;
    private HttpServer server;

    Spigot(int port, String contextPath, Path directory) {
        this.port = port;
        this.contextPath = contextPath;
        // Made absolute and normalized because SimpleFileServer requires an absolute root.
        this.directory = directory.toAbsolutePath().normalize();
    }

    public synchronized void start() {
        try {
            // Created first so that a folder which does not exist yet can still be served.
            Files.createDirectories(directory);
            server = HttpServer.create(new InetSocketAddress(port), 0, contextPath,
                    SimpleFileServer.createFileHandler(directory));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.start();
    }

    public synchronized void stop() {
        // A delay of 0 stops the server at once, and clearing the field lets start build a fresh
        // server on the same port.
        server.stop(0);
        server = null;
    }
}
