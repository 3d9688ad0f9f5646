package org.quarevik.coppercook;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;

/** Test helper: runs code on the FX thread and points the remembered recipe folder at a test folder. */
public final class FxTest {

    private FxTest() {
    }

    public static <T> T fx(Callable<T> task) throws Exception {
        try {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit per test JVM
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Remembers dir as the recipe folder (test prefs live in target/, see the pom). */
    public static PreferencesLocation rememberFolder(File dir) {
        Preferences.userNodeForPackage(PreferencesLocation.class).put(
                PreferencesLocation.FAMILY.toLowerCase() + "." + PreferencesLocation.APP + ".CONFIG_DIRECTORY",
                dir.getAbsolutePath());
        return new PreferencesLocation();
    }
}
