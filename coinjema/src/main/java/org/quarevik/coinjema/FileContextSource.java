package org.quarevik.coinjema;

import java.io.File;

/**
 * A context source backed by a configuration folder.
 */
public class FileContextSource {
    final File configDir;

    public FileContextSource(File configDir) {
        this.configDir = configDir;
    }
}
