/*
 * Names a command-line option and the type its value is converted to, with predicates that test
 * that type.
 */
package org.quarevik.core.cli;

import java.nio.file.Path;
import java.util.Calendar;

/**
 * valueType picks the conversion CommandLine.getOption applies. Both names are matched against argument
 * names with their leading dashes removed.
 */
public record CmdLineOption<T>(String shortName, String longName, Class<T> valueType) {
    public static <T> CmdLineOption<T> mk(final String shortName, final String longName, final Class<T> valueType) {
        return new CmdLineOption<T>(shortName, longName, valueType);
    }
    /**
     * Gives an empty short name, so only the long name identifies the option.
     */
    public static <T> CmdLineOption<T> mk(final String longName, final Class<T> valueType) {
        return new CmdLineOption<T>("", longName, valueType);
    }
    public boolean isPath() {
        return Path.class.equals(valueType);
    }

    public boolean isBool() {
        return Boolean.class.equals(valueType);
    }

    public boolean isInt() {
        return Integer.class.equals(valueType);
    }
    
    /**
     * True only for exactly Calendar; each predicate compares classes by equality, so subclasses
     * do not match.
     */
    public boolean isDate() {
        return Calendar.class.equals(valueType);
    }
}
