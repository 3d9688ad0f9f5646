package org.quarevik.coppercook.pdf;

/**
 * The cookbook wizard's settings, saved in the recipe folder by {@link CookbookSettingsManager}
 * and turned into a generator by {@link CookbookPdfGeneratorFactory}. Sizes and margins are in
 * points; the cover image path may be relative to the recipe folder, and "" means no cover.
 */
public record CookbookSettings(
        String title,
        String subtitle,
        String author,
        String coverImagePath,
        String titleFontFamily,
        float titleFontSize,
        String bodyFontFamily,
        float bodyFontSize,
        float marginTop,
        float marginBottom,
        float marginLeft,
        float marginRight,
        boolean includePageNumbers,
        String pageSize
) {

    /**
     * The same defaults as CookbookPdfGenerator.Builder: US Letter, one-inch margins, Times 24
     * titles and Helvetica 11 body text, page numbers on.
     */
    public static CookbookSettings defaults() {
        return new CookbookSettings("Cookbook", "", "", "",
                "Times", 24f, "Helvetica", 11f,
                72f, 72f, 72f, 72f,
                true, "LETTER");
    }

    public boolean hasCoverImage() {
        return coverImagePath != null && !coverImagePath.isBlank();
    }

    public CookbookSettings withCoverImagePath(String path) {
        return new CookbookSettings(title, subtitle, author, path,
                titleFontFamily, titleFontSize, bodyFontFamily, bodyFontSize,
                marginTop, marginBottom, marginLeft, marginRight,
                includePageNumbers, pageSize);
    }
}
