/*
 * Finds an application's configuration directory and starts the coinjema root context from it. The
 * directory path is kept in the user preferences node of the given class's package. The first
 * time, the user picks the directory in a JavaFX chooser, and the answer is stored for later runs.
 * setupCoinjemaRootContext calls getOrCreateConfigDir, so it can open that dialog too.
 */
package org.quarevik.gaardfx;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import javafx.stage.DirectoryChooser;

import org.quarevik.coinjema.FileContextSource;
import org.quarevik.coinjema.RootContext;

public class AppPreferences {
    private static final String CONFIG_DIRECTORY_KEY = "CONFIG_DIRECTORY";
    private Class<?> userNodeClass;
    private String appFamily;
    private String appName;
    private String prefsKey;

    private Preferences prefs;
    public AppPreferences(Class<?> userClass, String family, String app) {
        userNodeClass = userClass;
        appFamily = family.toLowerCase();
        appName = app;
        // Family is lowercased but the app name is not, so family "Tools" and app "Editor" give
        // the key "tools.Editor.CONFIG_DIRECTORY".
        prefsKey = appFamily + "." + appName + "." + CONFIG_DIRECTORY_KEY;
        prefs = Preferences.userNodeForPackage(userClass);
    }

    /**
     * A stored path is returned as it is, without checking that it still exists. If the user
     * cancels the chooser, this returns null and stores nothing, so the next call asks again.
     */
    public File getOrCreateConfigDir() {
        String configPath = prefs.get(prefsKey, null);
        if (configPath == null) {
            configPath = createConfigDir();
            if (configPath == null) {
                return null;
            }
            prefs.put(prefsKey, configPath);
        }
        return new File(configPath);
    }

    /**
     * With no directory (chooser cancelled), no root context is built and the method returns
     * normally. Any failure while building the context is rethrown as a RuntimeException.
     */
    public void setupCoinjemaRootContext() {
        CountDownLatch waitForContext = new CountDownLatch(1);
        File configDir = getOrCreateConfigDir();
        if (configDir != null) {
            RootContext root = new RootContext();
            try {
                root.createRootContext(new FileContextSource(configDir));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                waitForContext.countDown();
            }
        } else {
            waitForContext.countDown();
        }
        // If the waiting thread is interrupted, its interrupt flag is restored before the
        // RuntimeException is thrown.
        try {
            waitForContext.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the chosen absolute path, or null on cancel. It opens a DirectoryChooser, so it must
     * run on the JavaFX application thread.
     */
    private String createConfigDir() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Select " + appName + " Configuration Directory");

        // Set default directory to ~/.<family>/<app> or user home if it doesn't exist
        File familyDir = new File(System.getProperty("user.home") + File.separator + "." + appFamily);
        File defaultDirectory = new File(familyDir, appName);
        // For family "tools" and app "Editor", this tries to create ~/.tools/Editor. If creation
        // fails and the directory is absent, the chooser opens at the user's home instead.
        defaultDirectory.mkdirs();
        directoryChooser.setInitialDirectory(defaultDirectory.exists() ? defaultDirectory : new File(System.getProperty("user.home")));
        // A null owner means the dialog is not tied to any window.
        File selectedDirectory = directoryChooser.showDialog(null);
        if (selectedDirectory != null) {
            return selectedDirectory.getAbsolutePath();
        }
        return null;
    }
}
