package org.quarevik.coppercook.pdf;

import java.awt.Color;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javafx.scene.text.Font;

import org.openpdf.text.FontFactory;
import org.openpdf.text.pdf.BaseFont;

/**
 * Discovers and manages fonts from multiple sources including built-in PDF fonts
 * and system-installed TrueType/OpenType fonts.
 *
 * <p>This class scans common font directories on Linux, Windows, and macOS to find
 * available TTF/OTF fonts and registers them with OpenPDF for use in PDF generation.
 */
public class FontFinder {

    /**
     * Created only by getInstance. Construction walks the font directories, so this scan runs at
     * most once per JVM.
     */
    private static FontFinder instance;

    /**
     * Information about an available font.
     *
     * @param displayName The font name to display in UI dropdowns
     * @param fontFilePath Path to the TTF file, or null for built-in PDF fonts
     */
    public record FontInfo(
            String displayName,
            String fontFilePath,
            String javafxFamilyName,
            boolean isBuiltIn
    ) implements Comparable<FontInfo> {

        /**
         * Case-insensitive comparison on displayName. This sets the order in
         * getAvailableFontNames; names differing only in case compare as equal.
         */
        @Override
        public int compareTo(FontInfo other) {
            return this.displayName.compareToIgnoreCase(other.displayName);
        }
    }

    /**
     * Map of font display names to their font information.
     * LinkedHashMap preserves insertion order.
     */
    private final Map<String, FontInfo> fonts = new LinkedHashMap<>();

    /**
     * Built-in PDF fonts (always available, no file needed).
     */
    private static final Map<String, String> BUILTIN_FONTS = Map.of(
            "Helvetica", "sans-serif",
            "Times", "serif",
            "Courier", "monospace"
    );

    /**
     * Standard font directories by OS.
     */
    private static final List<String> LINUX_FONT_DIRS = List.of(
            "/usr/share/fonts",
            "/usr/local/share/fonts",
            System.getProperty("user.home") + "/.fonts",
            System.getProperty("user.home") + "/.local/share/fonts"
    );

    /**
     * If WINDIR is unset, the first path begins with "null". discoverSystemFonts skips it because
     * it is not a directory.
     */
    private static final List<String> WINDOWS_FONT_DIRS = List.of(
            System.getenv("WINDIR") + "\\Fonts",
            System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\Fonts"
    );

    private static final List<String> MAC_FONT_DIRS = List.of(
            "/System/Library/Fonts",
            "/Library/Fonts",
            System.getProperty("user.home") + "/Library/Fonts"
    );

    /**
     * All scanning happens here, so the first getInstance call bears the cost of walking every
     * font directory.
     */
    private FontFinder() {
        initialize();
    }

    /**
     * Gets the singleton instance of FontFinder.
     * The instance is lazily initialized on first call.
     *
     * @return The FontFinder instance
     */
    public static synchronized FontFinder getInstance() {
        // The synchronized method ensures that concurrent first calls build only one instance.
        if (instance == null) {
            instance = new FontFinder();
        }
        return instance;
    }

    /**
     * Initializes the font finder by scanning for available fonts.
     */
    private void initialize() {
        // Register built-in PDF fonts first
        registerBuiltInFonts();

        // Scan system font directories
        discoverSystemFonts();

        // The count includes the three built-in fonts.
        System.out.println("FontFinder: Registered " + fonts.size() + " fonts");
    }

    /**
     * Registers the built-in PDF fonts (Helvetica, Times, Courier).
     */
    private void registerBuiltInFonts() {
        // Built-ins are entered first. A system font whose family name is exactly "Helvetica",
        // "Times" or "Courier" later replaces that entry, because fonts.put overwrites the key.
        for (var entry : BUILTIN_FONTS.entrySet()) {
            fonts.put(entry.getKey(), new FontInfo(
                    entry.getKey(),
                    null,  // No file path for built-in fonts
                    entry.getValue(),  // JavaFX family name mapping
                    true
            ));
        }
    }

    /**
     * Scans system font directories for TTF/OTF files.
     */
    private void discoverSystemFonts() {
        List<String> fontDirs = getFontDirectories();
        // Holds lowercase family names and is shared across all directories. The first regular
        // file found for a family wins, and later directories cannot replace it.
        Set<String> seenFamilies = new HashSet<>();

        for (String dirPath : fontDirs) {
            Path dir = Path.of(dirPath);
            // Directories that are absent are skipped silently.
            if (!Files.isDirectory(dir)) {
                continue;
            }

            scanFontDirectory(dir, seenFamilies);
        }
    }

    /**
     * Gets the font directories to scan based on the current OS.
     */
    private List<String> getFontDirectories() {
        // "Mac OS X" selects the mac list and "Windows 11" the win list. Names matching none of
        // the checks, such as "SunOS", scan all three lists.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("linux") || os.contains("nix") || os.contains("nux")) {
            return LINUX_FONT_DIRS;
        } else if (os.contains("win")) {
            return WINDOWS_FONT_DIRS;
        } else if (os.contains("mac")) {
            return MAC_FONT_DIRS;
        }

        // Default: try all directories
        List<String> all = new ArrayList<>();
        all.addAll(LINUX_FONT_DIRS);
        all.addAll(WINDOWS_FONT_DIRS);
        all.addAll(MAC_FONT_DIRS);
        return all;
    }

    /**
     * Scans a directory tree for font files.
     */
    private void scanFontDirectory(Path dir, Set<String> seenFamilies) {
        // The depth cap means fonts nested more than 5 levels below dir are not found.
        // Try-with-resources closes the stream, which holds open directory handles.
        try (Stream<Path> paths = Files.walk(dir, 5)) {  // Limit search depth
            paths.filter(Files::isRegularFile)
                    .filter(this::isFontFile)
                    .forEach(path -> registerFontFile(path, seenFamilies));
        } catch (IOException | UncheckedIOException e) {
            // Skip directories we can't read; a subdirectory that fails mid-walk ends this tree's
            // walk, and the fonts found before it stay registered
        }
    }

    /**
     * Checks if a file is a font file based on extension.
     */
    private boolean isFontFile(Path path) {
        // Matching is case-insensitive, so "Arial.TTF" qualifies; any other extension is ignored.
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".ttf") || name.endsWith(".otf");
    }

    /**
     * Attempts to register a font file and extract its family name.
     */
    private void registerFontFile(Path fontPath, Set<String> seenFamilies) {
        // Any failure while parsing affects only this file; scanning continues with the next one.
        try {
            String filePath = fontPath.toAbsolutePath().toString();

            // Use OpenPDF to parse and get font family name
            BaseFont baseFont = BaseFont.createFont(filePath, BaseFont.IDENTITY_H, true);
            String[][] familyNames = baseFont.getFamilyFontName();

            if (familyNames.length > 0) {
                String familyName = extractFamilyName(familyNames);
                // The duplicate check ignores case. The family keeps the spelling from the first
                // regular file that registered it.
                if (familyName != null && !seenFamilies.contains(familyName.toLowerCase())) {
                    // Only register regular variants (avoid duplicates from bold/italic files)
                    String fileName = fontPath.getFileName().toString().toLowerCase();
                    // A family is marked as seen only after a regular file passes. A bold file met
                    // first therefore does not block the regular one, but a family with no
                    // regular-named file is never listed.
                    if (isRegularVariant(fileName)) {
                        seenFamilies.add(familyName.toLowerCase());
                        // getPdfFont later looks the font up by this same family name.
                        FontFactory.register(filePath, familyName);

                        // Map to JavaFX family for UI rendering
                        String javafxFamily = findJavaFxFamily(familyName);
                        // The key is the family name exactly as reported, so all lookups by
                        // display name are case-sensitive.
                        fonts.put(familyName, new FontInfo(familyName, filePath, javafxFamily, false));
                    }
                }
            }
        } catch (Exception e) {
            // Skip fonts that can't be parsed
        }
    }

    /**
     * Extracts the family name from OpenPDF's font family name array.
     */
    private String extractFamilyName(String[][] familyNames) {
        // familyNames format: [platform, encoding, language, name]
        String fallback = null;
        // Records shorter than four fields are skipped. If none is usable the result is null, and
        // registerFontFile ignores the file.
        for (String[] nameRecord : familyNames) {
            if (nameRecord.length >= 4) {
                String name = nameRecord[3];
                // Prefer an English (1033) or language-neutral (0) name
                if ("1033".equals(nameRecord[2]) || "0".equals(nameRecord[2])) {
                    return name;
                }
                // Remember the first name in case no English name is found
                if (fallback == null) {
                    fallback = name;
                }
            }
        }
        return fallback;
    }

    /**
     * Checks if a filename represents a regular (non-bold, non-italic) variant.
     */
    private boolean isRegularVariant(String fileName) {
        // Matching is on substrings anywhere in the name. "DejaVuSans-B.ttf" is rejected through
        // "-b.", and any name containing one of these words, such as "black", is rejected too.
        String lower = fileName.toLowerCase();
        return !lower.contains("bold") &&
               !lower.contains("-b.") &&
               !lower.contains("_b.") &&
               !lower.contains("italic") &&
               !lower.contains("oblique") &&
               !lower.contains("-i.") &&
               !lower.contains("_i.") &&
               !lower.contains("light") &&
               !lower.contains("thin") &&
               !lower.contains("hairline") &&
               !lower.contains("black") &&
               !lower.contains("heavy") &&
               !lower.contains("ultra") &&
               !lower.contains("condensed") &&
               !lower.contains("narrow") &&
               !lower.contains("compressed") &&
               !lower.contains("expanded") &&
               !lower.contains("extended") &&
               !lower.contains("wide");
    }

    /**
     * Finds the corresponding JavaFX font family name for UI rendering.
     * Uses similarity matching to find the closest match.
     */
    private String findJavaFxFamily(String pdfFamilyName) {
        // This is queried once for every system font registered.
        List<String> javafxFamilies = Font.getFamilies();

        // First, try exact match (case-insensitive)
        for (String family : javafxFamilies) {
            // The exact match is tried first so that a name like "Noto Sans" is not taken by a
            // longer family that merely contains it.
            if (family.equalsIgnoreCase(pdfFamilyName)) {
                return family;
            }
        }

        // Try partial match
        String searchName = pdfFamilyName.toLowerCase().replace("-", " ");
        for (String family : javafxFamilies) {
            String familyLower = family.toLowerCase().replace("-", " ");
            if (familyLower.contains(searchName) || searchName.contains(familyLower)) {
                return family;
            }
        }

        // Fallback based on font characteristics
        String lower = pdfFamilyName.toLowerCase();
        // "Sans" is excluded so that "Sans Serif" names go to sans-serif, while "DejaVu Serif"
        // maps to serif.
        if (lower.contains("serif") && !lower.contains("sans")) {
            return "serif";
        } else if (lower.contains("sans") || lower.contains("gothic") || lower.contains("arial")) {
            return "sans-serif";
        } else if (lower.contains("mono") || lower.contains("courier") || lower.contains("code")) {
            return "monospace";
        }

        // Only the generic families "serif", "sans-serif" and "monospace" are returned from here
        // on.
        return "sans-serif";  // Default fallback
    }

    /**
     * Gets a sorted list of available font display names.
     */
    public List<String> getAvailableFontNames() {
        // Sorted by FontInfo.compareTo, which ignores case. The returned list cannot be modified.
        return fonts.values().stream()
                .sorted()
                .map(FontInfo::displayName)
                .toList();
    }

    /**
     * Gets font information by display name.
     */
    public Optional<FontInfo> getFontInfo(String fontName) {
        return Optional.ofNullable(fonts.get(fontName));
    }

    /**
     * Gets the JavaFX font family name for UI rendering.
     */
    public String getJavaFxFontFamily(String fontName) {
        FontInfo info = fonts.get(fontName);
        // An unknown name falls back to "sans-serif", the same mapping that Helvetica uses.
        return info != null ? info.javafxFamilyName() : "sans-serif";
    }

    /**
     * Creates a PDF Font object for the given font name with specified properties.
     * Built-in PDF fonts use OpenPDF's FontFactory.
     * System fonts are loaded through FontFactory with IDENTITY_H encoding.
     *
     * @param fontName The font display name (must be registered)
     * @param size Font size in points
     * @param style Font style constant (Font.NORMAL, Font.BOLD, etc.)
     * @param color Font color
     * @return A PDF Font object
     */
    public org.openpdf.text.Font getPdfFont(String fontName, float size, int style, Color color) {
        FontInfo info = fonts.get(fontName);

        // An unknown name is rendered in Helvetica rather than raising an error.
        if (info == null) {
            // Fallback to Helvetica if font not found
            return FontFactory.getFont(FontFactory.HELVETICA, size, style, color);
        }

        if (info.isBuiltIn()) {
            // Use OpenPDF's built-in font names
            String baseFontName = switch (fontName) {
                case "Helvetica" -> FontFactory.HELVETICA;
                case "Times" -> FontFactory.TIMES_ROMAN;
                case "Courier" -> FontFactory.COURIER;
                default -> FontFactory.HELVETICA;
            };
            return FontFactory.getFont(baseFontName, size, style, color);
        } else {
            // System font - use the family name registered with FontFactory
            try {
                // This relies on FontFactory.register having used this same name in
                // registerFontFile. Failure falls back to Helvetica.
                return FontFactory.getFont(fontName, BaseFont.IDENTITY_H, true, size, style, color);
            } catch (Exception e) {
                System.err.println("Failed to load font '" + fontName + "': " + e.getMessage());
                return FontFactory.getFont(FontFactory.HELVETICA, size, style, color);
            }
        }
    }

    /**
     * Creates a BaseFont (for low-level PDF operations).
     * This is useful when working directly with PdfWriter and drawing text via content bytes.
     *
     * @param fontName The font display name
     * @param encoding The encoding to use (e.g., BaseFont.IDENTITY_H)
     * @param embedded Whether to embed the font in the PDF
     * @return A BaseFont object, or null if the font couldn't be loaded
     */
    public BaseFont getPdfBaseFont(String fontName, String encoding, boolean embedded) {
        FontInfo info = fonts.get(fontName);

        // Unknown names fall through to the built-in path and become Helvetica. Any failure
        // returns null, so callers must check for it.
        if (info != null && !info.isBuiltIn()) {
            // System font - create BaseFont from file
            try {
                return BaseFont.createFont(info.fontFilePath(), encoding, embedded);
            } catch (Exception e) {
                System.err.println("Failed to load BaseFont '" + fontName + "': " + e.getMessage());
                return null;
            }
        }

        // Built-in or unknown font - map to a standard PDF font name
        try {
            String baseFontName = switch (fontName) {
                case "Helvetica" -> FontFactory.HELVETICA;
                case "Times" -> FontFactory.TIMES_ROMAN;
                case "Courier" -> FontFactory.COURIER;
                default -> FontFactory.HELVETICA;
            };
            return BaseFont.createFont(baseFontName, encoding, embedded);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks if a font is available.
     */
    public boolean hasFont(String fontName) {
        return fonts.containsKey(fontName);
    }

    /**
     * Gets the number of available fonts.
     */
    public int getFontCount() {
        return fonts.size();
    }

    /**
     * Gets all registered FontInfo objects.
     */
    public Collection<FontInfo> getAllFontInfo() {
        // A read-only view of the live map, not a snapshot.
        return Collections.unmodifiableCollection(fonts.values());
    }
}
