package org.quarevik.coppercook;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A named tag with a category. Tags are equal by name alone, so the category can change without
 * the tag moving in lists and sets.
 */
public class Tag {

    private final String name;
    private final ObjectProperty<TagMeta> meta;

    public Tag(String name, TagMeta meta) {
        this.name = name;
        this.meta = new SimpleObjectProperty<>(meta);
    }

    public String getName() {
        return name;
    }

    public TagMeta getMeta() {
        return meta.get();
    }

    public void setMeta(TagMeta meta) {
        this.meta.set(meta);
    }

    /**
     * The category, observed by the tree so that a changed category regroups it.
     */
    public ObjectProperty<TagMeta> metaProperty() {
        return meta;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Tag other && Objects.equals(name, other.name);
    }

    /**
     * The name, which the editable tag combo box shows and reads back.
     */
    @Override
    public String toString() {
        return name;
    }
}
