package org.quarevik.coppercook.pdf;

import java.nio.file.Path;

import org.openpdf.text.PageSize;
import org.openpdf.text.Rectangle;

/**
 * Factory for creating CookbookPdfGenerator instances from settings and configuration.
 */
public final class CookbookPdfGeneratorFactory {

    private CookbookPdfGeneratorFactory() {
        // Utility class
    }

    /**
     * Creates a CookbookPdfGenerator from parsed settings.
     *
     * @param settings          the cookbook settings from the config file
     * @param settingsDirectory the directory containing the settings file
     *                          (for resolving relative paths)
     * @return a configured CookbookPdfGenerator
     */
    public static CookbookPdfGenerator fromSettings(CookbookSettings settings, Path settingsDirectory) {
        CookbookPdfGenerator.Builder builder = new CookbookPdfGenerator.Builder()
                .title(settings.title())
                .subtitle(settings.subtitle())
                .author(settings.author())
                .pageSize(parsePageSize(settings.pageSize()))
                .margins(
                        settings.marginTop(),
                        settings.marginBottom(),
                        settings.marginLeft(),
                        settings.marginRight()
                )
                .includePageNumbers(settings.includePageNumbers());

        // Resolve cover image path relative to settings file
        if (settings.hasCoverImage()) {
            // The cover is set only when the settings declare one. Otherwise the builder keeps its
            // null default.
            Path coverPath = resolvePath(settings.coverImagePath(), settingsDirectory);
            builder.coverImage(coverPath);
        }

        // Apply font settings
        builder.titleFont(settings.titleFontFamily(), settings.titleFontSize());
        // Font settings are passed through as given. An unknown family is handled by PdfFonts, not
        // here.
        builder.bodyFont(settings.bodyFontFamily(), settings.bodyFontSize());

        return builder.build();
    }

    /**
     * Creates a CookbookPdfGenerator with default settings.
     * Useful for simple cases where no configuration file is needed.
     *
     * @return a CookbookPdfGenerator with default configuration
     */
    public static CookbookPdfGenerator withDefaults() {
        // The defaults resolve relative paths against ".", the working directory.
        return fromSettings(CookbookSettings.defaults(), Path.of("."));
    }

    private static Rectangle parsePageSize(String pageSizeName) {
        // Matching ignores case, so "a4" selects A4. A null name throws here.
        return switch (pageSizeName.toUpperCase()) {
            case "A4" -> PageSize.A4;
            case "LEGAL" -> PageSize.LEGAL;
            case "A3" -> PageSize.A3;
            case "A5" -> PageSize.A5;
            // Any name that is not recognised falls back to LETTER rather than failing.
            default -> PageSize.LETTER;
        };
    }

    private static Path resolvePath(String pathStr, Path baseDirectory) {
        // A null or blank path gives null, which the builder treats as having no cover image.
        if (pathStr == null || pathStr.isBlank()) {
            return null;
        }

        // A relative path is resolved against the settings directory, not the working directory.
        Path path = Path.of(pathStr);

        // If absolute, use as-is
        if (path.isAbsolute()) {
            return path;
        }

        // Otherwise, resolve relative to settings file location
        return baseDirectory.resolve(path);
    }
}
