package org.quarevik.coppercook.pdf;

import java.nio.file.Path;

import org.openpdf.text.PageSize;
import org.openpdf.text.Rectangle;

/**
 * Configuration for PDF cookbook generation.
 *
 * @param title The cookbook title
 * @param subtitle Optional subtitle
 * @param author Optional author name
 * @param coverImagePath Optional path to cover page image
 * @param pageSize PDF page size (defaults to letter)
 * @param marginTop Top margin in points
 * @param marginBottom Bottom margin in points
 * @param marginLeft Left margin in points
 * @param marginRight Right margin in points
 * @param includePageNumbers Whether to render page numbers
 * @param titleFontFamily Font family for titles/headings
 * @param titleFontSize Font size for main titles
 * @param bodyFontFamily Font family for body text
 * @param bodyFontSize Font size for body text
 */
public record CookbookConfig(
        String title,
        String subtitle,
        String author,
        Path coverImagePath,
        Rectangle pageSize,
        float marginTop,
        float marginBottom,
        float marginLeft,
        float marginRight,
        boolean includePageNumbers,
        String titleFontFamily,
        float titleFontSize,
        String bodyFontFamily,
        float bodyFontSize
) {

    /**
     * Creates a default cookbook configuration with the given title.
     *
     * @param title the cookbook title
     * @return a CookbookConfig with default settings
     */
    public static CookbookConfig withDefaults(String title) {
        // Defaults to US Letter (612 x 792 points) with 72-point margins, which is one inch at 72
        // points per inch; subtitle, author and cover image stay null.
        return new CookbookConfig(
                title,
                null,
                null,
                null,
                PageSize.LETTER,
                72f,   // 1 inch top margin
                72f,   // 1 inch bottom margin
                72f,   // 1 inch left margin
                72f,   // 1 inch right margin
                true,
                "Times",
                24f,
                "Helvetica",
                11f
        );
    }

    /**
     * Returns the content width (page width minus left and right margins).
     */
    public float contentWidth() {
        // No check that margins fit the page, so the result can be zero or negative. With the
        // defaults: 612 - 72 - 72 = 468 points.
        return pageSize.getWidth() - marginLeft - marginRight;
    }

    /**
     * Returns the content height (page height minus top and bottom margins).
     */
    public float contentHeight() {
        // With the defaults: 792 - 72 - 72 = 648 points.
        return pageSize.getHeight() - marginTop - marginBottom;
    }
}
