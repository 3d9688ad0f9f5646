/*
 * Creates a Spigot without starting it; start() must be called before anything is served.
 */
package org.quarevik.spigot;

import java.nio.file.Path;

public class SpigotFactory {
    public static Spigot getHttpServerInstance(int port, String contextPath, Path directory) {
        return new Spigot(port, contextPath, directory);
    }
}
