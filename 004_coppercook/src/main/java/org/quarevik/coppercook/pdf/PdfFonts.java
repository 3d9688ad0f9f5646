package org.quarevik.coppercook.pdf;

import java.awt.Color;

import org.openpdf.text.Font;

/**
 * Manages the fonts used in cookbook PDF generation.
 * Provides properly configured font instances
 * for different sections of the cookbook.
 *
 * <p>Supports both built-in PDF fonts (Helvetica, Times, Courier) and
 * system-installed TrueType/OpenType fonts discovered by {@link FontFinder}.</p>
 */
public class PdfFonts {

    // Color constants for cookbook styling - rustic warm tones
    private static final Color PRIMARY_COLOR = new Color(89, 60, 31);     // Dark wood brown
    private static final Color SECONDARY_COLOR = new Color(139, 90, 43);  // Copper/bronze
    private static final Color TEXT_COLOR = new Color(51, 51, 51);        // Dark gray

    // Font size constants for cookbook sections
    private static final float COVER_TITLE_SIZE = 42f;
    private static final float COVER_SUBTITLE_SIZE = 24f;
    private static final float TOC_TITLE_SIZE = 28f;
    private static final float TOC_ENTRY_SIZE = 12f;
    private static final float SECTION_HEADER_SIZE = 14f;
    private static final float SMALL_SIZE = 9f;

    // Instance-specific font sizes (configurable)
    private final float recipeTitleSize;
    private final float normalSize;

    // Font family names (display names or built-in font identifiers)
    private final String titleFontFamily;
    private final String bodyFontFamily;

    // FontFinder instance for resolving system fonts
    private final FontFinder fontFinder;

    // Pre-created fonts for each section to avoid recreation
    private final Font coverTitleFont;
    private final Font coverSubtitleFont;
    private final Font plainCoverTitleFont;
    private final Font plainCoverSubtitleFont;
    private final Font tocTitleFont;
    private final Font tocEntryFont;
    private final Font tocCategoryFont;
    private final Font recipeTitleFont;
    private final Font sectionHeaderFont;
    private final Font normalFont;
    private final Font boldFont;
    private final Font italicFont;
    private final Font smallFont;
    private final Font pageNumberFont;

    /**
     * Creates a PdfFonts instance with default font sizes and fonts.
     */
    public PdfFonts() {
        // The defaults are Helvetica throughout, with 24pt recipe titles and 11pt body text.
        this("Helvetica", 24f, "Helvetica", 11f);
    }

    /**
     * Creates a PdfFonts instance with configurable fonts and sizes.
     *
     * @param titleFontFamily Font family for titles
     * @param titleFontSize Font size for recipe titles (in points)
     * @param bodyFontFamily Font family for body text
     * @param bodyFontSize Font size for body text (in points)
     */
    public PdfFonts(String titleFontFamily, float titleFontSize,
                    String bodyFontFamily, float bodyFontSize) {
        // The first PdfFonts built triggers the system font scan through the singleton.
        this.fontFinder = FontFinder.getInstance();
        this.titleFontFamily = titleFontFamily;
        this.recipeTitleSize = titleFontSize;
        this.bodyFontFamily = bodyFontFamily;
        this.normalSize = bodyFontSize;

        // Pre-create fonts using FontFinder (handles both built-in and system fonts)
        this.coverTitleFont = fontFinder.getPdfFont(titleFontFamily, COVER_TITLE_SIZE, Font.BOLD, Color.WHITE);
        this.coverSubtitleFont = fontFinder.getPdfFont(titleFontFamily, COVER_SUBTITLE_SIZE, Font.ITALIC, Color.WHITE);
        // The cover without an image is white, so its title and subtitle take the book's colours.
        this.plainCoverTitleFont = fontFinder.getPdfFont(titleFontFamily, COVER_TITLE_SIZE, Font.BOLD, PRIMARY_COLOR);
        this.plainCoverSubtitleFont = fontFinder.getPdfFont(titleFontFamily, COVER_SUBTITLE_SIZE, Font.ITALIC, SECONDARY_COLOR);
        this.tocTitleFont = fontFinder.getPdfFont(titleFontFamily, TOC_TITLE_SIZE, Font.BOLD, PRIMARY_COLOR);
        // Table of contents entries use the body size rather than TOC_ENTRY_SIZE.
        this.tocEntryFont = fontFinder.getPdfFont(bodyFontFamily, normalSize, Font.NORMAL, TEXT_COLOR);
        // Half the title size, truncated, plus one: 24 gives 13, and 25 gives 12.5, truncated to
        // 12, plus one, which is 13.
        this.tocCategoryFont = fontFinder.getPdfFont(titleFontFamily, (int) (titleFontSize / 2) + 1, Font.BOLD, SECONDARY_COLOR);
        this.recipeTitleFont = fontFinder.getPdfFont(titleFontFamily, recipeTitleSize, Font.BOLD, PRIMARY_COLOR);
        this.sectionHeaderFont = fontFinder.getPdfFont(bodyFontFamily, SECTION_HEADER_SIZE, Font.BOLD, SECONDARY_COLOR);
        this.normalFont = fontFinder.getPdfFont(bodyFontFamily, normalSize, Font.NORMAL, TEXT_COLOR);
        this.boldFont = fontFinder.getPdfFont(bodyFontFamily, normalSize, Font.BOLD, TEXT_COLOR);
        this.italicFont = fontFinder.getPdfFont(bodyFontFamily, normalSize, Font.ITALIC, TEXT_COLOR);
        // Small text and page numbers share the same gray (128, 128, 128); page numbers use a
        // fixed 10pt size.
        this.smallFont = fontFinder.getPdfFont(bodyFontFamily, SMALL_SIZE, Font.NORMAL, new Color(128, 128, 128)); // Gray
        this.pageNumberFont = fontFinder.getPdfFont(bodyFontFamily, 10f, Font.NORMAL, new Color(128, 128, 128));
    }

    /**
     * Creates a PdfFonts instance from a CookbookConfig.
     *
     * @param config The cookbook configuration containing font settings
     * @return A configured PdfFonts instance
     */
    public static PdfFonts fromConfig(CookbookConfig config) {
        // Sizes and names are passed through without checks; unknown families end up as Helvetica.
        return new PdfFonts(
                config.titleFontFamily(),
                config.titleFontSize(),
                config.bodyFontFamily(),
                config.bodyFontSize()
        );
    }

    /**
     * Gets the font for the cover page main title.
     */
    public Font coverTitle() {
        return coverTitleFont;
    }

    /**
     * Gets the font for the cover page subtitle.
     */
    public Font coverSubtitle() {
        return coverSubtitleFont;
    }

    /**
     * Gets the font for the title of the cover without an image.
     */
    public Font plainCoverTitle() {
        return plainCoverTitleFont;
    }

    /**
     * Gets the font for the subtitle of the cover without an image.
     */
    public Font plainCoverSubtitle() {
        return plainCoverSubtitleFont;
    }

    /**
     * Gets the font for the table of contents title.
     */
    public Font tocTitle() {
        return tocTitleFont;
    }

    /**
     * Gets the font for table of contents entries.
     */
    public Font tocEntry() {
        return tocEntryFont;
    }

    /**
     * Gets the font for category headers in the table of contents.
     */
    public Font tocCategory() {
        return tocCategoryFont;
    }

    /**
     * Gets the font for recipe titles.
     */
    public Font recipeTitle() {
        return recipeTitleFont;
    }

    /**
     * Gets the font for section headers within recipes.
     */
    public Font sectionHeader() {
        return sectionHeaderFont;
    }

    /**
     * Gets the normal body text font.
     */
    public Font normal() {
        return normalFont;
    }

    /**
     * Gets the bold body text font.
     */
    public Font bold() {
        return boldFont;
    }

    /**
     * Gets the italic body text font.
     */
    public Font italic() {
        return italicFont;
    }

    /**
     * Gets the small gray text font.
     */
    public Font small() {
        return smallFont;
    }

    /**
     * Gets the font for page numbers.
     */
    public Font pageNumber() {
        return pageNumberFont;
    }

    /**
     * Creates a copy of the given font with a different size,
     * keeping its family, base font, style and color.
     *
     * @param baseFont The font to copy
     * @param size The desired font size in points
     * @return A new Font instance with the specified size
     */
    public Font withSize(Font baseFont, float size) {
        Font copy = new Font(baseFont);
        copy.setSize(size);
        return copy;
    }

    /**
     * Gets the title font family name.
     */
    public String getTitleFontFamily() {
        return titleFontFamily;
    }

    /**
     * Gets the body font family name.
     */
    public String getBodyFontFamily() {
        return bodyFontFamily;
    }
}
