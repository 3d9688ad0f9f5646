/*
 * Draws a footer on every page except the first: a gray page number centered in the bottom margin
 * when the config enables it, and a light horizontal rule just above the margin. onOpenDocument
 * must run before any page ends, because it creates the font that onEndPage draws with and a small
 * template. onCloseDocument then writes the writer's page number at close into that template.
 */
package org.quarevik.coppercook.pdf;

import java.awt.Color;

import org.openpdf.text.Document;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfPageEventHelper;
import org.openpdf.text.pdf.PdfTemplate;
import org.openpdf.text.pdf.PdfWriter;

/**
 * PDF page event handler that renders page numbers and a footer line.
 */
public class CookbookPageEventHandler extends PdfPageEventHelper {

    private final CookbookConfig config;
    private final PdfFonts fonts;
    private PdfTemplate totalPagesTemplate;
    private BaseFont baseFont;

    public CookbookPageEventHandler(CookbookConfig config, PdfFonts fonts) {
        this.config = config;
        this.fonts = fonts;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // Creates a 30 by 16 point template at document open, before any page content exists, so a
        // value known only at close can be filled in later.
        totalPagesTemplate = writer.getDirectContent().createTemplate(30, 16);
        try {
            baseFont = BaseFont.createFont(
                    BaseFont.HELVETICA,
                    BaseFont.CP1252,
                    false
            );
        } catch (Exception e) {
            // Wrapped as unchecked because the overridden event method cannot throw the checked
            // exception from font creation.
            throw new RuntimeException("Failed to create base font", e);
        }
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        int pageNumber = writer.getPageNumber();

        // Don't add page numbers to cover page
        if (pageNumber == 1) {
            // Page 1 gets neither the number nor the rule line.
            return;
        }

        PdfContentByte canvas = writer.getDirectContent();
        float pageWidth = document.getPageSize().getWidth();
        float pageHeight = document.getPageSize().getHeight();

        // Page number placement at bottom center
        if (config.includePageNumbers()) {
            String pageText = String.valueOf(pageNumber);

            // Saving and restoring the graphics state keeps the gray fill from carrying over into
            // later content on the page.
            canvas.saveState();
            canvas.beginText();
            canvas.setFontAndSize(baseFont, 10f);
            canvas.setColorFill(new Color(128, 128, 128));

            float textWidth = baseFont.getWidthPoint(pageText, 10f);
            // Centers on the page width from the document; e.g. width 612 and text width 11 gives
            // x 300.5, and with a 72 point bottom margin y is 36.
            float x = (pageWidth - textWidth) / 2;
            float y = config.marginBottom() / 2;

            canvas.setTextMatrix(x, y);
            canvas.showText(pageText);
            canvas.endText();
            canvas.restoreState();
        }

        // Add a thin horizontal line above the footer area
        canvas.saveState();
        canvas.setLineWidth(0.5f);
        canvas.setColorStroke(new Color(200, 200, 200));
        // With a 72 point bottom margin the rule sits at y 67, above the number at 36, and runs
        // between the left and right margins.
        float lineY = config.marginBottom() - 5;
        canvas.moveTo(config.marginLeft(), lineY);
        canvas.lineTo(pageWidth - config.marginRight(), lineY);
        canvas.stroke();
        canvas.restoreState();
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // Write the final page count into the template
        if (totalPagesTemplate != null) {
            totalPagesTemplate.beginText();
            totalPagesTemplate.setFontAndSize(baseFont, 10f);
            totalPagesTemplate.showText(String.valueOf(writer.getPageNumber()));
            totalPagesTemplate.endText();
        }
    }
}
