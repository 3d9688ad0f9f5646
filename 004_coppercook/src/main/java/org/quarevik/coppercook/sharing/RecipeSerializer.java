/*
 * Converts recipes to and from the shared-recipe XML document. serialize builds a sharedRecipe
 * root with a version attribute and a shareChain of sharer UUIDs. It then adds, as an imported
 * copy, the recipe element from PersistableRecipe.toXml, and, if the image file exists, an
 * imageData element with the file in Base64. deserialize checks the root and the version and
 * rebuilds the share chain. It writes the embedded recipe element back to bytes so
 * PersistableRecipe.fromXml can parse it with Tag::new, then copies the result into a recipe with
 * a fresh random id, leaving out system tags and writing any sent image into recipeDir. The class
 * holds only static methods.
 */
package org.quarevik.coppercook.sharing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.quarevik.coppercook.PersistableRecipe;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;

/**
 * The form a shared recipe travels in: a {@code sharedRecipe} document with the format version,
 * the share chain, the recipe's own XML (as PersistableRecipe writes it) and the image file's
 * bytes.
 */
public class RecipeSerializer {

    /** The format version written, and the only one read. */
    static final int FORMAT_VERSION = 1;

    /**
     * This is what deserialize returns: the new local recipe and the chain it arrived through.
     */
    public record DeserializedRecipe(Recipe recipe, ShareChain shareChain) {}

    private RecipeSerializer() {
    }

    /**
     * A relative image path is taken against recipeDir; a missing image file is left out.
     */
    public static byte[] serialize(Recipe recipe, ShareChain shareChain, File recipeDir) throws IOException {
        try {
            var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElement("sharedRecipe");
            // A receiver compares this number with its own FORMAT_VERSION and rejects any other.
            root.setAttribute("version", Integer.toString(FORMAT_VERSION));
            doc.appendChild(root);
            Element chain = doc.createElement("shareChain");
            root.appendChild(chain);
            // Sharers are written in the order sharers() gives them, and deserialize reads them
            // back in document order.
            for (UUID sharer : shareChain.sharers()) {
                Element element = doc.createElement("sharer");
                element.setTextContent(sharer.toString());
                chain.appendChild(element);
            }
            // The recipe's own bytes are parsed into a second document. A node from another
            // document must go through importNode (deep) before it can be appended here.
            Document recipeDoc = builder.parse(new ByteArrayInputStream(PersistableRecipe.toXml(recipe)));
            root.appendChild(doc.importNode(recipeDoc.getDocumentElement(), true));
            String path = recipe.imagePath.get();
            if (path != null && !path.isEmpty()) {
                // A relative path such as "img.jpg" is taken as recipeDir/img.jpg.
                File image = new File(path).isAbsolute() ? new File(path) : new File(recipeDir, path);
                // If the file is not there, no imageData is sent, but the path still travels
                // inside the recipe element.
                if (image.isFile()) {
                    Element data = doc.createElement("imageData");
                    // Only the file name is sent; deserialize uses it just for the extension.
                    data.setAttribute("name", image.getName());
                    // The whole image is read into memory and encoded as one Base64 line.
                    data.setTextContent(Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())));
                    root.appendChild(data);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (IOException e) {
            // IOExceptions from toXml or from reading the image pass through unchanged, and only
            // other exceptions are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not serialize recipe " + recipe.id, e);
        }
    }

    /**
     * Gives the recipe a new local id; its image, if sent, is written into recipeDir under that id.
     * System tags (Shareable) stay behind: a received recipe is not shared on until its user says so.
     */
    public static DeserializedRecipe deserialize(byte[] data, File recipeDir) throws UnsupportedSerializationVersion, IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Not a shared recipe", e);
        }
        if (!root.getTagName().equals("sharedRecipe")) {
            throw new IOException("Not a shared recipe: " + root.getTagName());
        }
        int version;
        try {
            // A missing version attribute reads as "", and parseInt rejects it with a
            // NumberFormatException.
            version = Integer.parseInt(root.getAttribute("version"));
        } catch (NumberFormatException e) {
            throw new IOException("Shared recipe without a format version", e);
        }
        if (version != FORMAT_VERSION) {
            // A well-formed document of another version raises this exception and not an
            // IOException, so callers can tell the two apart.
            throw new UnsupportedSerializationVersion(version, FORMAT_VERSION);
        }

        List<UUID> sharers = new ArrayList<>();
        // Sharer elements are found at any depth, their text is trimmed, and UUID.fromString
        // parses each one.
        NodeList sharerNodes = root.getElementsByTagName("sharer");
        for (int i = 0; i < sharerNodes.getLength(); i++) {
            sharers.add(UUID.fromString(sharerNodes.item(i).getTextContent().trim()));
        }
        // Only a direct child counts, so a recipe element nested deeper is not used.
        Element sentRecipe = child(root, "recipe");
        if (sentRecipe == null) {
            throw new IOException("Shared recipe without a recipe");
        }
        // The element is written out alone, so fromXml sees recipe as the root. Tag::new gives
        // standalone tags that are not added to any TagManager.
        Recipe sent = PersistableRecipe.fromXml(toBytes(sentRecipe), Tag::new);

        // The random id keeps the received recipe under its own file name, apart from the sender's
        // id. The arguments follow the constructor order used by fromXml.
        Recipe recipe = new Recipe(UUID.randomUUID(), sent.title(), sent.description(),
                sent.instructions(), sent.ingredients());
        // filtered gives a view, and addAll copies the tags that pass into the new recipe.
        recipe.tags.addAll(sent.tags.filtered(tag -> !tag.getMeta().isSystemTag()));
        // Rotation is copied; the image path is set only below, when image data was sent.
        recipe.imageRotation.set(sent.imageRotation.get());
        Element imageData = child(root, "imageData");
        if (imageData != null) {
            // getName drops any directories in the sent name, so "dir/photo.png" becomes
            // "photo.png" and the file stays inside recipeDir.
            String name = new File(imageData.getAttribute("name")).getName();
            // "photo.png" gives ".png", and "photo" (no dot) gives a file named by the id alone.
            int dot = name.lastIndexOf('.');
            File image = new File(recipeDir, recipe.id + (dot < 0 ? "" : name.substring(dot)));
            // The MIME decoder accepts line breaks in the Base64 text; an existing file of that
            // name is overwritten.
            Files.write(image.toPath(), Base64.getMimeDecoder().decode(imageData.getTextContent()));
            // The path is stored as absolute, so serialize later uses it as it is, without
            // recipeDir.
            recipe.imagePath.set(image.getAbsolutePath());
        }
        return new DeserializedRecipe(recipe, new ShareChain(sharers));
    }

    private static Element child(Element parent, String name) {
        // Only direct children are checked, in document order, and the first match wins.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    private static byte[] toBytes(Element element) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The element alone is transformed, so it becomes the root of the bytes handed to
            // fromXml.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException("Could not read the shared recipe", e);
        }
    }
}
