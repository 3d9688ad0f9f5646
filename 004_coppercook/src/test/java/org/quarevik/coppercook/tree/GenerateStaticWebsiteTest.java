/*
 * Generates a static site for two recipes into a temporary folder, serves that folder over HTTP
 * with Spigot and walks it as a browser would. It loads the index, follows the link to one
 * recipe's page, then fetches the image that page points to. Along the way it checks that titles
 * and text are HTML-escaped, that Apple comes before Leek in the index although it was passed
 * second, and that the served image matches the source file byte for byte.
 */
package org.quarevik.coppercook.tree;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quarevik.coppercook.FxTest;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;
import org.quarevik.spigot.Spigot;
import org.quarevik.spigot.SpigotFactory;

class GenerateStaticWebsiteTest {

    @Test
    void siteListsEveryRecipeAndServesItsPageAndImage(@TempDir Path dir) throws Exception {
        Path image = dir.resolve("pie.png");
        // An 8 by 6 all-black PNG whose exact bytes are compared with what the server returns at
        // the end.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        // The title and description hold <, > and &, so the page must show them escaped, and the
        // newline in the ingredients must survive unchanged.
        Recipe pie = new Recipe("Apple <Pie>", "Sweet & tart", "Bake 40 minutes", "3 apples\n1 cup flour");
        pie.addTag(new Tag("Desserts", TagMeta.DISH_CATEGORY));
        pie.imagePath.set(image.toString());
        Recipe soup = new Recipe("Leek Soup", "", "Simmer", "2 leeks");

        GenerateStaticWebsite site = new GenerateStaticWebsite(List.of(soup, pie), FxTest.rememberFolder(dir.toFile()));
        assertEquals(dir.resolve("website"), site.pathToFiles());
        assertTrue(Files.isDirectory(site.pathToFiles()), "the folder exists before generate()");
        site.generate();

        int port;
        // Binding port 0 lets the OS pick a free port, which is released again before the server
        // binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Spigot server = SpigotFactory.getHttpServerInstance(port, "/cc", site.pathToFiles());
        server.start();
        try {
            HttpClient http = HttpClient.newHttpClient();
            String base = "http://localhost:" + port + "/cc/";
            String index = http.send(HttpRequest.newBuilder(URI.create(base)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // The pie, passed second, must still come first in the index, and its title appears
            // only in escaped form.
            assertTrue(index.indexOf("Apple &lt;Pie&gt;") < index.indexOf("Leek Soup"), index);

            // The href sits right before the escaped title and is relative, so it is appended to
            // the base URL.
            Matcher link = Pattern.compile("href=\"([^\"]+)\">Apple &lt;Pie&gt;").matcher(index);
            assertTrue(link.find(), index);
            String page = http.send(HttpRequest.newBuilder(URI.create(base + link.group(1))).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            for (String expected : List.of("<h1>Apple &lt;Pie&gt;</h1>", "Sweet &amp; tart", "3 apples\n1 cup flour",
                    "Bake 40 minutes", "Desserts (Dish Category)")) {
                assertTrue(page.contains(expected), expected + " missing from " + page);
            }

            Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
            assertTrue(img.find(), page);
            byte[] served = http.send(HttpRequest.newBuilder(URI.create(base + img.group(1))).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            assertArrayEquals(Files.readAllBytes(image), served);
        } finally {
            server.stop();
        }
    }
}
