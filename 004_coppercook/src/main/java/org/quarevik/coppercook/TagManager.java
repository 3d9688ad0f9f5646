package org.quarevik.coppercook;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps all known tags and their categories in one plain file in the recipe folder, one
 * "category TAB name" line per tag. The file is read when the manager is built and written on
 * every add and remove.
 */
public class TagManager {

    private static final Logger LOGGER = Logger.getLogger(TagManager.class.getName());
    static final String TAGS_FILE = "tags.txt";

    private final File tagsFile;
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public TagManager(PreferencesLocation preferencesLocation) {
        tagsFile = new File(preferencesLocation.getLastDirectory(), TAGS_FILE);
        if (tagsFile.exists()) {
            try {
                for (String line : Files.readAllLines(tagsFile.toPath(), StandardCharsets.UTF_8)) {
                    int tab = line.indexOf('\t');
                    if (tab > 0 && tab < line.length() - 1) {
                        String name = line.substring(tab + 1);
                        tags.put(name, new Tag(name, TagMeta.valueOfDisplay(line.substring(0, tab))));
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not read " + tagsFile, e);
            }
        }
    }

    public synchronized List<Tag> getAllTags() {
        return new ArrayList<>(tags.values());
    }

    /**
     * Returns null when no tag has that name.
     */
    public synchronized Tag getTagByName(String name) {
        return tags.get(name);
    }

    public synchronized void addTag(Tag tag) {
        tags.put(tag.getName(), tag);
        save();
    }

    public synchronized void removeTag(Tag tag) {
        tags.remove(tag.getName());
        save();
    }

    private void save() {
        StringBuilder out = new StringBuilder();
        for (Tag tag : tags.values()) {
            out.append(tag.getMeta().getDisplayName()).append('\t').append(tag.getName()).append('\n');
        }
        try {
            Files.writeString(tagsFile.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write " + tagsFile, e);
        }
    }
}
