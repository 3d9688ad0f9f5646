/*
 * Serves a small temporary folder under /cc on a free port and checks a file, a file in a
 * subfolder and a 404. It then shows that stop closes the port and that the same instance starts
 * again on it.
 */
package org.quarevik.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpigotTest {
    private final HttpClient client = HttpClient.newHttpClient();

    private HttpResponse<String> get(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesFolderUntilStoppedAndRestartsOnSamePort(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("index.html"), "<h1>recipes</h1>");
        Files.createDirectory(dir.resolve("r"));
        Files.writeString(dir.resolve("r/soup.html"), "soup");
        int port;
        // Port 0 picks a free port, which is closed again before Spigot binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String base = "http://localhost:" + port + "/cc/";
        Spigot spigot = SpigotFactory.getHttpServerInstance(port, "/cc", dir);
        spigot.start();
        // The bare context path returns index.html.
        assertEquals("<h1>recipes</h1>", get(base).body());
        assertEquals("soup", get(base + "r/soup.html").body());
        assertEquals(404, get(base + "missing.html").statusCode());
        spigot.stop();
        // Nothing listens after stop, so the connection is refused.
        assertThrows(ConnectException.class, () -> get(base));

        // Same instance and same port: stop released the socket and start built a new server.
        spigot.start();
        assertEquals("soup", get(base + "r/soup.html").body());
        spigot.stop();
    }
}
