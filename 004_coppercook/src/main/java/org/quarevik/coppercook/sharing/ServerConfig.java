package org.quarevik.coppercook.sharing;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.quarevik.coppercook.PreferencesLocation;

/**
 * Sharing server settings and the registered identity, kept in java.util.prefs. The node belongs
 * to the recipe folder, because the user's keys (KeyManager) live in that folder too. Every setter
 * writes through at once.
 */
public class ServerConfig {

    private static final Logger LOGGER = Logger.getLogger(ServerConfig.class.getName());

    /** 8080 is taken by the recipe website. */
    public static final String DEFAULT_SERVER_URL = "http://localhost:8090";

    private static final String SERVER_URL = "serverUrl";
    private static final String ADMIN_SECRET = "adminSecret";
    private static final String ADMIN = "admin";
    private static final String USER_ID = "userId";
    private static final String DISPLAY_NAME = "displayName";

    private final Preferences prefs;

    public ServerConfig(PreferencesLocation location) {
        String folder = location.getLastDirectory().getAbsolutePath();
        this.prefs = Preferences.userNodeForPackage(ServerConfig.class)
                .node("server-" + Integer.toHexString(folder.hashCode()));
    }

    public String getServerUrl() {
        return prefs.get(SERVER_URL, DEFAULT_SERVER_URL);
    }

    public void setServerUrl(String url) {
        put(SERVER_URL, url);
    }

    public String getAdminSecret() {
        return prefs.get(ADMIN_SECRET, "");
    }

    public void setAdminSecret(String secret) {
        put(ADMIN_SECRET, secret);
    }

    public boolean isAdmin() {
        return prefs.getBoolean(ADMIN, false);
    }

    public void setAdmin(boolean admin) {
        put(ADMIN, Boolean.toString(admin));
    }

    /** The registered user id as UUID text, or null before registration. */
    public String getUserId() {
        return prefs.get(USER_ID, null);
    }

    public void setUserId(String userId) {
        put(USER_ID, userId);
    }

    /** The registered display name, or null before registration. */
    public String getDisplayName() {
        return prefs.get(DISPLAY_NAME, null);
    }

    public void setDisplayName(String displayName) {
        put(DISPLAY_NAME, displayName);
    }

    public boolean isRegistered() {
        return getUserId() != null && getDisplayName() != null;
    }

    /** A new client without a request signer, for the current URL and admin secret. */
    public ServerClient createClient() {
        return new ServerClient(getServerUrl(), getAdminSecret());
    }

    /** A null value removes the key, so its getter gives the default again. */
    private void put(String key, String value) {
        if (value == null) {
            prefs.remove(key);
        } else {
            prefs.put(key, value);
        }
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            LOGGER.log(Level.WARNING, "Could not save server settings", e);
        }
    }
}
