package org.quarevik.coppercook.tree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.quarevik.coppercook.PreferencesLocation;
import org.quarevik.coppercook.Recipe;
import org.quarevik.coppercook.Tag;

/**
 * Writes a static website of the recipes into the "website" folder of the recipe folder: an
 * index page linking one page per recipe, each with its text, tags and a copy of its image.
 * The folder is fixed and created when this is built, so a server can serve it while generate()
 * still runs.
 */
public class GenerateStaticWebsite {

    private final List<Recipe> recipes;
    private final Path folder;

    public GenerateStaticWebsite(List<Recipe> recipes, PreferencesLocation prefLocation) {
        // A copy taken on the caller's thread, since generate() runs on a worker thread.
        this.recipes = new ArrayList<>(recipes);
        this.folder = prefLocation.getLastDirectory().toPath().resolve("website");
        folder.toFile().mkdirs();
    }

    public Path pathToFiles() {
        return folder;
    }

    public void generate() throws IOException {
        Files.createDirectories(folder);
        recipes.sort(Comparator.comparing(r -> text(r.title()).toLowerCase()));
        StringBuilder list = new StringBuilder();
        for (Recipe recipe : recipes) {
            String page = recipe.id + ".html";
            writeRecipePage(recipe, page);
            list.append("<li><a href=\"").append(page).append("\">")
                    .append(escape(recipe.title())).append("</a></li>\n");
        }
        write("index.html", "Recipes", "<h1>Recipes</h1>\n<ul>\n" + list + "</ul>\n");
    }

    private void writeRecipePage(Recipe recipe, String page) throws IOException {
        StringBuilder body = new StringBuilder("<p><a href=\"index.html\">All recipes</a></p>\n");
        body.append("<h1>").append(escape(recipe.title())).append("</h1>\n");
        String image = copyImage(recipe);
        if (image != null) {
            body.append("<img src=\"").append(image).append("\" alt=\"").append(escape(recipe.title()))
                    .append("\" style=\"max-width:480px;transform:rotate(")
                    .append(recipe.imageRotation.get()).append("deg)\">\n");
        }
        if (!recipe.tags.isEmpty()) {
            body.append("<ul class=\"tags\">\n");
            for (Tag tag : recipe.tags) {
                body.append("<li>").append(escape(tag.getName()));
                if (tag.getMeta() != null) {
                    body.append(" (").append(escape(tag.getMeta().getDisplayName())).append(")");
                }
                body.append("</li>\n");
            }
            body.append("</ul>\n");
        }
        section(body, "Description", recipe.description());
        section(body, "Ingredients", recipe.ingredients());
        section(body, "Instructions", recipe.instructions());
        write(page, text(recipe.title()), body.toString());
    }

    private static void section(StringBuilder body, String heading, String content) {
        if (!text(content).isBlank()) {
            body.append("<h2>").append(heading).append("</h2>\n<p style=\"white-space:pre-wrap\">")
                    .append(escape(content)).append("</p>\n");
        }
    }

    /**
     * Copies the recipe's image beside its page and returns the copy's name, or null when the
     * recipe has no image file.
     */
    private String copyImage(Recipe recipe) throws IOException {
        String path = text(recipe.imagePath.get());
        if (path.isEmpty() || !Files.isRegularFile(Path.of(path))) {
            return null;
        }
        String name = Path.of(path).getFileName().toString();
        int dot = name.lastIndexOf('.');
        String copy = recipe.id + (dot > 0 ? name.substring(dot) : "");
        Files.copy(Path.of(path), folder.resolve(copy), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private void write(String file, String title, String body) throws IOException {
        String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + escape(title)
                + "</title>\n</head>\n<body>\n" + body + "</body>\n</html>\n";
        Files.writeString(folder.resolve(file), html, StandardCharsets.UTF_8);
    }

    private static String text(String s) {
        return Objects.toString(s, "");
    }

    private static String escape(String s) {
        return text(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
