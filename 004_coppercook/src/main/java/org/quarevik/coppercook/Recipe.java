/*
 * Holds one recipe's editable text, image settings and tags as JavaFX properties, so views can
 * bind to them and one RecipeUpdateListener can be attached to every field and the tag list at
 * once. Identity rests only on the UUID: equals and hashCode ignore the text, so two objects with
 * the same id are equal even if their contents differ. Tags are kept free of null and duplicates
 * when added through addTag. Sharing state is a ShareChain that starts empty, and isShared looks
 * for a tag named Shareable.
 */
package org.quarevik.coppercook;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.quarevik.coppercook.sharing.ShareChain;

public class Recipe {

    /**
     * Random in the four-argument and no-argument constructors, supplied by the caller in the
     * five-argument one; it is the only field that equals and hashCode look at.
     */
    public final UUID id;

    public final StringProperty title = new SimpleStringProperty();
    public final StringProperty description = new SimpleStringProperty();
    public final StringProperty instructions = new SimpleStringProperty();
    public final StringProperty ingredients = new SimpleStringProperty();
    public final StringProperty imagePath = new SimpleStringProperty();
    
    /**
     * Starts at 0 and, unlike the string fields, is not set by any constructor.
     */
    public final IntegerProperty imageRotation = new SimpleIntegerProperty(0);

    public final ObservableList<Tag> tags = FXCollections.observableArrayList();

    /**
     * Holds the wrapper lambda registered on imageRotation, since that wrapper rather than the
     * RecipeUpdateListener itself must be passed to removeListener.
     */
    private ChangeListener<Number> imageRotChangeListener;

    // Sharing information
    private ShareChain shareChain = ShareChain.empty();

    public Recipe(String title, String description, String instructions, String ingredients){
        this.title.set(title);
        this.description.set(description);
        this.instructions.set(instructions);
        this.ingredients.set(ingredients);
        this.imagePath.set("");
        id = UUID.randomUUID();
    }

    /**
     * For a recipe whose id already exists, so the rebuilt object equals any other Recipe with
     * that id.
     */
    public Recipe(UUID id, String title, String description, String instructions, String ingredients){
        this.title.set(title);
        this.description.set(description);
        this.instructions.set(instructions);
        this.ingredients.set(ingredients);
        this.id = id;
        this.imagePath.set("");
    }

    public Recipe(){
        this("", "", "", "");
    }

    /**
     * Rejects null with a NullPointerException; a tag already present per Tag.equals is silently
     * skipped, so the list never holds it twice through this path.
     */
    public void addTag(Tag tag){
        if (tag == null){
            throw new NullPointerException("Don't add a null tag!");
        }
        if (!tags.contains(tag)){
            tags.add(tag);
        }
    }

    public void removeTag(Tag tag){
        // A tag not in the list leaves it unchanged.
        tags.remove(tag);
    }

    /**
     * The same listener object is added to the five string properties and the tag list, which is
     * why RecipeUpdateListener implements both listener interfaces.
     */
    public void addRecipeChangeListener(RecipeUpdateListener alwaysListening) {
        title.addListener(alwaysListening);
        description.addListener(alwaysListening);
        ingredients.addListener(alwaysListening);
        instructions.addListener(alwaysListening);
        tags.addListener(alwaysListening);
        imagePath.addListener(alwaysListening);
        
        // Rotation changes are reported to the listener as a change of the title
        imageRotChangeListener = (obs, oldVal, newVal) -> 
            alwaysListening.changed(title, title.get(), title.get());
        // Old and new values both carry the current title, so a listener comparing them sees no
        // difference and can only tell that something changed.
        imageRotation.addListener(imageRotChangeListener);
    }

    public void removeUpdateListener(RecipeUpdateListener alwaysListening){
        title.removeListener(alwaysListening);
        description.removeListener(alwaysListening);
        ingredients.removeListener(alwaysListening);
        instructions.removeListener(alwaysListening);
        tags.removeListener(alwaysListening);
        imagePath.removeListener(alwaysListening);
        // The null check covers a recipe that never had a listener added.
        if (imageRotChangeListener != null){
            imageRotation.removeListener(imageRotChangeListener);
        }
    }

    // Sharing methods

    public ShareChain getShareChain() {
        return shareChain;
    }

    public void setShareChain(ShareChain shareChain) {
        this.shareChain = shareChain;
    }

    /**
     * Returns the live observable list, so edits through it fire listeners but skip addTag's null
     * and duplicate checks.
     */
    public List<Tag> tags() {
        return tags;
    }

    public String title() {
        return title.get();
    }

    public String description() {
        return description.get();
    }

    public String ingredients() {
        return ingredients.get();
    }

    public String instructions() {
        return instructions.get();
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Recipe other = (Recipe) obj;
        // Two recipes with different text but the same id compare equal here.
        return Objects.equals(id, other.id);
    }

    public boolean isShared() {
        // Returns true as soon as any tag's name is exactly Shareable; an empty tag list gives
        // false.
        for (Tag t : tags) {
            if (t.getName().equals("Shareable")) {
                return true;
            }
        }
        return false;
    }
}
