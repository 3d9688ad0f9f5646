/*
 * A settings dialog for cookbook PDF generation. The constructor loads saved settings, builds
 * three tabs of controls, and copies the loaded values into those controls. When the dialog closes
 * on Generate PDF, the values are read back, saved and returned as a new CookbookSettings. The
 * cover image path lives only in the currentSettings field, which the cover buttons replace, and
 * the other values live only in the controls. Margins are stored in points and shown in inches, at
 * 72 points per inch.
 */
package org.quarevik.coppercook.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The dialog result is the saved CookbookSettings when Generate PDF closes it, and null when it
 * closes any other way.
 */
public class CookbookWizardDialog extends Dialog<CookbookSettings> {

    /**
     * Supplies the font names listed in both font combos and the mapping from those names to the
     * family used for the on-screen previews.
     */
    private final FontFinder fontFinder = FontFinder.getInstance();

    // Available page sizes
    private static final String[] PAGE_SIZES = {
            "LETTER",
            "A4",
            "LEGAL"
    };

    // Directory holding the settings file
    private final Path settingsDirectory;
    /**
     * Loads and saves settings in settingsDirectory and turns a stored relative cover path back
     * into a Path.
     */
    private final CookbookSettingsManager settingsManager;

    // UI Components - Cover & Title
    private ImageView coverImageView;
    private Label coverImageStatus;
    private Button chooseCoverButton;
    private Button removeCoverButton;
    private TextField titleField;
    private TextField subtitleField;
    private TextField authorField;

    // UI Components - Fonts
    private ComboBox<String> titleFontFamilyCombo;
    private Spinner<Integer> titleFontSizeSpinner;
    private ComboBox<String> bodyFontFamilyCombo;
    private Spinner<Integer> bodyFontSizeSpinner;

    // UI Components - Layout
    private Spinner<Double> marginTopSpinner;
    private Spinner<Double> marginBottomSpinner;
    private Spinner<Double> marginLeftSpinner;
    private Spinner<Double> marginRightSpinner;
    private ComboBox<String> pageSizeCombo;
    private CheckBox pageNumbersCheck;

    // Current settings (what's shown in the UI)
    private CookbookSettings currentSettings;

    /**
     * Creates a new cookbook wizard dialog.
     *
     * @param owner The owning window
     * @param settingsDirectory The directory containing the settings file
     */
    public CookbookWizardDialog(Window owner, File settingsDirectory) {
        // Converts the File and delegates, so a null directory fails here with a
        // NullPointerException before any settings are read.
        this(owner, settingsDirectory.toPath());
    }

    /**
     * Creates a new cookbook wizard dialog.
     *
     * @param owner The owning window
     * @param settingsDirectory The directory containing the settings file
     */
    public CookbookWizardDialog(Window owner, Path settingsDirectory) {
        this.settingsDirectory = settingsDirectory;
        this.settingsManager = new CookbookSettingsManager(settingsDirectory);
        // Settings must be loaded before createUI, because createFontsPane reads the font families
        // from currentSettings while building the combos.
        this.currentSettings = settingsManager.load();

        // createUI must run before loadCurrentSettings, since that method writes into the controls
        // createUI creates and would otherwise dereference null fields.
        initializeDialog(owner);
        createUI();
        loadCurrentSettings();
        setupResultConverter();
    }

    private void initializeDialog(Window owner) {
        setTitle("Generate Cookbook PDF");
        setHeaderText("Configure your cookbook settings");
        initOwner(owner);
        setResizable(true);

        // Add buttons
        ButtonType generateButton = new ButtonType("Generate PDF", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        // The button types must be on the pane before lookupButton can return their nodes. The
        // OK_DONE data on Generate is what the result converter tests.
        getDialogPane().getButtonTypes().addAll(generateButton, cancelButton);

        // Make Generate PDF the default (Enter key)
        Button generateBtn = (Button) getDialogPane().lookupButton(generateButton);
        generateBtn.setDefaultButton(true);
    }

    private void createUI() {
        // Create tabbed interface
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // Tab 1: Cover & Title
        Tab coverTab = new Tab("Cover & Title");
        coverTab.setContent(createCoverTitlePane());
        tabPane.getTabs().add(coverTab);

        // Tab 2: Fonts
        Tab fontsTab = new Tab("Fonts");
        fontsTab.setContent(createFontsPane());
        tabPane.getTabs().add(fontsTab);

        // Tab 3: Layout
        Tab layoutTab = new Tab("Layout");
        layoutTab.setContent(createLayoutPane());
        tabPane.getTabs().add(layoutTab);

        getDialogPane().setContent(tabPane);
        getDialogPane().setPrefSize(550, 500);
    }

    private VBox createCoverTitlePane() {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(20));

        // Cover Image Section
        TitledPane coverSection = new TitledPane();
        coverSection.setText("Cover Image");
        coverSection.setCollapsible(false);

        VBox coverBox = new VBox(10);
        coverBox.setAlignment(javafx.geometry.Pos.CENTER);
        coverBox.setPadding(new Insets(10));

        // Cover preview
        coverImageView = new ImageView();
        coverImageView.setFitWidth(200);
        coverImageView.setFitHeight(260);
        coverImageView.setPreserveRatio(true);
        coverImageView.setStyle("-fx-border-color: #ccc; -fx-border-width: 1;");

        coverImageStatus = new Label();
        coverImageStatus.setStyle("-fx-font-style: italic;");

        // Cover buttons
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(javafx.geometry.Pos.CENTER);

        chooseCoverButton = new Button("Choose Image...");
        chooseCoverButton.setOnAction(e -> chooseCoverImage());

        removeCoverButton = new Button("Remove");
        removeCoverButton.setOnAction(e -> removeCoverImage());

        buttonBox.getChildren().addAll(chooseCoverButton, removeCoverButton);

        coverBox.getChildren().addAll(coverImageView, coverImageStatus, buttonBox);
        coverSection.setContent(coverBox);

        // Title & Author Section
        TitledPane titleSection = new TitledPane();
        titleSection.setText("Book Information");
        titleSection.setCollapsible(false);

        GridPane titleGrid = new GridPane();
        titleGrid.setHgap(10);
        titleGrid.setVgap(10);
        titleGrid.setPadding(new Insets(10));

        // Title field
        Label titleLabel = new Label("Title:");
        titleLabel.setStyle("-fx-font-weight: bold;");
        titleField = new TextField();
        titleField.setPromptText("Enter cookbook title");
        titleField.setPrefWidth(300);

        // Visual indication if title is empty
        Label titleStatus = new Label();
        // The status label is filled only by change events. It starts blank and first shows a mark
        // when loadCurrentSettings sets a title different from the field's initial empty text.
        titleField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null || newVal.isBlank()) {
                titleStatus.setText("⚠ Title is omitted");
                titleStatus.setStyle("-fx-text-fill: #c00;");
            } else {
                titleStatus.setText("✓");
                titleStatus.setStyle("-fx-text-fill: #0a0;");
            }
        });

        titleGrid.add(titleLabel, 0, 0);
        titleGrid.add(titleField, 1, 0);
        titleGrid.add(titleStatus, 2, 0);

        // Subtitle field
        Label subtitleLabel = new Label("Subtitle:");
        subtitleField = new TextField();
        subtitleField.setPromptText("Optional subtitle");
        subtitleField.setPrefWidth(300);
        titleGrid.add(subtitleLabel, 0, 1);
        titleGrid.add(subtitleField, 1, 1);

        // Author field
        Label authorLabel = new Label("Author:");
        authorField = new TextField();
        authorField.setPromptText("Optional author name");
        authorField.setPrefWidth(300);
        titleGrid.add(authorLabel, 0, 2);
        titleGrid.add(authorField, 1, 2);

        titleSection.setContent(titleGrid);

        vbox.getChildren().addAll(coverSection, titleSection);
        return vbox;
    }

    private VBox createFontsPane() {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(20));

        List<String> availableFonts = fontFinder.getAvailableFontNames();

        // Title Font Section
        TitledPane titleFontSection = new TitledPane();
        titleFontSection.setText("Recipe Titles");
        titleFontSection.setCollapsible(false);

        GridPane titleFontGrid = new GridPane();
        titleFontGrid.setHgap(15);
        titleFontGrid.setVgap(10);
        titleFontGrid.setPadding(new Insets(10));

        Label titleFontLabel = new Label("Font Family:");
        titleFontFamilyCombo = new ComboBox<>();
        titleFontFamilyCombo.getItems().addAll(availableFonts);
        // The combo accepts a family that is missing from availableFonts, so a saved font that the
        // font list lacks is still shown and kept.
        titleFontFamilyCombo.setValue(currentSettings.titleFontFamily());
        titleFontFamilyCombo.setPrefWidth(150);

        Label titleSizeLabel = new Label("Size:");
        // Integer range 12 to 72 in steps of 2. The initial 24 is only a placeholder until
        // loadCurrentSettings sets the saved size.
        titleFontSizeSpinner = new Spinner<>(12, 72, 24, 2);
        titleFontSizeSpinner.setEditable(true);
        titleFontSizeSpinner.setPrefWidth(80);

        titleFontGrid.add(titleFontLabel, 0, 0);
        titleFontGrid.add(titleFontFamilyCombo, 1, 0);
        titleFontGrid.add(titleSizeLabel, 2, 0);
        titleFontGrid.add(titleFontSizeSpinner, 3, 0);

        // Title preview
        Label titlePreviewLabel = new Label("Sample Recipe Title");
        // The first preview uses the placeholder 24. If the saved size differs, for example 18,
        // setting the spinner fires the size listener and redraws the preview at 18.
        updateFontPreview(titlePreviewLabel, titleFontFamilyCombo.getValue(), 24, true);
        titleFontGrid.add(new Label("Preview:"), 0, 1);
        titleFontGrid.add(titlePreviewLabel, 1, 1, 3, 1);

        // Update preview on change
        titleFontFamilyCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // A null selection is skipped, so the preview keeps its last font instead of being
            // rebuilt with no family.
            if (newVal != null) {
                updateFontPreview(titlePreviewLabel, newVal, titleFontSizeSpinner.getValue(), true);
            }
        });
        titleFontSizeSpinner.valueProperty().addListener((obs, oldVal, newVal) ->
                updateFontPreview(titlePreviewLabel, titleFontFamilyCombo.getValue(), newVal, true));

        titleFontSection.setContent(titleFontGrid);

        // Body Font Section
        TitledPane bodyFontSection = new TitledPane();
        bodyFontSection.setText("Body Text (Ingredients, Instructions)");
        bodyFontSection.setCollapsible(false);

        GridPane bodyFontGrid = new GridPane();
        bodyFontGrid.setHgap(15);
        bodyFontGrid.setVgap(10);
        bodyFontGrid.setPadding(new Insets(10));

        Label bodyFontLabel = new Label("Font Family:");
        bodyFontFamilyCombo = new ComboBox<>();
        bodyFontFamilyCombo.getItems().addAll(availableFonts);
        bodyFontFamilyCombo.setValue(currentSettings.bodyFontFamily());
        bodyFontFamilyCombo.setPrefWidth(150);

        Label bodySizeLabel = new Label("Size:");
        // Integer range 8 to 24 in steps of 1, with 11 as the placeholder until the saved body
        // size is loaded.
        bodyFontSizeSpinner = new Spinner<>(8, 24, 11, 1);
        bodyFontSizeSpinner.setEditable(true);
        bodyFontSizeSpinner.setPrefWidth(80);

        bodyFontGrid.add(bodyFontLabel, 0, 0);
        bodyFontGrid.add(bodyFontFamilyCombo, 1, 0);
        bodyFontGrid.add(bodySizeLabel, 2, 0);
        bodyFontGrid.add(bodyFontSizeSpinner, 3, 0);

        // Body preview
        Label bodyPreviewLabel = new Label("1 cup flour, 2 eggs, 1/2 cup sugar...");
        // The preview starts at the placeholder size 11 and is corrected by the size listener once
        // loadCurrentSettings sets a different saved size.
        updateFontPreview(bodyPreviewLabel, bodyFontFamilyCombo.getValue(), 11, false);
        bodyFontGrid.add(new Label("Preview:"), 0, 1);
        bodyFontGrid.add(bodyPreviewLabel, 1, 1, 3, 1);

        // Update preview on change
        bodyFontFamilyCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                updateFontPreview(bodyPreviewLabel, newVal, bodyFontSizeSpinner.getValue(), false);
            }
        });
        bodyFontSizeSpinner.valueProperty().addListener((obs, oldVal, newVal) ->
                updateFontPreview(bodyPreviewLabel, bodyFontFamilyCombo.getValue(), newVal, false));

        bodyFontSection.setContent(bodyFontGrid);

        vbox.getChildren().addAll(titleFontSection, bodyFontSection);
        return vbox;
    }

    private void updateFontPreview(Label label, String fontFamily, Integer size, boolean bold) {
        // The name from the combo is mapped through fontFinder before Font.font is called, so the
        // label is drawn with the family that fontFinder reports for JavaFX.
        String javafxFamily = fontFinder.getJavaFxFontFamily(fontFamily);
        FontWeight weight = bold ? FontWeight.BOLD : FontWeight.NORMAL;
        Font font = Font.font(javafxFamily, weight, size);
        label.setFont(font);
    }

    private VBox createLayoutPane() {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(20));

        // Margins Section
        TitledPane marginsSection = new TitledPane();
        // The spinners hold inches. loadCurrentSettings divides the stored points by 72, and
        // buildSettingsFromUI multiplies by 72 again.
        marginsSection.setText("Page Margins (in inches)");
        marginsSection.setCollapsible(false);

        GridPane marginsGrid = new GridPane();
        marginsGrid.setHgap(15);
        marginsGrid.setVgap(10);
        marginsGrid.setPadding(new Insets(10));
        marginsGrid.setAlignment(javafx.geometry.Pos.CENTER);

        // Create spinners for margins (in inches, converted to points)
        marginTopSpinner = createMarginSpinner();
        marginBottomSpinner = createMarginSpinner();
        marginLeftSpinner = createMarginSpinner();
        marginRightSpinner = createMarginSpinner();

        Label topLabel = new Label("Top:");
        Label bottomLabel = new Label("Bottom:");
        Label leftLabel = new Label("Left:");
        Label rightLabel = new Label("Right:");

        // Visual layout for margins
        marginsGrid.add(topLabel, 1, 0);
        marginsGrid.add(marginTopSpinner, 2, 0);

        marginsGrid.add(leftLabel, 0, 1);
        marginsGrid.add(marginLeftSpinner, 1, 1);
        Label pagePreview = new Label("📄");
        pagePreview.setStyle("-fx-font-size: 48px;");
        marginsGrid.add(pagePreview, 2, 1);
        marginsGrid.add(rightLabel, 3, 1);
        marginsGrid.add(marginRightSpinner, 4, 1);

        marginsGrid.add(bottomLabel, 1, 2);
        marginsGrid.add(marginBottomSpinner, 2, 2);

        marginsSection.setContent(marginsGrid);

        // Page Settings Section
        TitledPane pageSection = new TitledPane();
        pageSection.setText("Page Settings");
        pageSection.setCollapsible(false);

        GridPane pageGrid = new GridPane();
        pageGrid.setHgap(15);
        pageGrid.setVgap(10);
        pageGrid.setPadding(new Insets(10));

        Label pageSizeLabel = new Label("Page Size:");
        pageSizeCombo = new ComboBox<>();
        // The chosen string is passed unchanged into CookbookSettings.pageSize, so these names
        // must match what the PDF side accepts.
        pageSizeCombo.getItems().addAll(PAGE_SIZES);
        pageSizeCombo.setPrefWidth(150);

        pageGrid.add(pageSizeLabel, 0, 0);
        pageGrid.add(pageSizeCombo, 1, 0);

        pageNumbersCheck = new CheckBox("Include page numbers");
        pageGrid.add(pageNumbersCheck, 0, 1, 2, 1);

        pageSection.setContent(pageGrid);

        vbox.getChildren().addAll(marginsSection, pageSection);
        return vbox;
    }

    private Spinner<Double> createMarginSpinner() {
        // Range 0.25 to 3.0 inches in steps of 0.25, which is 18 to 216 points, with 1.0 inch (72
        // points) as the placeholder before loading.
        Spinner<Double> spinner = new Spinner<>(0.25, 3.0, 1.0, 0.25);
        spinner.setEditable(true);
        spinner.setPrefWidth(80);
        return spinner;
    }

    /**
     * Runs once from the constructor and pushes every stored value into its control, converting
     * units where the control differs from the stored form.
     */
    private void loadCurrentSettings() {
        // Load cover image
        updateCoverImageDisplay();

        // Load text fields
        titleField.setText(currentSettings.title());
        subtitleField.setText(currentSettings.subtitle());
        authorField.setText(currentSettings.author());

        // Load fonts
        titleFontFamilyCombo.setValue(currentSettings.titleFontFamily());
        // The cast truncates, so a stored size of 11.5 shows as 11. buildSettingsFromUI then saves
        // 11.0, and the fraction is lost on the round trip.
        titleFontSizeSpinner.getValueFactory().setValue((int) currentSettings.titleFontSize());
        bodyFontFamilyCombo.setValue(currentSettings.bodyFontFamily());
        bodyFontSizeSpinner.getValueFactory().setValue((int) currentSettings.bodyFontSize());

        // Load margins (convert points to inches)
        marginTopSpinner.getValueFactory().setValue(currentSettings.marginTop() / 72.0);
        marginBottomSpinner.getValueFactory().setValue(currentSettings.marginBottom() / 72.0);
        marginLeftSpinner.getValueFactory().setValue(currentSettings.marginLeft() / 72.0);
        marginRightSpinner.getValueFactory().setValue(currentSettings.marginRight() / 72.0);

        // Load page settings
        pageSizeCombo.setValue(currentSettings.pageSize());
        pageNumbersCheck.setSelected(currentSettings.includePageNumbers());
    }

    /**
     * Shows the saved cover if it resolves to an existing file. Otherwise, or if reading or
     * decoding it fails, the view falls back to the missing-image state; a file that fails is
     * also dropped from the settings.
     */
    private void updateCoverImageDisplay() {
        // coverPath stays null when no cover is set. The null check below also covers
        // resolveCoverImagePath returning null.
        Path coverPath = null;
        if (currentSettings.hasCoverImage()) {
            coverPath = settingsManager.resolveCoverImagePath(currentSettings.coverImagePath());
        }

        if (coverPath != null && Files.exists(coverPath)) {
            // Loading from a stream makes the Image decode synchronously, so the error check on
            // the next line sees the final result.
            try (FileInputStream fis = new FileInputStream(coverPath.toFile())) {
                Image image = new Image(fis);
                // A file that is not an image sets the error flag instead of throwing.
                if (image.isError()) throw image.getException();
                coverImageView.setImage(image);
                coverImageStatus.setText("✓ " + coverPath.getFileName());
                coverImageStatus.setStyle("-fx-text-fill: #0a0; -fx-font-style: italic;");
                removeCoverButton.setDisable(false);
            } catch (Exception e) {
                // Clearing the path here means a cover that cannot be read is not written back by
                // the next save.
                currentSettings = currentSettings.withCoverImagePath("");
                showMissingCoverImage();
            }
        } else {
            showMissingCoverImage();
        }
    }

    /**
     * Resets the view to the no-cover state and disables Remove, since there is nothing to remove.
     */
    private void showMissingCoverImage() {
        coverImageView.setImage(null);
        coverImageStatus.setText("⚠ No cover image selected");
        coverImageStatus.setStyle("-fx-text-fill: #c00; -fx-font-style: italic;");
        removeCoverButton.setDisable(true);
    }

    /**
     * Lets the user pick an image, copies it into settingsDirectory unless it is already inside,
     * stores the path relative to that directory, and refreshes the preview.
     */
    private void chooseCoverImage() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Cover Image");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg", "*.gif"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // Set initial directory to settings directory
        if (Files.isDirectory(settingsDirectory)) {
            fileChooser.setInitialDirectory(settingsDirectory.toFile());
        }

        // showOpenDialog returns null when the user cancels, and nothing changes in that case.
        File selectedFile = fileChooser.showOpenDialog(getOwner());
        if (selectedFile != null) {
            try {
                // Determine target path
                Path sourcePath = selectedFile.toPath();
                Path targetPath;

                // If the file is already in the settings directory, use it directly
                if (sourcePath.startsWith(settingsDirectory)) {
                    targetPath = sourcePath;
                } else {
                    // Copy to settings directory with standard name
                    String fileName = "cookbook-cover" + getFileExtension(selectedFile.getName());
                    targetPath = settingsDirectory.resolve(fileName);
                    Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }

                // Update settings with relative path
                String relativePath = settingsDirectory.relativize(targetPath).toString();
                currentSettings = currentSettings.withCoverImagePath(relativePath);
                // A chosen file that is not an image, reachable through the All Files filter, is
                // cleared again by updateCoverImageDisplay's failure path.
                updateCoverImageDisplay();

            } catch (IOException e) {
                showError("Failed to copy cover image", e.getMessage());
            }
        }
    }

    private void removeCoverImage() {
        // An empty path is the same value the failure path uses for having no cover.
        currentSettings = currentSettings.withCoverImagePath("");
        updateCoverImageDisplay();
    }

    /**
     * Returns the text from the last dot onward, so archive.tar.gz gives .gz. Names with no dot,
     * or only a leading dot such as .png, fall back to .jpg.
     */
    private String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            return fileName.substring(lastDot);
        }
        return ".jpg";
    }

    /**
     * The converter runs when a button closes the dialog. Only the OK_DONE button builds and saves
     * settings, and Cancel or closing the window yields null.
     */
    private void setupResultConverter() {
        setResultConverter(buttonType -> {
            if (buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                // Build settings from UI
                CookbookSettings finalSettings = buildSettingsFromUI();

                // Save to file
                try {
                    // A failed save shows an alert but still returns finalSettings, so the caller
                    // can generate the PDF with settings that were not persisted.
                    settingsManager.save(finalSettings);
                } catch (IOException e) {
                    showError("Failed to save settings", e.getMessage());
                }

                return finalSettings;
            }
            return null;
        });
    }

    /**
     * Builds the result from the current control values. Text fields are trimmed, sizes become
     * floats, and inches are multiplied by 72, so 0.75 inches becomes 54.0 points. The cover path
     * comes from currentSettings because no control holds it.
     */
    private CookbookSettings buildSettingsFromUI() {
        return new CookbookSettings(
                titleField.getText().trim(),
                subtitleField.getText().trim(),
                authorField.getText().trim(),
                currentSettings.coverImagePath(),

                titleFontFamilyCombo.getValue(),
                titleFontSizeSpinner.getValue().floatValue(),

                bodyFontFamilyCombo.getValue(),
                bodyFontSizeSpinner.getValue().floatValue(),

                (float) (marginTopSpinner.getValue() * 72),
                (float) (marginBottomSpinner.getValue() * 72),
                (float) (marginLeftSpinner.getValue() * 72),
                (float) (marginRightSpinner.getValue() * 72),

                pageNumbersCheck.isSelected(),
                pageSizeCombo.getValue()
        );
    }

    /**
     * showAndWait blocks until the alert is dismissed. The caller's title appears as the header,
     * under a fixed window title of Error.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
