/*
 * Stores CookbookSettings as a UTF-8 properties file inside the recipe folder. load reads each
 * record component by key and falls back, key by key, to CookbookSettings.defaults(). A missing
 * file, or one that fails to read or parse, gives the defaults as a whole. save writes every
 * component as text under the same keys, creating the folder first. resolveCoverImagePath turns a
 * stored cover path into a file path against the same folder.
 */
package org.quarevik.coppercook.pdf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Loads and saves the cookbook settings as one properties file in the recipe folder.
 */
public class CookbookSettingsManager {

    static final String FILE_NAME = "cookbook-settings.properties";

    private final Path recipeFolder;
    private final Path settingsFile;

    public CookbookSettingsManager(Path recipeFolder) {
        this.recipeFolder = recipeFolder;
        this.settingsFile = recipeFolder.resolve(FILE_NAME);
    }

    /**
     * Returns the saved settings; a missing key takes its default, and a missing or unreadable
     * file gives the defaults.
     */
    public CookbookSettings load() {
        CookbookSettings d = CookbookSettings.defaults();
        // A missing file, or a directory of that name, gives the defaults without a message.
        if (!Files.isRegularFile(settingsFile)) {
            return d;
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            p.load(in);
            // The keys match those written by save. For includePageNumbers, any value other than
            // "true" (in any case) gives false, not the default.
            return new CookbookSettings(
                    p.getProperty("title", d.title()),
                    p.getProperty("subtitle", d.subtitle()),
                    p.getProperty("author", d.author()),
                    p.getProperty("coverImagePath", d.coverImagePath()),
                    p.getProperty("titleFontFamily", d.titleFontFamily()),
                    number(p, "titleFontSize", d.titleFontSize()),
                    p.getProperty("bodyFontFamily", d.bodyFontFamily()),
                    number(p, "bodyFontSize", d.bodyFontSize()),
                    number(p, "marginTop", d.marginTop()),
                    number(p, "marginBottom", d.marginBottom()),
                    number(p, "marginLeft", d.marginLeft()),
                    number(p, "marginRight", d.marginRight()),
                    Boolean.parseBoolean(p.getProperty("includePageNumbers", String.valueOf(d.includePageNumbers()))),
                    p.getProperty("pageSize", d.pageSize()));
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the NumberFormatException from number(), so one bad value,
            // for example marginTop=abc, throws away every saved setting and gives the full
            // defaults.
            System.err.println("Cookbook settings unreadable, using defaults: " + e.getMessage());
            return d;
        }
    }

    public void save(CookbookSettings s) throws IOException {
        Properties p = new Properties();
        p.setProperty("title", s.title());
        p.setProperty("subtitle", s.subtitle());
        p.setProperty("author", s.author());
        // Properties does not accept null values, so a null cover path is stored as "", which
        // hasCoverImage treats as no cover.
        p.setProperty("coverImagePath", s.coverImagePath() == null ? "" : s.coverImagePath());
        p.setProperty("titleFontFamily", s.titleFontFamily());
        // String.valueOf(24f) gives "24.0", which number() reads back through Float.parseFloat.
        p.setProperty("titleFontSize", String.valueOf(s.titleFontSize()));
        p.setProperty("bodyFontFamily", s.bodyFontFamily());
        p.setProperty("bodyFontSize", String.valueOf(s.bodyFontSize()));
        p.setProperty("marginTop", String.valueOf(s.marginTop()));
        p.setProperty("marginBottom", String.valueOf(s.marginBottom()));
        p.setProperty("marginLeft", String.valueOf(s.marginLeft()));
        p.setProperty("marginRight", String.valueOf(s.marginRight()));
        p.setProperty("includePageNumbers", String.valueOf(s.includePageNumbers()));
        p.setProperty("pageSize", s.pageSize());
        // The folder is created if it is missing; a folder that already exists is not an error.
        Files.createDirectories(recipeFolder);
        // The writer truncates any earlier file, so keys that were not written do not survive.
        try (Writer out = Files.newBufferedWriter(settingsFile, StandardCharsets.UTF_8)) {
            // Properties.store writes this comment and a timestamp line before the escaped
            // entries.
            p.store(out, "Copper Cook cookbook settings");
        }
    }

    /**
     * Resolves a cover path as the generator factory does: blank gives null, an absolute path is
     * kept, a relative one is taken against the recipe folder.
     */
    public Path resolveCoverImagePath(String path) {
        if (path == null || path.isBlank()) {
            // Callers must handle null as "no cover".
            return null;
        }
        Path p = Path.of(path);
        // "images/cover.jpg" becomes recipeFolder/images/cover.jpg, while an absolute path is
        // returned unchanged.
        return p.isAbsolute() ? p : recipeFolder.resolve(p);
    }

    private static float number(Properties p, String key, float fallback) {
        String v = p.getProperty(key);
        // The value is trimmed, so " 11.5 " gives 11.5; text that is not a number throws, and load
        // catches that.
        return v == null ? fallback : Float.parseFloat(v.trim());
    }
}
