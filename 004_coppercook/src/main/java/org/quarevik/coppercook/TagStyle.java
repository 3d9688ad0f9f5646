package org.quarevik.coppercook;

/**
 * Represents the visual style associated with a specific {@link TagMeta}.
 * A {@code TagStyle} defines the background color, icon, and font weight for a tag.
 * This is used to visually distinguish tags based on their metadata type.
 * <p>
 * {@code TagStyle} instances are immutable and can be created for specific {@link TagMeta} types.
 * </p>
 *
 * @param backgroundColor The background color of the tag (CSS color format).
 * @param icon            The icon symbol associated with the tag, or an empty string if no icon.
 * @param bold            Whether the tag label should be bold.
 */
public record TagStyle(String backgroundColor, String icon, boolean bold) {

    /**
     * Factory method to create a {@code TagStyle} for a given {@link TagMeta} type.
     * The {@code backgroundColor}, {@code icon}, and {@code bold} parameters are determined based on the tag type.
     *
     * @param meta The {@link TagMeta} type for which to create the style.
     * @return A {@code TagStyle} for the specified {@link TagMeta} type.
     */
    public static TagStyle forMeta(TagMeta meta) {
        // The switch has no default, so adding a TagMeta constant without a case here stops
        // compilation.
        return switch (meta) {
            case SHAREABLE          -> new TagStyle("#c8e6c9", "\ud83d\udd17", true);
            case MEAL_PLAN_TAG      -> new TagStyle("#e0d0ee", "", false);
            case DISH_CATEGORY      -> new TagStyle("#d0e0ee", "", false);
            case NATIONALITY        -> new TagStyle("#eed0d0", "", false);
            case INGREDIENT         -> new TagStyle("#d0eed0", "", false);
            case MISCELLANEOUS      -> new TagStyle("#e0e0e0", "", false);
            case UNKNOWN            -> new TagStyle("#fff3cd", "\u2753", true);
        };
    }

    /**
     * Generates the CSS style for the tag label.
     * The style is returned as a string that can be applied directly to a JavaFX label.
     *
     * @return The CSS style for the tag label.
     */
    public String labelCss() {
        // Non-bold styles return an empty string, which clears any inline style on the label.
        return bold ? "-fx-font-weight: bold;" : "";
    }

    /**
     * Generates the text for the tag label, prepending an icon if present.
     * The icon is displayed before the tag name if the {@code icon} field is not empty.
     *
     * @param tagName The name of the tag.
     * @return The formatted label text.
     */
    public String labelText(String tagName) {
        // With an empty icon, "Pasta" stays "Pasta". Otherwise a single space separates the icon
        // from the name.
        return icon.isEmpty() ? tagName : icon + " " + tagName;
    }

    /**
     * Generates the CSS style for the tag container.
     * Includes background color, padding, and border radius.
     *
     * @return The CSS style for the container.
     */
    public String containerCss() {
        // For MISCELLANEOUS this gives "-fx-background-color: #e0e0e0; -fx-padding: 2 5 2 5; ...".
        // Border and background share radius 5, so the rounded corners line up.
        return "-fx-background-color: " + backgroundColor + "; " +
                "-fx-padding: 2 5 2 5; " +
                "-fx-border-radius: 5; " +
                "-fx-background-radius: 5;";
    }
}
