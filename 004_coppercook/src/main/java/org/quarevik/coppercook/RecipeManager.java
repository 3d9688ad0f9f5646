/*
 * Starts the JavaFX recipe manager window and wires the shared pieces together. start builds the
 * configuration and sharing system, then the list, recipe and tag views, all fed the same
 * selectedRecipe property. It lays them out under a menu bar and shows the stage before any data
 * exists. Recipes are then read on a background task, whose results go through fx to fill the
 * list, and sharing is initialized only after that. The Sharing menu checks registration or admin
 * mode at click time rather than disabling items. stop saves pending edits and stops the website
 * on exit.
 */
package org.quarevik.coppercook;

import java.util.List;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.quarevik.coppercook.admin.AdminPanel;
import org.quarevik.coppercook.admin.ServerSettingsDialog;
import org.quarevik.coppercook.sharing.AddressBookPanel;
import org.quarevik.coppercook.sharing.ServerConfig;
import org.quarevik.coppercook.sharing.SharingGuiSystem;
import org.quarevik.coppercook.sharing.SharingManager;
import org.quarevik.coppercook.tree.ActionsComponent;
import org.quarevik.coppercook.tree.RecipeListViewManager;
import org.quarevik.core.concurrent.Async;
import org.quarevik.core.concurrent.SingleThreadedAsync;
import org.quarevik.gaardfx.FxAsynced;
import org.quarevik.gaardfx.FxThreadsAsynced;

public class RecipeManager extends Application {

    private static final Logger LOGGER = Logger.getLogger(RecipeManager.class.getName());

    // Configuration
    private PreferencesLocation preferencesLocation;

    // Core data
    private ObjectProperty<Recipe> selectedRecipe;
    private RecipeListViewManager recipeListViewManager;
    private RecipeViewManager recipeViewManager;
    private TagsViewManager tagManagerViewManager;
    private TagManager tagManager;

    // Threading
    private Async myThreads = new SingleThreadedAsync();
    /**
     * The background task in loadRecipes passes both of its follow-up steps through this object
     * instead of running them inline.
     */
    private FxAsynced fx = new FxThreadsAsynced();

    // Sharing
    private ServerConfig serverConfig;
    private SharingGuiSystem sharing;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        // Set window icon
        try {
            // A missing icon makes getResourceAsStream return null, which the Image constructor
            // rejects; the catch turns that into a printed message and the window opens without an
            // icon.
            Image icon = new Image(getClass().getResourceAsStream("/icon.png"));
            primaryStage.getIcons().add(icon);
            System.out.println("Added " + icon + " to the stage");
        } catch (Exception e) {
            System.err.println("Could not load window icon: " + e.getMessage());
        }
        
        // Initialize configuration
        preferencesLocation = new PreferencesLocation();
        // The same ServerConfig is later used by the settings dialog and the admin panel, so
        // changes made there reach the sharing system.
        serverConfig = new ServerConfig(preferencesLocation);

        // Initialize the complete sharing GUI system
        SharingManager sharingManager = new SharingManager(serverConfig, preferencesLocation.getLastDirectory());
        sharing = new SharingGuiSystem(sharingManager);

        // Initialize core components
        selectedRecipe = new SimpleObjectProperty<>();
        // Built before the three view managers because each of them takes it.
        tagManager = new TagManager(preferencesLocation);
        // All three managers receive the one selectedRecipe property, which is the state they
        // share.
        recipeListViewManager = new RecipeListViewManager(preferencesLocation, selectedRecipe, tagManager);
        recipeViewManager = new RecipeViewManager(tagManager, selectedRecipe);
        tagManagerViewManager = new TagsViewManager(preferencesLocation, tagManager, selectedRecipe);

        // Setup event handlers
        setupEventHandlers(primaryStage);

        // Create main layout
        SplitPane splitPane = new SplitPane();
        // Pane order left to right is list, recipe, tags.
        splitPane.getItems().addAll(
            recipeListViewManager.createView(),
            recipeViewManager.createView(),
            tagManagerViewManager.createView()
        );
        // On the 1200-pixel-wide scene the dividers fall near 300 and 960 pixels, giving the list
        // about 300, the recipe view about 660 and the tag view about 240, less padding.
        splitPane.setDividerPositions(0.25, 0.8);
        splitPane.setPadding(new Insets(10));

        // Create root layout with menu bar
        VBox root = new VBox();
        root.getChildren().addAll(createMenuBar(primaryStage), splitPane);
        // Lets the split pane take all height left under the menu bar.
        VBox.setVgrow(splitPane, Priority.ALWAYS);

        // Configure stage
        primaryStage.setTitle("Copper Cook Recipe Manager");
        primaryStage.setScene(new Scene(root, 1200, 600));
        // The path has no leading slash, so it resolves next to this class's package, unlike the
        // icon; if the stylesheet is missing getResource returns null and start fails here.
        primaryStage.getScene().getStylesheets().add(getClass().getResource("coppercook.css").toExternalForm());
        // Shown before loading so the window appears at once while recipes load in the background.
        primaryStage.show();

        // Load initial data
        loadRecipes(primaryStage);
    }

    /**
     * Reading recipes runs on myThreads so file access does not block start.
     */
    private void loadRecipes(Stage primaryStage) {
        myThreads.run(() -> {
            try {
                // Reads from the directory stored in preferences.
                List<Recipe> recipes = new PersistableRecipe(tagManager, preferencesLocation)
                        .loadRecipes(preferencesLocation.getLastDirectory());
                // The list is filled first and sharing initialization is queued after it, so
                // sharing is set up with the list already holding the recipes.
                fx.fx(() -> recipeListViewManager.loadRecipes(recipes));

                // Initialize sharing after recipes are loaded
                fx.fx(() -> initializeSharing(primaryStage));
            } catch (Exception e) {
                // On any failure both follow-up steps are skipped: the list stays empty and
                // sharing is never initialized.
                e.printStackTrace();
            }
        });
    }

    /**
     * Saves the edits still waiting in the save debouncer and stops a running website when the
     * window closes.
     */
    @Override
    public void stop() {
        recipeListViewManager.savePending();
        recipeListViewManager.stopWebsite();
    }

    /**
     * Only the tag view's actions are wired here; the menu handlers are set up in createMenuBar.
     */
    private void setupEventHandlers(Stage primaryStage) {
        tagManagerViewManager.setupActions();
    }

    // ========== Sharing Methods ==========

    /**
     * Initializes the sharing system for the recipe list.
     */
    private void initializeSharing(Stage primaryStage) {
        // Reached only from loadRecipes after the list has been filled.
        sharing.initializeAllSharing(primaryStage, recipeListViewManager);
    }

    // ========== Menu Bar ==========

    private MenuBar createMenuBar(Stage primaryStage) {
        // Every handler reads the sharing or admin state when clicked, so registering or enabling
        // admin mode later takes effect without rebuilding the menu.
        MenuBar menuBar = new MenuBar();
        
        // ========== Sharing Menu ==========
        Menu sharingMenu = new Menu("Sharing");
        
        // Register - always enabled
        MenuItem registerItem = new MenuItem("Register...");
        registerItem.setOnAction(e -> {
            // isInitialized serves as the registered check here and in the two items below.
            if (sharing.isInitialized()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Already Registered");
                alert.setHeaderText(null);
                alert.setContentText("You are already registered as " + sharing.getDisplayName() + ".");
                alert.showAndWait();
            } else {
                // Registration is started only from this branch; the other sharing items just
                // point the user back here.
                sharing.ensureRegistered(primaryStage);
            }
        });
        
        // Copy My Info - requires registration
        MenuItem copyIdentityItem = new MenuItem("Copy My Sharing Info");
        copyIdentityItem.setOnAction(e -> {
            if (!sharing.isInitialized()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Not Registered");
                alert.setHeaderText(null);
                alert.setContentText("You need to register first.\n\nUse Sharing > Register... to get started.");
                alert.showAndWait();
                return;
            }
            
            // A display name Cook with user id 42 gives the text "Cook | 42", which other users
            // receive to identify this account.
            String sharingInfo = sharing.getDisplayName() + " | " + sharing.getUserId();
            ClipboardContent content = new ClipboardContent();
            content.putString(sharingInfo);
            // Replaces whatever the system clipboard held.
            Clipboard.getSystemClipboard().setContent(content);
            
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Sharing Info Copied");
            alert.setHeaderText(null);
            alert.setContentText("Your sharing info has been copied to the clipboard.\n\n" +
                "Send it to anyone you'd like to share recipes with:\n\n" + sharingInfo);
            alert.showAndWait();
        });
        
        // Address Book - requires registration
        MenuItem addressBookItem = new MenuItem("Address Book...");
        addressBookItem.setOnAction(e -> {
            if (!sharing.isInitialized()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Not Registered");
                alert.setHeaderText(null);
                alert.setContentText("You need to register first.\n\nUse Sharing > Register... to get started.");
                alert.showAndWait();
                return;
            }
            
            // A new panel is created on every click.
            AddressBookPanel panel = sharing.createAddressBookView();
            panel.show(primaryStage);
        });
        
        // Server Settings - always enabled
        MenuItem settingsItem = new MenuItem("Server Settings...");
        settingsItem.setOnAction(e -> {
            // Opens even when not registered, so the server can be configured before registering.
            ServerSettingsDialog dialog = new ServerSettingsDialog(serverConfig);
            dialog.showAndWait();
        });
        
        // Admin Panel - requires admin mode
        MenuItem adminItem = new MenuItem("Admin Panel...");
        adminItem.setOnAction(e -> {
            // Admin mode comes from serverConfig, which the settings dialog edits.
            if (!serverConfig.isAdmin()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Admin Panel");
                alert.setHeaderText(null);
                alert.setContentText("Enable admin mode in Sharing > Server Settings first.");
                alert.showAndWait();
                return;
            }
            
            // Each opening gets its own client from the current settings.
            AdminPanel panel = new AdminPanel(serverConfig.createClient());
            panel.show(primaryStage);
        });
        
        // Separators split registration, contacts, settings and admin into groups.
        sharingMenu.getItems().addAll(registerItem, copyIdentityItem, new SeparatorMenuItem(), addressBookItem, new SeparatorMenuItem(), settingsItem, new SeparatorMenuItem(), adminItem);
        
        // ========== Actions Menu ==========
        Menu actionsMenu = new Menu("Actions");
        
        MenuItem websiteItem = new MenuItem("Start Website");
        websiteItem.setOnAction(e -> {
            // The item's own label stores the website state; it flips only when onButtonAction
            // returns true, so a failed start keeps Start Website and a failed stop keeps Stop
            // Website.
            if (websiteItem.getText().equals("Start Website")) {
                if (recipeListViewManager.onButtonAction(ActionsComponent.Action.WEBSITE)) {
                    websiteItem.setText("Stop Website");
                }
            } else {
                if (recipeListViewManager.onButtonAction(ActionsComponent.Action.STOP_WEBSITE)) {
                    websiteItem.setText("Start Website");
                }
            }
        });
        
        MenuItem cookbookItem = new MenuItem("Generate Cookbook PDF");
        // The boolean result is not used here, since this item has no state to flip.
        cookbookItem.setOnAction(e -> recipeListViewManager.onButtonAction(ActionsComponent.Action.COOKBOOK_PDF));
        
        actionsMenu.getItems().addAll(websiteItem, cookbookItem);
        
        // Sharing appears left of Actions.
        menuBar.getMenus().addAll(sharingMenu, actionsMenu);
        
        return menuBar;
    }

}
