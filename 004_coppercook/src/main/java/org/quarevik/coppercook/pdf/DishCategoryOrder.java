package org.quarevik.coppercook.pdf;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines a consistent ordering for dish categories.
 * <p>
 * The order follows the natural progression of a meal: from light
 * starters through hearty main courses to sweet desserts, with
 * beverages and preparations at the end.
 * <p>
 * Categories are matched case-insensitively. Unknown categories
 * sort alphabetically after all known categories.
 */
public final class DishCategoryOrder {

    private DishCategoryOrder() {
        // Utility class - prevent instantiation
    }

    /**
     * Keys are stored lowercase and trimmed to match the normalisation in getOrder and
     * isKnownCategory, so an entry added with capitals or spaces never matches. Synonyms share one
     * value and so sort as a single group.
     */
    private static final Map<String, Integer> CATEGORY_ORDER = new HashMap<>();

    /** Order value for unknown categories (sorts after all known categories). */
    public static final int UNKNOWN_CATEGORY_ORDER = 1000;

    static {
        // Each group raises order by one, so values run from 0 (starters) to 11 (miscellaneous),
        // well below UNKNOWN_CATEGORY_ORDER (1000).
        int order = 0;

        // Starters / Appetizers
        CATEGORY_ORDER.put("appetizer", order);
        CATEGORY_ORDER.put("appetizers", order);
        CATEGORY_ORDER.put("starter", order);
        CATEGORY_ORDER.put("starters", order);
        CATEGORY_ORDER.put("hors d'oeuvre", order);
        CATEGORY_ORDER.put("hors d'oeuvres", order);
        CATEGORY_ORDER.put("snack", order);
        CATEGORY_ORDER.put("snacks", order);
        order++;

        // Soups
        CATEGORY_ORDER.put("soup", order);
        CATEGORY_ORDER.put("soups", order);
        CATEGORY_ORDER.put("stew", order);
        CATEGORY_ORDER.put("stews", order);
        CATEGORY_ORDER.put("chowder", order);
        CATEGORY_ORDER.put("chowders", order);
        order++;

        // Salads
        CATEGORY_ORDER.put("salad", order);
        CATEGORY_ORDER.put("salads", order);
        order++;

        // Main Courses / Entrees
        CATEGORY_ORDER.put("entree", order);
        CATEGORY_ORDER.put("entrees", order);
        // Accented and plain spellings are separate keys because lookup does not strip accents;
        // "Entrée" only matches through this entry.
        CATEGORY_ORDER.put("entrée", order);
        CATEGORY_ORDER.put("entrées", order);
        CATEGORY_ORDER.put("main course", order);
        CATEGORY_ORDER.put("main courses", order);
        CATEGORY_ORDER.put("main dish", order);
        CATEGORY_ORDER.put("main dishes", order);
        CATEGORY_ORDER.put("main", order);
        // Dinner and lunch count as main courses (3), so they sort before breakfast (4).
        CATEGORY_ORDER.put("dinner", order);
        CATEGORY_ORDER.put("lunch", order);
        order++;

        // Breakfast
        CATEGORY_ORDER.put("breakfast", order);
        CATEGORY_ORDER.put("brunch", order);
        order++;

        // Side Dishes / Vegetables
        CATEGORY_ORDER.put("side", order);
        CATEGORY_ORDER.put("sides", order);
        CATEGORY_ORDER.put("side dish", order);
        CATEGORY_ORDER.put("side dishes", order);
        CATEGORY_ORDER.put("vegetable", order);
        CATEGORY_ORDER.put("vegetables", order);
        order++;

        // Breads / Baked Goods
        CATEGORY_ORDER.put("bread", order);
        CATEGORY_ORDER.put("breads", order);
        CATEGORY_ORDER.put("baked goods", order);
        CATEGORY_ORDER.put("baking", order);
        order++;

        // Desserts
        CATEGORY_ORDER.put("dessert", order);
        CATEGORY_ORDER.put("desserts", order);
        CATEGORY_ORDER.put("sweet", order);
        CATEGORY_ORDER.put("sweets", order);
        CATEGORY_ORDER.put("pastry", order);
        CATEGORY_ORDER.put("pastries", order);
        CATEGORY_ORDER.put("cake", order);
        CATEGORY_ORDER.put("cakes", order);
        CATEGORY_ORDER.put("cookie", order);
        CATEGORY_ORDER.put("cookies", order);
        order++;

        // Beverages
        CATEGORY_ORDER.put("beverage", order);
        CATEGORY_ORDER.put("beverages", order);
        CATEGORY_ORDER.put("drink", order);
        CATEGORY_ORDER.put("drinks", order);
        CATEGORY_ORDER.put("cocktail", order);
        CATEGORY_ORDER.put("cocktails", order);
        order++;

        // Sauces / Condiments / Dressings
        CATEGORY_ORDER.put("sauce", order);
        CATEGORY_ORDER.put("sauces", order);
        CATEGORY_ORDER.put("condiment", order);
        CATEGORY_ORDER.put("condiments", order);
        CATEGORY_ORDER.put("dressing", order);
        CATEGORY_ORDER.put("dressings", order);
        CATEGORY_ORDER.put("dip", order);
        CATEGORY_ORDER.put("dips", order);
        CATEGORY_ORDER.put("marinade", order);
        CATEGORY_ORDER.put("marinades", order);
        order++;

        // Preserves / Pickles / Canning
        CATEGORY_ORDER.put("preserve", order);
        CATEGORY_ORDER.put("preserves", order);
        CATEGORY_ORDER.put("jam", order);
        CATEGORY_ORDER.put("jams", order);
        CATEGORY_ORDER.put("pickle", order);
        CATEGORY_ORDER.put("pickles", order);
        CATEGORY_ORDER.put("canning", order);
        order++;

        // Miscellaneous
        CATEGORY_ORDER.put("miscellaneous", order);
        CATEGORY_ORDER.put("misc", order);
        CATEGORY_ORDER.put("other", order);
    }

    /**
     * Gets the sort order for a category.
     * Unknown categories return a value that sorts them after all known categories.
     *
     * @param category The category name (case-insensitive), may be null or empty
     * @return The sort order value, or UNKNOWN_CATEGORY_ORDER for unknown categories
     */
    public static int getOrder(String category) {
        // Null, empty and whitespace-only names count as unknown rather than throwing.
        if (category == null || category.isBlank()) {
            return UNKNOWN_CATEGORY_ORDER;
        }
        // Normalised the same way as the keys: "  Soups " becomes "soups", which gives 1.
        return CATEGORY_ORDER.getOrDefault(category.toLowerCase().trim(), UNKNOWN_CATEGORY_ORDER);
    }

    /**
     * Checks if a category is known (has a defined sort order).
     *
     * @param category The category name (case-insensitive)
     * @return true if the category has a defined order, false otherwise
     */
    public static boolean isKnownCategory(String category) {
        if (category == null || category.isBlank()) {
            return false;
        }
        return CATEGORY_ORDER.containsKey(category.toLowerCase().trim());
    }

    /**
     * Provides a comparator that sorts categories according to the defined order.
     * Unknown categories sort after known categories, then alphabetically.
     *
     * @return A Comparator for category strings
     */
    public static Comparator<String> comparator() {
        // Orders by group value first, then by name ignoring case, so within group 1 "Soup" comes
        // before "stew", and all unknown names come last in alphabetical order.
        return (cat1, cat2) -> {
            int order1 = getOrder(cat1);
            int order2 = getOrder(cat2);

            if (order1 != order2) {
                return Integer.compare(order1, order2);
            }

            // Same order value (e.g., both unknown), sort alphabetically
            String s1 = (cat1 == null) ? "" : cat1;
            String s2 = (cat2 == null) ? "" : cat2;
            // Names differing only in case, such as "Soup" and "soup", compare as 0; their
            // relative order is then left to the sort.
            return s1.compareToIgnoreCase(s2);
        };
    }
}
