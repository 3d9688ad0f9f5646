/*
 * Drives the recipe column. It owns the observable recipe list, feeds it to a tree view and an
 * action bar, and turns button actions into new recipes, a static website served over HTTP, or a
 * cookbook PDF. Saves go through a debouncer keyed by recipe id, and writeRecipe does the actual
 * write into the preferences' last directory. A listener follows the selected recipe, moving from
 * the old recipe to the new one on each selection change, and saves the selected recipe whenever
 * its tags or text change.
 */
package org.quarevik.coppercook.tree;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.quarevik.coppercook.PersistableRecipe;
import org.quarevik.coppercook.PreferencesLocation;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.RecipeUpdateListener;
import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagManager;
import org.quarevik.coppercook.pdf.CookbookPdfGenerator;
import org.quarevik.coppercook.pdf.CookbookPdfGeneratorFactory;
import org.quarevik.coppercook.pdf.CookbookSettings;
import org.quarevik.coppercook.pdf.CookbookWizardDialog;
import org.quarevik.coppercook.pdf.RecipeDataAdapter;
import org.quarevik.core.concurrent.Debouncer;
import org.quarevik.gaardfx.FxAsynced;
import org.quarevik.gaardfx.FxThreads;
import org.quarevik.spigot.Spigot;
import org.quarevik.spigot.SpigotFactory;

public class RecipeListViewManager {
    private TreeViewComponent recipeTreeViewPart;
    private ActionsComponent recipeActionsPart;

    private ObjectProperty<Recipe> selectedRecipe;
    private PreferencesLocation prefLocation;

    // Model and generator
    private ObservableList<Recipe> recipes = FXCollections.observableArrayList();
    private FxAsynced myThreads = FxThreads.getInstance();
    /**
     * Hooked to selectedRecipe once, in the constructor; after that it moves itself to whichever
     * recipe is selected.
     */
    private MyRecipeUpdateListener alwaysListening = new MyRecipeUpdateListener();

    /**
     * Delay of 5000 for the debouncer; saveRecipe passes the recipe's id as the key, so a burst of
     * edits ends in one write.
     */
    private Debouncer saveRecipeDebouncer = new Debouncer(5000);

    private PersistableRecipe recipeSaver;
    private Spigot webServer;

    /**
     * The tree component and this manager share the same recipes list and selectedRecipe property,
     * so a row picked in the tree is what selectedRecipe.get() returns here.
     */
    public RecipeListViewManager(PreferencesLocation prefLocation, ObjectProperty<Recipe> selectedRecipe, TagManager tags) {
        this.prefLocation = prefLocation;
        this.selectedRecipe = selectedRecipe;

        this.recipeSaver = new PersistableRecipe(tags, prefLocation);

        recipeTreeViewPart   = new TreeViewComponent(recipes, selectedRecipe);
        recipeActionsPart    = new ActionsComponent(this::onButtonAction);

        alwaysListening.setRecipeProperty(selectedRecipe);
    }

    /**
     * Stacks the heading, the tree (which takes any spare height) and the action bar; the column
     * asks for a width of 350.
     */
    public VBox createView() {
        var vbox = new VBox(10);
        vbox.setPadding(new Insets(10));

        var columnLabel = new Label("Recipes");
        var treeView = recipeTreeViewPart.getView();
        vbox.getChildren().addAll(columnLabel, treeView, recipeActionsPart.getView());

        columnLabel.getStyleClass().add("column-label");

        vbox.setPrefWidth(350);

        VBox.setVgrow(treeView, Priority.ALWAYS);

        return vbox;
    }

    public ObservableList<Recipe> getRecipes() {
        return recipes;
    }

    /**
     * Returns true for each action it handles and false for any other; this method is the callback
     * given to ActionsComponent.
     */
    public boolean onButtonAction(ActionsComponent.Action action) {
        return switch (action) {
            case NEW -> {
                onNewRecipeClicked();
                yield true;
            }
            case WEBSITE -> {
                var directory = onGenerateWebsiteClicked();
                // The server listens on port 8080 under the /cc path and serves the directory
                // returned by onGenerateWebsiteClicked.
                webServer = SpigotFactory.getHttpServerInstance(8080, "/cc", directory);
                webServer.start();
                yield true;
            }
            case STOP_WEBSITE -> {
                // Assumes a prior WEBSITE action set webServer.
                webServer.stop();
                webServer = null;
                yield true;
            }
            case COOKBOOK_PDF -> {
                onGenerateCookbookPdfClicked();
                yield true;
            }
            default -> false;
        };
    }


    /**
     * Unlike onNewRecipeClicked, this schedules a save right away.
     */
    public void addRecipe(Recipe recipe) {
        recipes.add(recipe);
        saveRecipe(recipe);
    }

    /**
     * Receives both tag-list changes and string changes. Each one schedules a save of whichever
     * recipe is selected at that moment, not of the object that raised the event.
     */
    private class MyRecipeUpdateListener implements RecipeUpdateListener {
        @Override
        public void onChanged(ListChangeListener.Change<? extends Tag> c) {
            saveRecipe(selectedRecipe.get());
        }

        public void setRecipeProperty(ObjectProperty<Recipe> selectedRecipe) {
            // When the recipe property changes, remove our listener from the old recipe
            // and add it to the new one.
            selectedRecipe.addListener(new ChangeListener<>() {
                @Override
                public void changed(ObservableValue<? extends Recipe> observable, Recipe oldValue, Recipe newValue) {
                    // Detaching matters because the callbacks save selectedRecipe.get(). An old
                    // recipe that stayed attached would make edits to it save the newly selected
                    // recipe instead.
                    if (oldValue != null) {
                        oldValue.removeUpdateListener(MyRecipeUpdateListener.this);
                    }
                    if (newValue != null) {
                        newValue.addRecipeChangeListener(MyRecipeUpdateListener.this);
                    }
                }
            });
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            saveRecipe(selectedRecipe.get());
        }
    }

    public void loadRecipes(List<Recipe> recipesLoaded) {
        // setAll replaces the whole list in one change, and then row 0 of the tree is selected.
        recipes.setAll(recipesLoaded);
        recipeTreeViewPart.selectFirstRecipe();
    }

    public void saveRecipe(Recipe recipe) {
        // The directory is read when the debounced task runs, not when saveRecipe is called; an
        // IOException is shown in an error alert.
        saveRecipeDebouncer.debounce(recipe.id.toString(), () -> writeRecipe(recipe));
    }

    /**
     * Runs when the debouncer fires or closes out. On IOException the trace is printed and an
     * alert naming the recipe title is shown through myThreads.fx.
     */
    private void writeRecipe(Recipe recipe) {
        try {
            recipeSaver.saveRecipe(recipe, prefLocation.getLastDirectory());
        } catch (IOException e) {
            e.printStackTrace();
            myThreads.fx(() -> new Alert(Alert.AlertType.ERROR, "Could not save " + recipe.title() + ":\n" + e).showAndWait());
        }
    }

    /**
     * Writes at once every recipe whose debounced save is still waiting (on window close).
     */
    public void savePending() {
        // Iterates a snapshot, so a change to recipes during the loop cannot disturb it. Each
        // recipe id is closed out with the same writeRecipe task that saveRecipe uses.
        for (Recipe recipe : List.copyOf(recipes)) {
            saveRecipeDebouncer.closeOut(recipe.id.toString(), () -> writeRecipe(recipe));
        }
    }

    /**
     * Stops the website server if one is running (on window close), so the program can end.
     */
    public void stopWebsite() {
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
    }

    public void onNewRecipeClicked() {
        // The new recipe is added and selected; this method schedules no save itself.
        var recipe = new Recipe("[New Recipe]", "", "", "");
        recipes.add(recipe);
        recipeTreeViewPart.selectRecipe(recipe);
    }

    public Path onGenerateWebsiteClicked() {
        var website = new GenerateStaticWebsite(recipes, prefLocation);
        // generate() is handed to myThreads.run, and pathToFiles() is read right after without
        // waiting for it. An IOException is only printed.
        myThreads.run(() -> {
            try {
                website.generate();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return website.pathToFiles();
    }

    public void onGenerateCookbookPdfClicked() {
        // The wizard is owned by the window that holds the tree, so the tree view must already be
        // in a scene when this runs.
        Window ownerWindow = recipeTreeViewPart.getView().getScene().getWindow();
        CookbookWizardDialog wizard = new CookbookWizardDialog(
                ownerWindow,
                prefLocation.getLastDirectory()
        );

        Optional<CookbookSettings> result = wizard.showAndWait();

        // An empty result means the wizard closed without settings, and nothing is generated.
        if (result.isPresent()) {
            CookbookSettings settings = result.get();
            myThreads.runAndFx(
                    () -> {
                        // Any exception while building or writing the PDF is printed and turned
                        // into null. That null makes the second callback show the error alert
                        // instead of the success alert.
                        try {
                            // Create PDF generator with selected settings
                            CookbookPdfGenerator generator =
                                    CookbookPdfGeneratorFactory.fromSettings(
                                            settings,
                                            prefLocation.getLastDirectory().toPath()
                                    );

                            // Define output path
                            Path outputPath = prefLocation.getLastDirectory().toPath()
                                    .resolve("cookbook.pdf");

                            // Generate PDF
                            generator.generate(
                                    RecipeDataAdapter.fromList(recipes),
                                    outputPath
                            );

                            // The file is cookbook.pdf inside the last directory, which is the
                            // same directory given to the factory and read again through
                            // getLastDirectory().
                            return outputPath;

                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    },
                    outputPath -> {
                        if (outputPath != null) {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION);
                            alert.setTitle("Cookbook Generated");
                            alert.setHeaderText("Success!");
                            alert.setContentText("Your cookbook has been saved to:\n"
                                    + outputPath);
                            alert.showAndWait();
                        } else {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Error");
                            alert.setHeaderText("Failed to generate cookbook");
                            alert.showAndWait();
                        }
                    });
        }
    }
}
