package org.quarevik.coinjema;

import java.io.FileNotFoundException;

/**
 * The root context: the configuration found in a source's folder, held for the whole process.
 */
public class RootContext {
    private static volatile FileContextSource root;

    public RootContext() {
    }

    public void createRootContext(FileContextSource source) throws FileNotFoundException {
        if (!source.configDir.isDirectory()) {
            throw new FileNotFoundException("No configuration folder: " + source.configDir);
        }
        root = source;
    }
}
