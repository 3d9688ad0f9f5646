package org.quarevik.coppercook.pdf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;
import org.openpdf.text.Document;
import org.openpdf.text.DocumentException;
import org.openpdf.text.Element;
import org.openpdf.text.Font;
import org.openpdf.text.Image;
import org.openpdf.text.ListItem;
import org.openpdf.text.PageSize;
import org.openpdf.text.Paragraph;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.ColumnText;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfGState;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.PdfWriter;

/**
 * Generates PDF cookbooks from RecipeData objects using OpenPDF.
 * Recipes are organized by dish-type categories.
 *
 * <p>PDF structure:
 * <ol>
 *   <li>Cover page (full-page image with text overlay, or simple title page)</li>
 *   <li>Table of contents with category dividers</li>
 *   <li>Recipes organized by category with page numbering</li>
 *   <li>Index</li>
 * </ol>
 *
 * <p>Usage with builder:
 * <pre>
 * CookbookPdfGenerator generator = new CookbookPdfGenerator.Builder()
 *     .title("Family Recipes")
 *     .subtitle("Traditional Favorites")
 *     .build();
 * generator.generate(recipes, Path.of("cookbook.pdf"));
 * </pre>
 */
public class CookbookPdfGenerator {

    private final CookbookConfig config;
    private final PdfFonts fonts;
    private final List<TocEntry> tocEntries = new ArrayList<>();
    private CookbookIndex index = new CookbookIndex();

    private CookbookPdfGenerator(CookbookConfig config) {
        this.config = config;
        this.fonts = PdfFonts.fromConfig(config);
    }

    /**
     * Generates a PDF cookbook from the given recipes and writes to the output path.
     *
     * @param recipes      list of recipes to include
     * @param outputPath   where to write the PDF
     * @throws DocumentException if PDF creation fails
     * @throws IOException       if file operations fail
     */
    public void generate(List<? extends RecipeData> recipes, Path outputPath)
            throws DocumentException, IOException {
        // Generate with TOC insertion (TOC is inserted after document is created)
        generateWithTocInsertion(recipes, outputPath);
    }

    /**
     * Generates a PDF cookbook and writes to an output stream.
     *
     * @param recipes      list of recipes to include
     * @param outputStream where to write the PDF
     * @throws DocumentException if PDF creation fails
     * @throws IOException       if file operations fail
     */
    public void generate(List<? extends RecipeData> recipes, OutputStream outputStream)
            throws DocumentException, IOException {
        // Create a temporary file for TOC insertion, then copy to output stream
        Path tempFile = Files.createTempFile("cookbook-", ".pdf");
        try {
            // The stamper needs a finished file to read, so the stream overload builds the whole
            // PDF in a temp file and copies it only after it is complete.
            generateWithTocInsertion(recipes, tempFile);
            Files.copy(tempFile, outputStream);
        } finally {
            // The temp file is deleted whether generation succeeded or threw.
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * Groups recipes by their primary dish category.
     */
    private Map<String, List<RecipeData>> groupRecipesByCategory(List<? extends RecipeData> recipes) {
        // Insertion order is kept, although sortCategories decides the final category order.
        Map<String, List<RecipeData>> grouped = new LinkedHashMap<>();

        for (RecipeData recipe : recipes) {
            String category = findDishCategory(recipe);
            grouped.computeIfAbsent(category, k -> new ArrayList<>()).add(recipe);
        }

        // Sort recipes within each category alphabetically by title
        for (List<RecipeData> categoryRecipes : grouped.values()) {
            // Titles are compared lower-cased, so "apple pie" and "Apple Pie" sort together. A
            // null title sorts as an empty one.
            categoryRecipes.sort(Comparator.comparing(r -> r.title() == null ? "" : r.title().toLowerCase()));
        }

        return grouped;
    }

    /**
     * Finds the first dish category tag for a recipe.
     */
    private String findDishCategory(RecipeData recipe) {
        // Only the first DISH_CATEGORY tag counts, so a recipe appears once even when it has
        // several.
        for (Tag tag : recipe.tags()) {
            if (tag.getMeta() == TagMeta.DISH_CATEGORY) {
                return tag.getName();
            }
        }
        // Recipes with no dish-category tag are grouped under this name.
        return "Miscellaneous";
    }

    /**
     * Sorts category names according to the canonical DishCategoryOrder.
     */
    private List<String> sortCategories(Set<String> categories) {
        // Category order comes only from DishCategoryOrder, not from the order in which categories
        // were first seen.
        return categories.stream()
                .sorted(DishCategoryOrder.comparator())
                .collect(Collectors.toList());
    }

    /**
     * Generates the PDF with proper TOC insertion.
     * Creates the document first, collects page info, then inserts TOC at the beginning.
     */
    private void generateWithTocInsertion(List<? extends RecipeData> recipes, Path outputPath)
            throws DocumentException, IOException {

        // Clear previous TOC and index entries
        tocEntries.clear();
        index = new CookbookIndex();

        // Group recipes by category
        Map<String, List<RecipeData>> groupedRecipes = groupRecipesByCategory(recipes);
        List<String> sortedCategories = sortCategories(groupedRecipes.keySet());

        int totalRecipes = recipes.size();
        int totalCategories = sortedCategories.size();

        // Generate PDF without TOC, collecting page info
        // Stored in a temp file for the TOC insertion
        Path tempPath = outputPath.resolveSibling(outputPath.getFileName() + ".tmp");

        // The intermediate file sits beside the output with ".tmp" appended to its name, for
        // example "book.pdf.tmp". The finally block deletes it even when stamping fails.
        try (OutputStream out = new FileOutputStream(tempPath.toFile())) {
            Document document = new Document(
                    config.pageSize(),
                    config.marginLeft(),
                    config.marginRight(),
                    config.marginTop(),
                    config.marginBottom()
            );

            PdfWriter writer = PdfWriter.getInstance(document, out);

            // Add page number header
            if (config.includePageNumbers()) {
                // The page-number handler is registered only when enabled, and it then fires for
                // every page, including the cover and divider pages.
                CookbookPageEventHandler pageEventHandler = new CookbookPageEventHandler(config, fonts);
                writer.setPageEvent(pageEventHandler);
            }

            document.open();

            // Render cover page
            renderCoverPage(document, writer);

            // Page 2 is TOC placeholder (will be inserted later)
            // Track page numbers
            int tocPageStart = writer.getPageNumber() + 1; // +1 because current page is closing

            // Start a new page for the TOC placeholder
            document.newPage();

            // Estimate the number of TOC pages
            int estimatedTocPages = Math.max(1, (totalRecipes + totalCategories * 2) / 25 + 1);
            // The reserved page count is fixed before any entry is measured. For example, 40
            // recipes in 5 categories reserve (40 + 5*2) / 25 + 1 = 3 pages.
            for (int i = 0; i < estimatedTocPages; i++) {
                if (i > 0) document.newPage();
                // A page holding nothing is not emitted by the document, so each reserved page
                // gets a blank paragraph to make it exist and keep the page count fixed.
                document.add(new Paragraph(" ")); // Placeholder
            }

            int recipeStartPage = writer.getPageNumber() + 1;

            // Render recipes organized by category
            int recipeCount = 0;
            for (String category : sortedCategories) {
                List<RecipeData> categoryRecipes = groupedRecipes.get(category);

                // Add category page header
                document.newPage();
                // A category divider gets its own page, and its number goes into the contents list
                // before its recipes.
                int categoryPageNumber = writer.getPageNumber();
                tocEntries.add(new TocEntry(category, categoryPageNumber, true));
                renderCategoryHeader(document, writer, category);

                // Add recipes in this category
                for (RecipeData recipe : categoryRecipes) {
                    document.newPage();
                    // This page number is final. The TOC insertion draws onto the pages already
                    // reserved for the contents and never inserts pages, so numbers recorded here
                    // still match the finished file.
                    int pageNumber = writer.getPageNumber();
                    tocEntries.add(new TocEntry(recipe.title(), pageNumber, false));
                    index.addRecipe(recipe, pageNumber);
                    recipeCount++;
                    renderRecipe(document, writer, recipe, recipeCount, totalRecipes);
                }
            }

            // Render index at the end
            int indexPageStart = writer.getPageNumber() + 1;
            if (!index.isEmpty()) {
                document.newPage();
                renderIndex(document, writer);
            }

            // The temp file must be complete before insertTableOfContents reads it back from
            // tempPath.
            document.close();

            // Insert TOC at the beginning
            insertTableOfContents(tempPath, outputPath, tocPageStart, estimatedTocPages, recipeStartPage);

        } finally {
            Files.deleteIfExists(tempPath);
        }
    }

    /**
     * Renders the cover page.
     */
    private void renderCoverPage(Document document, PdfWriter writer)
            throws DocumentException, IOException {
        // A configured cover path that does not exist falls back to the plain title page, with no
        // error.
        if (config.coverImagePath() != null && Files.exists(config.coverImagePath())) {
            // Full-page cover image
            Image coverImage = Image.getInstance(config.coverImagePath().toString());

            float pageWidth = document.getPageSize().getWidth();
            float pageHeight = document.getPageSize().getHeight();

            // Scale to fit page
            coverImage.scaleToFit(pageWidth, pageHeight);

            // Center the image
            float x = (pageWidth - coverImage.getScaledWidth()) / 2;
            // The image is centred on the full page, ignoring margins. For example, a 400pt-high
            // image on a 792pt page gets y = 196.
            float y = (pageHeight - coverImage.getScaledHeight()) / 2;
            // The absolute position places the image at fixed coordinates, outside the text flow.
            coverImage.setAbsolutePosition(x, y);

            document.add(coverImage);

            // Overlay text on cover (only if title is set)
            renderCoverText(document, writer);
        } else {
            // Simple title page without cover image
            renderSimpleCoverPage(document);
        }
    }

    /**
     * Renders text overlay on the cover image page.
     */
    private void renderCoverText(Document document, PdfWriter writer) throws DocumentException {
        // Skip text overlay entirely if no title is set
        if (config.title() == null) {
            // The builder turns a blank title into null, so a cover image with a blank title gets
            // no text at all.
            return;
        }

        PdfContentByte canvas = writer.getDirectContent();
        float pageWidth = document.getPageSize().getWidth();
        float pageHeight = document.getPageSize().getHeight();

        // Add fully transparent background for text
        canvas.saveState();
        canvas.setRGBColorFill(0, 0, 0);
        PdfGState gState = new PdfGState();
        gState.setFillOpacity(0f);
        canvas.setGState(gState);
        // The band covers the top 200pt of the cover. The title column below fits inside it, from
        // 180pt to 50pt below the top edge with 50pt side insets.
        canvas.rectangle(0, pageHeight - 200, pageWidth, 200);
        canvas.fill();
        canvas.restoreState();

        // Render title
        ColumnText ct = new ColumnText(canvas);
        ct.setSimpleColumn(50, pageHeight - 180, pageWidth - 50, pageHeight - 50);

        Paragraph title = new Paragraph(config.title(), fonts.coverTitle());
        title.setAlignment(Element.ALIGN_CENTER);
        ct.addElement(title);

        // Render subtitle
        if (config.subtitle() != null && !config.subtitle().isEmpty()) {
            Paragraph subtitle = new Paragraph(config.subtitle(), fonts.coverSubtitle());
            subtitle.setAlignment(Element.ALIGN_CENTER);
            subtitle.setSpacingBefore(10);
            ct.addElement(subtitle);
        }

        ct.go();
    }

    /**
     * Renders a simple cover page without a cover image.
     */
    private void renderSimpleCoverPage(Document document)
            throws DocumentException {
        // Add some top spacing
        document.add(new Paragraph("\n\n\n\n\n"));

        // Title
        Paragraph title = new Paragraph(config.title(), fonts.plainCoverTitle());
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);

        // Subtitle
        if (config.subtitle() != null && !config.subtitle().isEmpty()) {
            Paragraph subtitle = new Paragraph(config.subtitle(), fonts.plainCoverSubtitle());
            subtitle.setAlignment(Element.ALIGN_CENTER);
            subtitle.setSpacingBefore(20);
            document.add(subtitle);
        }

        // Author
        if (config.author() != null && !config.author().isEmpty()) {
            Paragraph author = new Paragraph("by " + config.author(), fonts.normal());
            author.setAlignment(Element.ALIGN_CENTER);
            author.setSpacingBefore(40);
            document.add(author);
        }
    }

    /**
     * Renders a category header page.
     */
    private void renderCategoryHeader(Document document, PdfWriter writer, String category)
            throws DocumentException {
        // Add vertical spacing
        document.add(new Paragraph("\n\n\n\n"));

        Paragraph categoryTitle = new Paragraph(category, fonts.tocTitle());
        categoryTitle.setAlignment(Element.ALIGN_CENTER);
        document.add(categoryTitle);

        // Small decorative line
        Paragraph line = new Paragraph("─────────────────", fonts.normal());
        line.setAlignment(Element.ALIGN_CENTER);
        line.setSpacingBefore(10);
        document.add(line);
    }

    /**
     * Renders a recipe page.
     */
    private void renderRecipe(Document document, PdfWriter writer, RecipeData recipe,
                              int recipeNumber, int totalRecipes)
            throws DocumentException, IOException {
        // Recipe Title (no "Recipe X of Y" label)
        Paragraph titlePara = new Paragraph(recipe.title(), fonts.recipeTitle());
        titlePara.setSpacingAfter(15);
        document.add(titlePara);

        // Recipe Image (if available) - with optional rotation
        Optional<Path> imagePathOpt = recipe.imagePath();
        if (imagePathOpt.isPresent() && Files.exists(imagePathOpt.get())) {
            // Any failure to load or place the image skips only the image. The recipe text is
            // still rendered.
            try {
                Image recipeImage = Image.getInstance(imagePathOpt.get().toString());

                // Apply rotation if set
                int rotation = recipe.imageRotation();
                if (rotation != 0) {
                    // The angle is negated because PDF rotation runs counter-clockwise, so a
                    // positive imageRotation turns the image clockwise.
                    recipeImage.setRotationDegrees(-rotation);
                }

                // Scale to fit width but limit height
                float maxWidth = document.getPageSize().getWidth() - config.marginLeft() - config.marginRight();
                // The height is capped at 250pt so the title and the text sections still fit on
                // the recipe page.
                float maxHeight = 250; // Limit image height to prevent overflow

                recipeImage.scaleToFit(maxWidth, maxHeight);
                recipeImage.setAlignment(Image.ALIGN_CENTER);
                recipeImage.setSpacingAfter(15);
                document.add(recipeImage);
            } catch (Exception e) {
                // Skip image if it can't be loaded
                System.err.println("Warning: Could not load image for recipe '" + recipe.title() + "': " + e.getMessage());
            }
        }

        // Description (if available)
        if (recipe.description() != null && !recipe.description().isEmpty()) {
            Paragraph descLabel = new Paragraph("Description", fonts.sectionHeader());
            descLabel.setSpacingBefore(10);
            document.add(descLabel);

            Paragraph description = new Paragraph(recipe.description(), fonts.normal());
            description.setSpacingAfter(15);
            document.add(description);
        }

        // Ingredients as a bulleted list
        if (recipe.ingredients() != null && !recipe.ingredients().isEmpty()) {
            Paragraph ingLabel = new Paragraph("Ingredients", fonts.sectionHeader());
            ingLabel.setSpacingBefore(10);
            document.add(ingLabel);

            // Use bulleted list for ingredients
            org.openpdf.text.List ingredientList = new org.openpdf.text.List(false);  // false = unordered (bulleted)
            ingredientList.setListSymbol("• ");
            ingredientList.setIndentationLeft(15);

            // Each non-blank line becomes one bullet. Blank and whitespace-only lines are dropped.
            String[] ingredients = recipe.ingredients().split("\n");
            for (String ingredient : ingredients) {
                String trimmed = ingredient.trim();
                if (!trimmed.isEmpty()) {
                    ListItem item = new ListItem(trimmed, fonts.normal());
                    item.setSpacingAfter(3);
                    ingredientList.add(item);
                }
            }
            document.add(ingredientList);
        }

        // Instructions as a numbered list (if they have step markers) or preserve formatting
        if (recipe.instructions() != null && !recipe.instructions().isEmpty()) {
            Paragraph instLabel = new Paragraph("Instructions", fonts.sectionHeader());
            instLabel.setSpacingBefore(15);
            document.add(instLabel);

            // Check if instructions contain numbered steps
            String[] lines = recipe.instructions().split("\n");
            boolean hasNumberedSteps = false;
            for (String line : lines) {
                if (line.trim().matches("^\\d+[.)].*")) {
                    hasNumberedSteps = true;
                    break;
                }
            }

            // An ordered list is used when any line starts with digits followed by "." or ")", or
            // when there are more than three lines. The line count includes blank ones.
            if (hasNumberedSteps || lines.length > 3) {
                // Use numbered list for instructions
                org.openpdf.text.List instructionList = new org.openpdf.text.List(org.openpdf.text.List.ORDERED);
                instructionList.setIndentationLeft(15);

                for (String line : lines) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) {
                        // Remove leading number if present (we'll add our own)
                        trimmed = trimmed.replaceFirst("^\\d+[.)\\s]+", "");
                        // A line holding only a step number, such as "3.", is empty after
                        // stripping and is left out.
                        if (!trimmed.isEmpty()) {
                            ListItem item = new ListItem(trimmed, fonts.normal());
                            item.setSpacingAfter(8);
                            instructionList.add(item);
                        }
                    }
                }
                document.add(instructionList);
            } else {
                // Single paragraph for short instructions
                Paragraph instructions = new Paragraph(recipe.instructions(), fonts.normal());
                instructions.setSpacingAfter(10);
                document.add(instructions);
            }
        }
    }

    /**
     * Renders the index section.
     */
    private void renderIndex(Document document, PdfWriter writer)
            throws DocumentException {
        // Title
        Paragraph indexTitle = new Paragraph("Index", fonts.tocTitle());
        indexTitle.setAlignment(Element.ALIGN_CENTER);
        indexTitle.setSpacingAfter(30);
        document.add(indexTitle);

        // Get entries grouped by letter
        Map<Character, List<CookbookIndex.IndexEntry>> entriesByLetter = index.getEntriesByLetter();

        for (Map.Entry<Character, List<CookbookIndex.IndexEntry>> letterGroup : entriesByLetter.entrySet()) {
            // Letter header
            Paragraph letterHeader = new Paragraph(String.valueOf(letterGroup.getKey()), fonts.sectionHeader());
            letterHeader.setSpacingBefore(15);
            letterHeader.setSpacingAfter(5);
            document.add(letterHeader);

            // Entries for this letter
            for (CookbookIndex.IndexEntry entry : letterGroup.getValue()) {
                // A recipe entry shows only its first page. Ingredient and cuisine entries list
                // every referring recipe beneath them.
                if (entry.isRecipeEntry()) {
                    // Recipe entry - just recipe name and page
                    renderSimpleIndexEntry(document, "  " + entry.term(), entry.getFirstPageNumber(), fonts.normal());
                } else {
                    // Ingredient/Cuisine entry - show term with type label, then recipes indented
                    String typeLabel = entry.type() == CookbookIndex.IndexEntryType.INGREDIENT
                            ? "(ingredient)" : "(cuisine)";
                    Paragraph termPara = new Paragraph("  " + entry.term() + " " + typeLabel, fonts.bold());
                    termPara.setSpacingBefore(4);
                    termPara.setSpacingAfter(2);
                    document.add(termPara);

                    // Sub-entries for each recipe (indented further)
                    for (CookbookIndex.RecipeReference ref : entry.getRecipeReferences()) {
                        renderSimpleIndexEntry(document, "      " + ref.recipeTitle(), ref.pageNumber(), fonts.normal());
                    }
                }
            }
        }
    }

    /**
     * Renders a simple index entry with leader dots and page number.
     */
    private void renderSimpleIndexEntry(Document document, String term, int pageNumber, Font font)
            throws DocumentException {
        float contentWidth = document.getPageSize().getWidth() - config.marginLeft() - config.marginRight();
        float labelColumnWidth = contentWidth * 0.96f;
        String pageNumStr = String.valueOf(pageNumber);
        String dotLeader = buildDotLeader(term, font, labelColumnWidth);

        PdfPTable entryTable = new PdfPTable(2);
        entryTable.setWidthPercentage(100);
        // The 96/4 split has to match the 0.96 factor used to size the dot leader.
        entryTable.setWidths(new float[]{96f, 4f});

        PdfPCell termCell = new PdfPCell(new Phrase(term + dotLeader, font));
        termCell.setBorder(Rectangle.NO_BORDER);
        termCell.setPaddingBottom(3);
        entryTable.addCell(termCell);

        PdfPCell pageCell = new PdfPCell(new Phrase(pageNumStr, font));
        pageCell.setBorder(Rectangle.NO_BORDER);
        pageCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        pageCell.setPaddingBottom(3);
        entryTable.addCell(pageCell);

        document.add(entryTable);
    }

    /**
     * Builds a leader-dot string for TOC/index entries that fills the space
     * between the label and the right margin, adapting to the actual font size.
     */
    private String buildDotLeader(String label, Font font, float columnWidth) {
        try {
            BaseFont bf = font.getBaseFont();
            if (bf == null) {
                // Fonts without a BaseFont are measured with Helvetica metrics, so the leader
                // length is only approximate for them.
                bf = BaseFont.createFont(
                        BaseFont.HELVETICA, BaseFont.CP1252, false);
            }
            float fontSize = font.getSize();
            float labelWidth = bf.getWidthPoint(label, fontSize);
            float dotUnitWidth = bf.getWidthPoint(" . ", fontSize);
            float availableWidth = columnWidth - labelWidth;
            // The count is truncated to whole " . " units. For example, 449.28pt available, a
            // 120pt label and 7pt per unit give 47 units.
            int numDots = (int) (availableWidth / dotUnitWidth);
            // A label as wide as the column or wider still gets one space before the page number.
            if (numDots <= 0) {
                return " ";
            }
            StringBuilder dots = new StringBuilder();
            for (int i = 0; i < numDots; i++) {
                dots.append(" . ");
            }
            return dots.toString();
        } catch (Exception e) {
            // Fallback to a fixed dot leader if font metrics are unavailable
            return " . . . . . ";
        }
    }

    /**
     * Inserts the table of contents by modifying the existing PDF.
     */
    private void insertTableOfContents(Path sourcePath, Path outputPath,
                                        int tocStartPage, int tocPageCount, int recipeStartPage) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(sourcePath.toString());
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPath.toFile()));

        // Get page dimensions
        float pageWidth = reader.getPageSize(tocStartPage).getWidth();
        float pageHeight = reader.getPageSize(tocStartPage).getHeight();
        float margin = config.marginLeft();
        float contentWidth = pageWidth - margin - config.marginRight();

        int currentTocPage = tocStartPage;
        // All contents pages use the size of the first contents page, since the whole document is
        // created with one page size.
        float yPosition = pageHeight - config.marginTop();

        // Start on the first TOC page
        PdfContentByte canvas = stamper.getOverContent(currentTocPage);

        // Clear the placeholder text by drawing a white rectangle
        canvas.saveState();
        canvas.setRGBColorFill(255, 255, 255);
        // The over-content layer sits above everything already on the page, so this white fill
        // also hides any page-number header the page event drew on a contents page.
        canvas.rectangle(0, 0, pageWidth, pageHeight);
        canvas.fill();
        canvas.restoreState();

        // Render TOC title
        ColumnText ct = new ColumnText(canvas);
        Paragraph tocTitle = new Paragraph("Table of Contents", fonts.tocTitle());
        tocTitle.setAlignment(Element.ALIGN_CENTER);
        ct.setSimpleColumn(margin, yPosition - 50, pageWidth - config.marginRight(), yPosition);
        ct.addElement(tocTitle);
        ct.go();

        // With LETTER size and 72pt margins, entries start at y = 650 and a new page begins once y
        // falls below 102. At 22pt per recipe entry that gives about 25 entries on the first page
        // and 29 on each later one.
        yPosition -= 70; // Move past title

        // Render TOC entries
        for (TocEntry entry : tocEntries) {
            // Check if we need a new page
            if (yPosition < config.marginBottom() + 30) {
                currentTocPage++;
                // Entries that do not fit on the reserved pages are not drawn. Recipe pages keep
                // their numbers either way.
                if (currentTocPage > tocStartPage + tocPageCount - 1) {
                    break; // Don't exceed allocated pages
                }
                canvas = stamper.getOverContent(currentTocPage);

                // Clear the placeholder
                canvas.saveState();
                canvas.setRGBColorFill(255, 255, 255);
                canvas.rectangle(0, 0, pageWidth, pageHeight);
                canvas.fill();
                canvas.restoreState();

                yPosition = pageHeight - config.marginTop();
            }

            ct = new ColumnText(canvas);

            // Build table-based TOC entry with leader dots and right-aligned page numbers
            float paddingTop;
            float paddingBottom;
            String label;
            Font entryFont;

            if (entry.isCategory()) {
                paddingTop = 4f;
                paddingBottom = 6f;
                label = entry.title();
                entryFont = fonts.tocCategory();
            } else {
                paddingTop = 0f;
                paddingBottom = 6f;
                label = "    " + entry.title();
                entryFont = fonts.tocEntry();
            }

            // Calculate how many dots fill the space between the label and the right margin
            float labelColumnWidth = contentWidth * 0.96f;
            // The label column is 96% of the text width, matching the 96/4 column split of the
            // table below, so the leader ends where the page-number column starts.
            String dotLeader = buildDotLeader(label, entryFont, labelColumnWidth);

            PdfPTable tocTable = new PdfPTable(2);
            tocTable.setWidthPercentage(100);
            tocTable.setWidths(new float[]{96f, 4f});

            PdfPCell titleCell = new PdfPCell(new Phrase(label + dotLeader, entryFont));
            titleCell.setBorder(Rectangle.NO_BORDER);
            titleCell.setPaddingBottom(paddingBottom);
            titleCell.setPaddingTop(paddingTop);
            tocTable.addCell(titleCell);

            // Page numbers always use the entry font, even on category lines.
            PdfPCell pageCell = new PdfPCell(new Phrase(String.valueOf(entry.pageNumber()), fonts.tocEntry()));
            pageCell.setBorder(Rectangle.NO_BORDER);
            pageCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pageCell.setPaddingBottom(paddingBottom);
            pageCell.setPaddingTop(paddingTop);
            tocTable.addCell(pageCell);

            // The column height equals the step y moves down, so entries stack without gaps.
            float entryHeight = entry.isCategory() ? 24f : 22f;
            ct.setSimpleColumn(margin, yPosition - entryHeight, pageWidth - config.marginRight(), yPosition);
            ct.addElement(tocTable);
            ct.go();

            yPosition -= entryHeight;
        }

        // The stamper must be closed before the reader, because closing it writes the output file.
        stamper.close();
        reader.close();
    }

    /**
     * Builder for CookbookPdfGenerator.
     */
    public static class Builder {
        private String title = "Cookbook";
        private String subtitle = "";
        private String author = "";
        private Path coverImagePath = null;
        private Rectangle pageSize = PageSize.LETTER;
        /**
         * Margins are in PDF points, 72 to the inch, so each default margin is one inch.
         */
        private float marginTop = 72f;
        private float marginBottom = 72f;
        private float marginLeft = 72f;
        private float marginRight = 72f;
        private boolean includePageNumbers = true;
        private String titleFontFamily = "Times";
        private float titleFontSize = 24f;
        private String bodyFontFamily = "Helvetica";
        private float bodyFontSize = 11f;

        /**
         * A null or blank title is stored as null, which suppresses the text overlay on an image
         * cover.
         */
        public Builder title(String title) {
            this.title = title;
            // Clear empty titles to indicate no title
            if (title == null || title.trim().length() == 0) this.title = null;
            return this;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder author(String author) {
            this.author = author;
            return this;
        }

        public Builder coverImage(Path coverImagePath) {
            this.coverImagePath = coverImagePath;
            return this;
        }

        public Builder pageSize(Rectangle pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder margins(float top, float bottom, float left, float right) {
            this.marginTop = top;
            this.marginBottom = bottom;
            this.marginLeft = left;
            this.marginRight = right;
            return this;
        }

        public Builder includePageNumbers(boolean include) {
            this.includePageNumbers = include;
            return this;
        }

        public Builder titleFont(String family, float size) {
            this.titleFontFamily = family;
            this.titleFontSize = size;
            return this;
        }

        public Builder bodyFont(String family, float size) {
            this.bodyFontFamily = family;
            this.bodyFontSize = size;
            return this;
        }

        public CookbookPdfGenerator build() {
            CookbookConfig config = new CookbookConfig(
                    title, subtitle, author, coverImagePath,
                    pageSize, marginTop, marginBottom, marginLeft, marginRight,
                    includePageNumbers,
                    titleFontFamily, titleFontSize, bodyFontFamily, bodyFontSize
            );
            return new CookbookPdfGenerator(config);
        }
    }

    /**
     * Entry in the table of contents.
     */
    private record TocEntry(String title, int pageNumber, boolean isCategory) {
        TocEntry(String title, int pageNumber) {
            this(title, pageNumber, false);
        }
    }
}
