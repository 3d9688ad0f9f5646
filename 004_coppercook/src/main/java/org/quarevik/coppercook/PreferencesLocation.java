package org.quarevik.coppercook;

import java.io.File;

import org.quarevik.gaardfx.AppPreferences;

/**
 * The recipe folder, chosen once with a directory chooser and remembered in java.util.prefs
 * (through gaardfx's AppPreferences). It is resolved when this is built, on the FX thread, so
 * worker threads can read it later.
 */
public class PreferencesLocation {

    static final String FAMILY = "Quarevik";
    static final String APP = "CopperCook";

    private final File lastDirectory;

    public PreferencesLocation() {
        File dir = new AppPreferences(PreferencesLocation.class, FAMILY, APP).getOrCreateConfigDir();
        if (dir == null) {
            // The chooser was cancelled: use the chooser's default folder, and ask again next time.
            dir = new File(System.getProperty("user.home"), "." + FAMILY.toLowerCase() + File.separator + APP);
        }
        dir.mkdirs();
        lastDirectory = dir;
    }

    public File getLastDirectory() {
        return lastDirectory;
    }
}
