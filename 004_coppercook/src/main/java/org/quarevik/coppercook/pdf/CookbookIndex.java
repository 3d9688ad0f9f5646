package org.quarevik.coppercook.pdf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.quarevik.coppercook.Tag;
import org.quarevik.coppercook.TagMeta;

/**
 * Accumulates index entries for recipes, ingredients, and nationalities
 * during PDF generation. Entries map to page numbers where the recipe appears.
 */
public class CookbookIndex {

    /**
     * Represents a recipe reference in an index entry.
     */
    public record RecipeReference(String recipeTitle, int pageNumber) implements Comparable<RecipeReference> {
        /**
         * Compares by title only, ignoring case, so a TreeSet of references keeps one per title.
         * Adding the same title with another page number leaves the first page.
         */
        @Override
        public int compareTo(RecipeReference other) {
            return this.recipeTitle.compareToIgnoreCase(other.recipeTitle);
        }
    }

    /**
     * Represents an index entry (term) with associated recipe references.
     */
    public static class IndexEntry {
        private final String term;
        private final IndexEntryType type;
        private final Set<RecipeReference> recipeReferences = new TreeSet<>();

        public IndexEntry(String term, IndexEntryType type) {
            this.term = term;
            this.type = type;
        }

        public String term() {
            return term;
        }

        public IndexEntryType type() {
            return type;
        }

        public void addRecipeReference(String recipeTitle, int pageNumber) {
            recipeReferences.add(new RecipeReference(recipeTitle, pageNumber));
        }

        public List<RecipeReference> getRecipeReferences() {
            return new ArrayList<>(recipeReferences);
        }

        public int getReferenceCount() {
            return recipeReferences.size();
        }

        /**
         * Returns the page of the alphabetically first title, not the lowest page, and 0 when
         * there are no references.
         */
        public int getFirstPageNumber() {
            if (recipeReferences.isEmpty()) {
                return 0;
            }
            return recipeReferences.iterator().next().pageNumber();
        }

        public boolean isRecipeEntry() {
            return type == IndexEntryType.RECIPE;
        }

        public boolean hasSubEntries() {
            return type != IndexEntryType.RECIPE;
        }
    }

    /**
     * Types of index entries.
     */
    public enum IndexEntryType {
        RECIPE,
        INGREDIENT,
        NATIONALITY
    }

    /**
     * Keyed by the normalized term, so one key can gather references from both recipes and tags.
     */
    private final Map<String, IndexEntry> entries = new HashMap<>();

    /**
     * Adds a recipe and its ingredient and nationality tags to the index.
     *
     * @param recipe the recipe to add
     * @param pageNumber the page number where this recipe appears
     */
    public void addRecipe(RecipeData recipe, int pageNumber) {
        // A null title is indexed as an empty one, since references are sorted by title.
        String recipeTitle = Objects.requireNonNullElse(recipe.title(), "");

        // Add recipe entry
        if (!recipeTitle.isBlank()) {
            addEntry(recipeTitle, IndexEntryType.RECIPE, recipeTitle, pageNumber);
        }

        // Add ingredient and nationality tags
        for (Tag tag : recipe.tags()) {
            if (tag.getMeta() == TagMeta.INGREDIENT) {
                // Tags are indexed even when the title was blank and no recipe entry was added.
                addEntry(tag.getName(), IndexEntryType.INGREDIENT, recipeTitle, pageNumber);
            } else if (tag.getMeta() == TagMeta.NATIONALITY) {
                addEntry(tag.getName(), IndexEntryType.NATIONALITY, recipeTitle, pageNumber);
            }
        }
    }

    /**
     * Adds an entry to the index.
     *
     * @param term the term to index (recipe/ingredient/cuisine name)
     * @param type the type of entry
     * @param recipeTitle the recipe where this appears
     * @param pageNumber the page number
     */
    private void addEntry(String term, IndexEntryType type, String recipeTitle, int pageNumber) {
        String normalized = normalize(term);
        // The display term is only trimmed and capitalized; inner spacing and case stay as given.
        String displayTerm = capitalizeFirst(term.trim());

        // The first add for a normalized term fixes its display text and type. Later adds of the
        // same term, of any type, only append references. Example: "  Green   Beans" and "green
        // beans" share the key "green beans".
        IndexEntry entry = entries.computeIfAbsent(normalized,
                k -> new IndexEntry(displayTerm, type));
        entry.addRecipeReference(recipeTitle, pageNumber);
    }

    /**
     * Gets all index entries sorted alphabetically (case-insensitive).
     *
     * @return sorted list of index entries
     */
    public List<IndexEntry> getSortedEntries() {
        // Sorts on the lowercased display term, which can differ from the key when inner spacing
        // differs.
        return entries.values().stream()
                .sorted(Comparator.comparing(e -> e.term().toLowerCase()))
                .toList();
    }

    /**
     * Gets entries grouped by first letter.
     *
     * @return map of first letter to list of entries
     */
    public Map<Character, List<IndexEntry>> getEntriesByLetter() {
        // TreeMap orders the letter groups, and '#' sorts before 'A'.
        Map<Character, List<IndexEntry>> byLetter = new TreeMap<>();

        for (IndexEntry entry : getSortedEntries()) {
            char firstLetter = getFirstLetter(entry.term());
            byLetter.computeIfAbsent(firstLetter, k -> new ArrayList<>()).add(entry);
        }

        return byLetter;
    }

    /**
     * Returns the total number of entries.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Returns true if the index is empty.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    private String normalize(String term) {
        return term.toLowerCase().trim().replaceAll("\\s+", " ");
    }

    private String capitalizeFirst(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Empty terms and those starting with a digit or symbol go under '#'.
     */
    private char getFirstLetter(String term) {
        if (term == null || term.isEmpty()) {
            return '#';
        }
        char c = Character.toUpperCase(term.charAt(0));
        if (Character.isLetter(c)) {
            return c;
        }
        return '#';
    }
}
