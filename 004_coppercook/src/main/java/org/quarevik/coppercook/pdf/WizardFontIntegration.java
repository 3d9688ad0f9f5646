package org.quarevik.coppercook.pdf;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Demonstrates how to integrate font combo boxes in the settings wizard.
 * This shows the pattern for GUI text output components:
 * - Combo box for font selection
 * - Spinner for font size
 * - Label for preview with live updates
 */
public class WizardFontIntegration {
    
    /**
     * One shared FontFinder supplies the family list, the availability check and the JavaFX family
     * mapping for every method here.
     */
    private final FontFinder fontFinder = FontFinder.getInstance();
    
    private ComboBox<String> titleFontFamilyCombo;
    private ComboBox<String> bodyFontFamilyCombo;
    private Label titleFontPreviewLabel;
    private Label bodyFontPreviewLabel;
    private Spinner<Integer> titleFontSizeSpinner;
    private Spinner<Integer> bodyFontSizeSpinner;
    
    /**
     * Creates the font family combo boxes and their preview listeners
     */
    private void setupFontComboBoxes() {
        // Get available fonts
        List<String> availableFonts = fontFinder.getAvailableFontNames();
        
        // Setup title font combo box
        titleFontFamilyCombo = new ComboBox<>();
        titleFontFamilyCombo.getItems().addAll(availableFonts);
        // The default is set before the listener below is added, so it triggers no preview update
        // by itself.
        titleFontFamilyCombo.setValue("Helvetica");
        
        // Setup body font combo box
        bodyFontFamilyCombo = new ComboBox<>();
        bodyFontFamilyCombo.getItems().addAll(availableFonts);
        bodyFontFamilyCombo.setValue("Helvetica");
        
        // Add listeners to update preview when font selection changes
        titleFontFamilyCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // A combo value can become null, and a null family would reach fontFinder, so such
            // changes are ignored.
            if (newVal != null) {
                // The size spinner and preview label must already exist before this listener
                // fires.
                updateFontPreview(titleFontPreviewLabel, newVal, 
                    titleFontSizeSpinner.getValue(), true);
            }
        });
        
        bodyFontFamilyCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                updateFontPreview(bodyFontPreviewLabel, newVal, 
                    bodyFontSizeSpinner.getValue(), false);
            }
        });
    }
    
    /**
     * Helper method to update font preview labels
     */
    private void updateFontPreview(Label label, String fontName, Integer size, boolean bold) {
        // Map the font name to a JavaFX font family
        String javafxFamily = fontFinder.getJavaFxFontFamily(fontName);
        // Title previews are always bold and body previews always normal weight.
        FontWeight weight = bold ? FontWeight.BOLD : FontWeight.NORMAL;
        
        // Create JavaFX font for preview
        Font font = Font.font(javafxFamily, weight, size);
        // The size is unboxed to double when the font is built, so it must not be null.
        label.setFont(font);
    }
    
    /**
     * Adds listeners to font size spinners
     */
    private void setupFontSizeListeners() {
        titleFontSizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Both values are checked because either one may be null while the other changes.
            if (newVal != null && titleFontFamilyCombo.getValue() != null) {
                updateFontPreview(titleFontPreviewLabel, 
                    titleFontFamilyCombo.getValue(), newVal, true);
            }
        });
        
        bodyFontSizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && bodyFontFamilyCombo.getValue() != null) {
                updateFontPreview(bodyFontPreviewLabel, 
                    bodyFontFamilyCombo.getValue(), newVal, false);
            }
        });
    }
    
    /**
     * Loads existing settings into the UI
     */
    private void loadSettingsExample(CookbookSettings settings) {
        // Load saved font selections
        String titleFont = settings.titleFontFamily();
        // A saved family that fontFinder does not report falls back to Helvetica.
        if (!fontFinder.hasFont(titleFont)) {
            titleFont = "Helvetica"; // Fallback
        }
        // This fires the combo listener with the old spinner size, so the previews are refreshed
        // again below, after the sizes are loaded.
        titleFontFamilyCombo.setValue(titleFont);
        
        String bodyFont = settings.bodyFontFamily();
        if (!fontFinder.hasFont(bodyFont)) {
            bodyFont = "Helvetica"; // Fallback
        }
        bodyFontFamilyCombo.setValue(bodyFont);
        
        // Load font sizes
        titleFontSizeSpinner.getValueFactory().setValue((int)settings.titleFontSize());
        bodyFontSizeSpinner.getValueFactory().setValue((int)settings.bodyFontSize());
        
        // Update previews
        updateFontPreview(titleFontPreviewLabel, titleFont, 
            titleFontSizeSpinner.getValue(), true);
        updateFontPreview(bodyFontPreviewLabel, bodyFont, 
            bodyFontSizeSpinner.getValue(), false);
    }
    
    /**
     * Builds the fonts panel with family selection, size spinners and live previews.
     */
    private VBox createFontsPanel() {
        VBox panel = new VBox(10);
        panel.setPadding(new Insets(10));
        
        // Get available fonts
        List<String> availableFonts = fontFinder.getAvailableFontNames();
        
        // Title font section with combo box
        Label titleFontLabel = new Label("Title Font:");
        
        // Font family combo box
        titleFontFamilyCombo = new ComboBox<>();
        titleFontFamilyCombo.getItems().addAll(availableFonts);
        // No listener is attached yet, so the initial preview is applied explicitly near the end.
        titleFontFamilyCombo.setValue("Helvetica");
        
        // Font size spinner
        titleFontSizeSpinner = new Spinner<>(8, 72, 24);
        // When editable, typed text is committed as the spinner value.
        titleFontSizeSpinner.setEditable(true);
        titleFontSizeSpinner.setPrefWidth(80);
        
        // Preview label
        titleFontPreviewLabel = new Label("Title Preview");
        titleFontPreviewLabel.setStyle("-fx-padding: 10; -fx-background-color: #f0f0f0;");
        
        HBox titleRow = new HBox(10, titleFontFamilyCombo, titleFontSizeSpinner);
        
        // Body font section with combo box
        Label bodyFontLabel = new Label("Body Font:");
        
        // Font family combo box
        bodyFontFamilyCombo = new ComboBox<>();
        bodyFontFamilyCombo.getItems().addAll(availableFonts);
        bodyFontFamilyCombo.setValue("Helvetica");
        
        // Font size spinner  
        bodyFontSizeSpinner = new Spinner<>(6, 48, 11);
        bodyFontSizeSpinner.setEditable(true);
        bodyFontSizeSpinner.setPrefWidth(80);
        
        // Preview label
        bodyFontPreviewLabel = new Label("Body text preview - The quick brown fox jumps over the lazy dog.");
        bodyFontPreviewLabel.setStyle("-fx-padding: 10; -fx-background-color: #f0f0f0;");
        // Wrapping keeps the long sample sentence from widening the panel.
        bodyFontPreviewLabel.setWrapText(true);
        
        HBox bodyRow = new HBox(10, bodyFontFamilyCombo, bodyFontSizeSpinner);
        
        // Add listeners for live preview updates
        titleFontFamilyCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                updateFontPreview(titleFontPreviewLabel, newVal, titleFontSizeSpinner.getValue(), true);
            }
        });
        
        titleFontSizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                updateFontPreview(titleFontPreviewLabel, titleFontFamilyCombo.getValue(), newVal, true);
            }
        });
        
        bodyFontFamilyCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                updateFontPreview(bodyFontPreviewLabel, newVal, bodyFontSizeSpinner.getValue(), false);
            }
        });
        
        bodyFontSizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                updateFontPreview(bodyFontPreviewLabel, bodyFontFamilyCombo.getValue(), newVal, false);
            }
        });
        
        // Initialize previews with defaults
        updateFontPreview(titleFontPreviewLabel, "Helvetica", 24, true);
        updateFontPreview(bodyFontPreviewLabel, "Helvetica", 11, false);
        
        panel.getChildren().addAll(
            titleFontLabel, titleRow, titleFontPreviewLabel,
            new Separator(),
            bodyFontLabel, bodyRow, bodyFontPreviewLabel
        );
        
        return panel;
    }
}
