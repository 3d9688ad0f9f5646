/*
 * Saves recipes as one XML file each, named by the recipe's UUID plus ".xml", in a folder that is
 * passed to each call, and loads them back. toXml and fromXml are static conversions between a
 * Recipe and its document; RecipeSerializer also uses them, with Tag::new as the tag resolver.
 * loadRecipes keeps only UUID-named XML files and parses each one through resolveTag, so loaded
 * recipes share Tag objects with the TagManager. It logs and skips any file that fails. saveRecipe
 * overwrites the file for the recipe's id.
 */
package org.quarevik.coppercook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stores each recipe as one XML file named by its id in the recipe folder, and reads them back
 * with their tags resolved through the TagManager.
 */
public class PersistableRecipe {

    private static final Logger LOGGER = Logger.getLogger(PersistableRecipe.class.getName());
    static final String SUFFIX = ".xml";

    /**
     * resolveTag locks this manager while it looks up and adds tags.
     */
    private final TagManager tagManager;

    /**
     * The folder is passed to each load and save, so the location is not kept.
     */
    public PersistableRecipe(TagManager tagManager, PreferencesLocation preferencesLocation) {
        this.tagManager = tagManager;
    }

    /**
     * Reads every recipe file in dir; other files and unreadable recipe files are skipped.
     */
    public List<Recipe> loadRecipes(File dir) {
        List<Recipe> recipes = new ArrayList<>();
        // Only names like "<uuid>.xml" pass the filter; "tags.txt" fails on the suffix, and
        // "backup.xml" fails because "backup" is not a UUID.
        File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX) && isId(name.substring(0, name.length() - SUFFIX.length())));
        // listFiles gives null when dir is not a directory or cannot be read, and then the result
        // is empty.
        if (files == null) {
            return recipes;
        }
        for (File file : files) {
            try {
                // Any exception, from reading the bytes or from fromXml, skips only this file.
                recipes.add(fromXml(Files.readAllBytes(file.toPath()), this::resolveTag));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Skipping unreadable recipe file " + file, e);
            }
        }
        return recipes;
    }

    public void saveRecipe(Recipe recipe, File dir) throws IOException {
        // This is the same name loadRecipes accepts; Files.write creates the file or truncates it.
        Files.write(new File(dir, recipe.id + SUFFIX).toPath(), toXml(recipe));
    }

    /**
     * The known tag of that name, or a new one of the given category, which the manager keeps.
     * System tags (Shareable) stay out of the manager, as the share toggle makes them.
     */
    private Tag resolveTag(String name, TagMeta meta) {
        // A new Tag is made on each call, so two recipes get distinct objects that are still equal
        // by name.
        if (meta.isSystemTag()) {
            return new Tag(name, meta);
        }
        // TagManager's methods lock the manager itself, so holding that lock here makes the lookup
        // and the add one step. Without it, two threads could each add a new Tag for the same
        // name, and the recipes would end up holding different objects.
        synchronized (tagManager) {
            Tag tag = tagManager.getTagByName(name);
            // The first recipe that names a tag sets its category. Later recipes reuse that Tag
            // even if their file gives another category.
            if (tag == null) {
                tag = new Tag(name, meta);
                tagManager.addTag(tag);
            }
            return tag;
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID.
     */
    private static boolean isId(String text) {
        try {
            UUID.fromString(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The recipe as a UTF-8 XML document: id, texts, image path and rotation, and the tags with
     * their categories.
     */
    public static byte[] toXml(Recipe recipe) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("recipe");
            root.setAttribute("id", recipe.id.toString());
            doc.appendChild(root);
            // A null text is written as an empty element by addText.
            addText(doc, root, "title", recipe.title.get());
            addText(doc, root, "description", recipe.description.get());
            addText(doc, root, "ingredients", recipe.ingredients.get());
            addText(doc, root, "instructions", recipe.instructions.get());
            // The image element is always written, even with no path, because it carries the
            // rotation as a decimal attribute.
            Element image = addText(doc, root, "image", recipe.imagePath.get());
            image.setAttribute("rotation", Integer.toString(recipe.imageRotation.get()));
            Element tags = doc.createElement("tags");
            root.appendChild(tags);
            // The loop walks over a copy of the tag list, not the list itself.
            for (Tag tag : List.copyOf(recipe.tags)) {
                // The category is stored by display name, which fromXml reads back through
                // TagMeta.valueOfDisplay.
                addText(doc, tags, "tag", tag.getName()).setAttribute("category", tag.getMeta().getDisplayName());
            }
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException("Could not write recipe " + recipe.id, e);
        }
    }

    /**
     * Rebuilds a recipe with its own id from toXml's form; each tag comes from tagResolver.
     */
    public static Recipe fromXml(byte[] xml, BiFunction<String, TagMeta, Tag> tagResolver) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Not a recipe document", e);
        }
        // A well-formed document with any other root element is rejected.
        if (!root.getTagName().equals("recipe")) {
            throw new IOException("Not a recipe document: " + root.getTagName());
        }
        Recipe recipe;
        try {
            // The constructor takes instructions before ingredients, the reverse of the XML order.
            // A missing id attribute reads as "", which UUID.fromString rejects.
            recipe = new Recipe(UUID.fromString(root.getAttribute("id")), text(root, "title"),
                    text(root, "description"), text(root, "instructions"), text(root, "ingredients"));
            recipe.imagePath.set(text(root, "image"));
            // getElementsByTagName searches all descendants in document order, so item(0) is the
            // first image element.
            Element image = (Element) root.getElementsByTagName("image").item(0);
            // A missing or empty rotation keeps the recipe's own rotation, and "90" sets 90. A
            // non-number throws NumberFormatException, which the catch below takes as an
            // IllegalArgumentException.
            if (image != null && !image.getAttribute("rotation").isEmpty()) {
                recipe.imageRotation.set(Integer.parseInt(image.getAttribute("rotation")));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Recipe without a valid id or rotation", e);
        }
        // Tag elements are found at any depth under the root.
        NodeList tags = root.getElementsByTagName("tag");
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            // The resolver decides which Tag object the recipe gets: a shared one from the manager
            // in loadRecipes, or a new one with Tag::new.
            recipe.addTag(tagResolver.apply(tag.getTextContent(), TagMeta.valueOfDisplay(tag.getAttribute("category"))));
        }
        return recipe;
    }

    private static Element addText(Document doc, Element parent, String name, String value) {
        Element element = doc.createElement(name);
        // A null is stored as empty text, so it reads back as "" and not as null.
        element.setTextContent(value == null ? "" : value);
        parent.appendChild(element);
        return element;
    }

    private static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        // A missing element reads as "", the same as an empty one.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
