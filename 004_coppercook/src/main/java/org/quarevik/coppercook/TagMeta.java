package org.quarevik.coppercook;

/**
 * Represents the meta-data or categorization for a given tag.
 * Each meta type has a display name and a branch priority used for organizing the tags hierarchically.
 */
public enum TagMeta {

    /**
     * Declaration order is what values() yields in menus and dialogs. The branch priority, 0 to 6
     * with no repeats, is a separate ordering for the tree.
     */
    SHAREABLE           ("Shareable",       0),
    DISH_CATEGORY       ("Dish Category",   2),
    MEAL_PLAN_TAG       ("Meal Plan Tag",   1),
    INGREDIENT          ("Ingredient",      4),
    MISCELLANEOUS       ("Miscellaneous",   5),
    NATIONALITY         ("Nationality",     3),
    UNKNOWN             ("NA",              6);

    private final String displayName;
    private final int treeBranchPriority;

    /**
     * Constructs a {@code TagMeta} with a display name and a branch priority.
     *
     * @param displayName          The user-friendly name of the tag meta type.
     * @param treeBranchPriority  The priority for organizing the tag in the hierarchical display.
     */
    TagMeta(String displayName, int treeBranchPriority) {
        this.displayName = displayName;
        this.treeBranchPriority = treeBranchPriority;
    }

    /**
     * Returns the display name of the tag meta type.
     *
     * @return The display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the branch priority of the tag meta type, which is used for sorting in the tree structure.
     *
     * @return The branch priority.
     */
    public int getBranchPriority() {
        return treeBranchPriority;
    }

    /**
     * Determines whether this tag meta type is a system tag.
     * System tags cannot be chosen as a category by the user.
     *
     * @return {@code true} if this tag meta is a system tag, {@code false} otherwise.
     */
    public boolean isSystemTag() {
        // Only SHAREABLE is a system tag. Both the category menu and the new-tag dialog filter on
        // this.
        return this == SHAREABLE;
    }

    /**
     * Retrieves the {@code TagMeta} corresponding to the specified display name.
     * If no matching meta type is found, defaults to {@code MISCELLANEOUS}.
     *
     * @param s The display name of the desired tag meta type.
     * @return The corresponding {@code TagMeta}, or {@code MISCELLANEOUS} if no match is found.
     */
    public static TagMeta valueOfDisplay(String s) {
        // Matches the display name exactly and case-sensitively, not the constant name. "NA" gives
        // UNKNOWN, while "UNKNOWN" or null falls back to MISCELLANEOUS.
        for (TagMeta m : values()) {
            if (m.displayName.equals(s))
                return m;
        }
        return MISCELLANEOUS;
    }
}
