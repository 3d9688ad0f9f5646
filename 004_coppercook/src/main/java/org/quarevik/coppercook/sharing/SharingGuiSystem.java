package org.quarevik.coppercook.sharing;

import java.util.Optional;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.tree.RecipeListViewManager;
import org.quarevik.gaardfx.FxAsynced;
import org.quarevik.gaardfx.FxThreadsAsynced;

/**
 * Wires the recipe list to the sharing state and runs the startup poll-then-push cycle off the
 * JavaFX Application Thread.
 */
public class SharingGuiSystem {

    private final SharingManager sharing;

    private ShareableTagWatcher shareableTagWatcher;
    /** Set by initializeAllSharing; a later registration hands its recipes to the new engine. */
    private RecipeListViewManager recipeListViewManager;
    private FxAsynced myThreads = new FxThreadsAsynced();

    public SharingGuiSystem(SharingManager sharing) {
        this.sharing = sharing;
    }

    /**
     * Calls ensureRegistered, so this must run on the JavaFX Application Thread. The watcher is
     * bound and existing recipes are marked before registration, so shareable state is recorded
     * even if the user cancels.
     */
    public void initializeAllSharing(Stage primaryStage, RecipeListViewManager recipeListViewManager) {
        this.recipeListViewManager = recipeListViewManager;
        SharingStateStore sharingStateStore = sharing.getSharingStateStore();
        shareableTagWatcher = new ShareableTagWatcher((recipe, isNowShareable) -> {
            if (isNowShareable) {
                // Recorded even when sharing is not initialized; pushAllPending picks these
                // records up on a later startup.
                sharingStateStore.markShareable(recipe.id);
                // getSharingEngine throws until initialized, so no push is attempted before
                // registration.
                if (!sharing.isInitialized()) return;
                // A recipe just became shareable — push it immediately.
                // Run on a background thread to avoid blocking the FX thread.
                myThreads.run(() -> {
                    try {
                        SharingEngine engine = sharing.getSharingEngine();
                        SharingEngine.PushResult result =
                                engine.pushRecipeToAllSubscribers(recipe);
                        if (result.sentCount() > 0) {
                            System.out.println("Pushed '%s' to %d subscriber(s)"
                                    .formatted(recipe.title(), result.sentCount()));
                        }
                        if (result.hasErrors()) {
                            System.out.println("Push errors for '%s': %s"
                                    .formatted(recipe.title(),
                                            String.join("; ", result.errors())));
                        }
                    } catch (Exception e) {
                        System.out.println("Error pushing recipe '" + recipe.title() + "'");
                        e.printStackTrace();
                    }
                });
            }
            else {
                // The record is kept but unshared. findNeedingPushTo only returns shareable
                // records, so no further pushes happen.
                sharingStateStore.markNotShareable(recipe.id);
                System.out.println("Recipe unmarked shareable: " + recipe.title()
                        + " (" + recipe.id + ") — future sharing stopped"
                        + " (already-sent copies not recalled)");
            }
        });
        // If recipes were already loaded (e.g., during XML load), catch them now.
        shareableTagWatcher.bind(recipeListViewManager.getRecipes());
        // markShareable is a no-op for records already shareable, so repeating this at each
        // startup does not rewrite the state file. Recipes that are not shared are only logged
        // here, not unmarked.
        for (Recipe recipe : recipeListViewManager.getRecipes()) {
            if (recipe.isShared()) {
                System.out.println("Marking " + recipe.title() + " shareable");
                sharingStateStore.markShareable(recipe.id);
            }
            else {
                System.out.println("Recipe " + recipe.title() + " IS NOT shared");
            }
        }
        // Must succeed before getSharingEngine below, which throws until initialized.
        boolean ready = ensureRegistered(primaryStage);
        if(ready) {
            System.out.println("Sharing ready: " + sharing.getDisplayName()
                    + " (" + sharing.getUserId() + ")");
            // Run the sharing engine on a background thread so we don't
            // block the JavaFX UI. The engine polls the inbox for new
            // recipes and pushes any shareable recipes that haven't been
            // sent yet.
            SharingEngine engine = sharing.getSharingEngine();
            // ── Give the engine a reference to the recipe cache ──
            engine.setRecipesCache(recipeListViewManager.getRecipes());
            // The cache was set just above, before this task starts, so pushes can resolve recipe
            // ids. Polling runs first, then pushing.
            myThreads.run(() -> {
                try {
                    // ── 1. Poll inbox for new recipes ──
                    SharingEngine.PollResult pollResult = engine.pollInbox();
                    // Received recipes are added on the FX thread via runLater, and the push below
                    // does not wait for that.
                    if (pollResult.receivedCount() > 0) {
                        // Add received recipes to the UI (must be on FX thread)
                        Platform.runLater(() -> {
                            for (Recipe recipe : pollResult.receivedRecipes()) {
                                recipeListViewManager.addRecipe(recipe);
                            }
                            System.out.println("Received " + pollResult.receivedCount()
                                    + " new recipe(s) from inbox");
                        });
                    }
                    if (pollResult.hasErrors()) {
                        System.out.println("Inbox poll errors: "
                                + String.join("; ", pollResult.errors()));
                    }
                    // ── 2. Push all pending shareable recipes ──
                    SharingEngine.PushResult pushResult = engine.pushAllPending();
                    System.out.println("Push count = " + pushResult.sentCount());
                    if (pushResult.sentCount() > 0) {
                        System.out.println("Startup push: sent "
                                + pushResult.sentCount() + " recipe(s) to subscribers");
                    }
                    if (pushResult.hasErrors()) {
                        System.out.println("Startup push errors: "
                                + String.join("; ", pushResult.errors()));
                    }
                } catch (Exception e) {
                    // Catching everything keeps a failure from escaping the background task
                    // unreported.
                    System.out.println("Error during startup sharing cycle");
                    e.printStackTrace();
                }
            });
        }
        else {
            System.out.println("Sharing not initialized — user cancelled registration");
        }
    }

    /**
     * Ensures the user is registered with the sharing server.  If already
     * registered (from a previous session), just wires up the sharing
     * infrastructure.  If not, opens the {@link RegistrationDialog}.
     *
     * <p>Must be called from the JavaFX Application Thread.</p>
     *
     * @param primaryStage the primary stage for dialog parenting
     *                     (may be null if called early in startup)
     * @return true if sharing was initialized, false if the user cancelled
     *         registration (sharing will be unavailable but the app still runs)
     */
    public boolean ensureRegistered(Stage primaryStage) {
        if (sharing.isRegistered()) {
            // Already registered — just wire up the client and engine
            sharing.wireUpSharingInfrastructure();
            return true;
        }

        // Not registered — show the registration dialog
        ServerClient client = sharing.getAuthenticatedClient();
        RegistrationDialog dialog = new RegistrationDialog(client, sharing.getKeyManager());
        if (primaryStage != null) {
            dialog.initOwner(primaryStage);
        }

        // Blocks until the dialog closes; an empty result means the user cancelled.
        Optional<RegistrationDialog.RegistrationResult> result = dialog.showAndWait();
        if (result.isPresent()) {
            sharing.initializeWithRegistrationResult(result.get());
            if (recipeListViewManager != null) {
                sharing.getSharingEngine().setRecipesCache(recipeListViewManager.getRecipes());
            }
            return true;
        }

        // User cancelled registration — sharing will not be available
        System.out.println("User cancelled registration");
        return false;
    }

    public boolean isInitialized() {
        return sharing.isInitialized();
    }

    public String getDisplayName() {
        return sharing.getDisplayName();
    }

    public String getUserId() {
        return sharing.getUserId();
    }

    // =========================================================================
    // ADDRESS BOOK — contact management UI
    // =========================================================================

    /**
     * Creates an {@link AddressBookPanel} for managing contacts.
     *
     * <p>Must be called from the JavaFX Application Thread.</p>
     *
     * @return a new AddressBookPanel ready to be added to a scene
     */
    public AddressBookPanel createAddressBookView() {
        // Each call builds a new panel.
        return new AddressBookPanel(sharing);
    }
}
