/*
 * Defines the fields the about dialog can show. Each field has a display label and the
 * app.properties keys that may supply it.
 */
package org.quarevik.gaardfx.widgets;

import java.util.Objects;

import org.quarevik.core.QuarevikException;

public enum AboutField {
    APP_NAME("Application Name", "app.name","app_name","appname"),
    VERSION("Version", "app.version", "app_version", "version"),
    BUILD_DATE("Build Date", "build.date"),
    DEVELOPER("Developer", "developer"),
    LICENSE("License", "license")
    ;

    private final String label;
    /**
     * These are the keys that matchesPropertyName compares against; for example, both "version"
     * and "app.version" resolve to VERSION.
     */
    private String[] possiblePropertyNames;

    /**
     * The first field in declaration order that lists the key wins. Matching is exact and
     * case-sensitive, and an unknown key throws QuarevikException, which getFields catches.
     */
    static AboutField fromPropertyName(String propName) {
        for (AboutField field : values()) {
            if (field.matchesPropertyName(propName)) {
                return field;
            }
        }

        throw new QuarevikException("No matching AboutField found for property name '" + propName + "'");
    }

    AboutField(String label, String... possiblePropertyNames) {
        this.label = label;
        this.possiblePropertyNames = possiblePropertyNames;
    }

    public String getLabel() {
        return label;
    }

    private boolean matchesPropertyName(String propName) {
        for (String allowedPropName : possiblePropertyNames) {
            // Objects.equals lets a null propName reach here without an exception, but null never
            // equals a listed key, so fromPropertyName throws for it.
            if (Objects.equals(allowedPropName, propName)) {
                return true;
            }
        }

        return false;
    }
}
