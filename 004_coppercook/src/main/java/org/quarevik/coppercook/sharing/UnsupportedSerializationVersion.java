package org.quarevik.coppercook.sharing;

/**
 * A shared recipe written in a format version this program does not read.
 */
public class UnsupportedSerializationVersion extends Exception {

    private final int foundVersion;
    private final int supportedVersion;

    public UnsupportedSerializationVersion(int foundVersion, int supportedVersion) {
        super("Shared recipe format version " + foundVersion + " (this program reads " + supportedVersion + ")");
        this.foundVersion = foundVersion;
        this.supportedVersion = supportedVersion;
    }

    /** The sender's format is newer: this program needs an update. */
    public boolean updateSelfNeeded() {
        return foundVersion > supportedVersion;
    }

    /** The sender's format is older than this program reads: the sender needs an update. */
    public boolean updateOtherNeeded() {
        return foundVersion < supportedVersion;
    }
}
