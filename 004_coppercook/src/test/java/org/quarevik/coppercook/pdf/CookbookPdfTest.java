/*
 * Generates cookbook PDFs through CookbookPdfGenerator and reads them back with OpenPDF's
 * PdfReader and PdfTextExtractor to check page size, page order, contents, the index and the cover
 * text. Settings pass through CookbookSettingsManager, which saves to and loads from a folder and
 * falls back to defaults on a file it cannot parse. Further tests cover the cover text colour,
 * reusing one generator for two runs, the index entry of an untitled recipe, font resizing and how
 * far the contents leaders reach.
 */
package org.quarevik.coppercook.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.Font;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.parser.PdfTextExtractor;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;

class CookbookPdfTest {

    @TempDir
    Path dir;

    /**
     * Description and ingredients are derived from the title, so a null title yields "null
     * description" and "1 cup of null"; the single DISH_CATEGORY tag decides the section the
     * recipe appears under.
     */
    private static Recipe recipe(String title, String category) {
        Recipe r = new Recipe(title, title + " description", "Step one", "1 cup of " + title);
        r.addTag(new Tag(category, TagMeta.DISH_CATEGORY));
        return r;
    }

    /**
     * Page text is indexed from 1 to match PDF page numbers, so text[0] is left empty and the
     * array length is the page count plus one.
     */
    private static String[] pages(Path pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.toString());
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String[] text = new String[reader.getNumberOfPages() + 1];
        text[0] = "";
        for (int i = 1; i < text.length; i++) {
            text[i] = extractor.getTextFromPage(i);
        }
        reader.close();
        return text;
    }

    @Test
    void settingsAreRememberedAndTheCookbookIsWrittenFromThem() throws Exception {
        CookbookSettingsManager manager = new CookbookSettingsManager(dir);
        assertEquals(CookbookSettings.defaults(), manager.load());

        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("cover.png").toFile());
        // The cover is stored as the relative name cover.png and is resolved against the settings
        // folder, as the assertion below shows.
        CookbookSettings chosen = new CookbookSettings("Family Table", "Weeknights", "Ada", "cover.png",
                "Helvetica", 20f, "Times", 10f, 54f, 54f, 72f, 90f, true, "A4");
        manager.save(chosen);
        CookbookSettings loaded = new CookbookSettingsManager(dir).load();
        assertEquals(chosen, loaded);
        assertEquals(dir.resolve("cover.png"), manager.resolveCoverImagePath(loaded.coverImagePath()));

        Recipe soup = recipe("Leek Soup", "Soups");
        Recipe pie = recipe("Apple Pie", "Desserts");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("pie.png").toFile());
        pie.imagePath.set(dir.resolve("pie.png").toString());
        Path pdf = dir.resolve("cookbook.pdf");
        // The input order is pie then soup, yet the checks below expect the Soups section to come
        // first.
        CookbookPdfGeneratorFactory.fromSettings(loaded, dir).generate(RecipeDataAdapter.fromList(List.of(pie, soup)), pdf);

        // 595 points is the A4 page width, matching the "A4" setting.
        assertEquals(595f, new PdfReader(pdf.toString()).getPageSize(1).getWidth(), 1f);
        String[] page = pages(pdf);
        // cover, contents, Soups, Leek Soup, Desserts, Apple Pie, index
        assertEquals(8, page.length);
        assertTrue(page[1].contains("Family Table") && page[1].contains("Weeknights"), page[1]);
        String toc = page[2];
        assertTrue(toc.indexOf("Soups") < toc.indexOf("Leek Soup") && toc.indexOf("Leek Soup") < toc.indexOf("Desserts"), toc);
        // A contents line may run from the title through spaces or leader dots to its page number:
        // 4 for Leek Soup and 6 for Apple Pie, the same numbers the recipe pages end with.
        assertTrue(Pattern.compile("Leek Soup[ .]*4").matcher(toc).find(), toc);
        assertTrue(Pattern.compile("Apple Pie[ .]*6").matcher(toc).find(), toc);
        assertTrue(page[3].contains("Soups") && page[5].contains("Desserts"));
        assertTrue(page[4].contains("Leek Soup") && page[4].strip().endsWith("4"), page[4]);
        assertTrue(page[6].contains("1 cup of Apple Pie") && page[6].strip().endsWith("6"), page[6]);
        assertTrue(page[7].contains("Index"));

        // An unparseable marginTop value makes load return the defaults instead of failing.
        Files.writeString(dir.resolve(CookbookSettingsManager.FILE_NAME), "marginTop=wide\n", StandardCharsets.UTF_8);
        assertEquals(CookbookSettings.defaults(), manager.load());
    }

    @Test
    void plainCoverTitleAndSubtitleAreNotWhite() throws Exception {
        Path pdf = dir.resolve("plain.pdf");
        new CookbookPdfGenerator.Builder().title("Family Table").subtitle("Weeknights").build()
                .generate(List.of(RecipeDataAdapter.from(recipe("Leek Soup", "Soups"))), pdf);
        PdfReader reader = new PdfReader(pdf.toString());
        // ISO-8859-1 maps each byte to one char, so the raw content stream can be searched as text
        // for PDF operators.
        String cover = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        reader.close();
        for (String text : List.of("Family Table", "Weeknights")) {
            // Captures the rg fill-colour operands written just before the Tj that shows the text;
            // "1 1 1" would be white.
            Matcher fill = Pattern.compile("([\\d. ]+) rg\\s*\\(" + text + "\\)Tj").matcher(cover);
            assertTrue(fill.find(), cover);
            assertNotEquals("1 1 1", fill.group(1).strip(), text + " is drawn white on the white cover");
        }
    }

    @Test
    void aSecondRunIndexesOnlyItsOwnRecipes() throws Exception {
        // One generator serves both runs into the same path, so any recipe left over from the
        // first run would show up in the second PDF.
        CookbookPdfGenerator generator = CookbookPdfGeneratorFactory.fromSettings(CookbookSettings.defaults(), dir);
        Path pdf = dir.resolve("cookbook.pdf");
        generator.generate(RecipeDataAdapter.fromList(List.of(recipe("Apple Pie", "Desserts"))), pdf);
        generator.generate(RecipeDataAdapter.fromList(List.of(recipe("Leek Soup", "Soups"))), pdf);
        String all = String.join("\n", pages(pdf));
        assertTrue(all.contains("Leek Soup"));
        assertFalse(all.contains("Apple Pie"), all);
    }

    @Test
    void anUntitledRecipeIsIndexedUnderItsIngredient() throws Exception {
        // A null title leaves the recipe without a name, and with the Leek INGREDIENT tag the last
        // page, the index, must list "Leek (ingredient)".
        Recipe untitled = recipe(null, "Soups");
        untitled.addTag(new Tag("Leek", TagMeta.INGREDIENT));
        Path pdf = dir.resolve("cookbook.pdf");
        new CookbookPdfGenerator.Builder().build().generate(RecipeDataAdapter.fromList(List.of(untitled, recipe("Leek Soup", "Soups"))), pdf);
        String[] page = pages(pdf);
        assertTrue(page[page.length - 1].contains("Leek (ingredient)"), page[page.length - 1]);
    }

    @Test
    void aResizedSystemFontKeepsItsEmbeddedFace() {
        // Takes the first font that is not built in, so this test needs at least one system font
        // to be installed.
        String family = FontFinder.getInstance().getAllFontInfo().stream()
                .filter(f -> !f.isBuiltIn()).map(FontFinder.FontInfo::displayName).findFirst().orElseThrow();
        PdfFonts fonts = new PdfFonts(family, 24f, family, 11f);
        // The resized font must change only its size and keep the same BaseFont.
        Font bigger = fonts.withSize(fonts.normal(), 20f);
        assertEquals(20f, bigger.getSize());
        assertSame(fonts.normal().getBaseFont(), bigger.getBaseFont());
    }

    @Test
    void contentsLinesStopAtTheRightMargin() throws Exception {
        // LETTER is 612 points wide, and subtracting the two margins used below leaves 612 - 36 -
        // 250 = 326 points.
        CookbookSettings narrow = new CookbookSettings("Book", "", "", "", "Times", 24f, "Helvetica", 11f,
                72f, 72f, 36f, 250f, true, "LETTER");
        Path pdf = dir.resolve("cookbook.pdf");
        CookbookPdfGeneratorFactory.fromSettings(narrow, dir)
                .generate(RecipeDataAdapter.fromList(List.of(recipe("Leek Soup", "Soups"))), pdf);
        String line = pages(pdf)[2].lines().filter(l -> l.contains("Leek Soup")).findFirst().orElseThrow();
        // Each dot counts as one " . " unit in 11-point Helvetica, the body font here, and the
        // total must stay within 0.96 × 326 ≈ 313 points.
        long dots = line.chars().filter(c -> c == '.').count();
        BaseFont helvetica = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        float leader = dots * helvetica.getWidthPoint(" . ", 11f);
        assertTrue(leader <= (612f - 36f - 250f) * 0.96f, "leader of " + leader + "pt runs into the right margin");
    }
}
