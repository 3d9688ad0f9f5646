package org.quarevik.core.cli;

import java.nio.file.Path;
import java.util.Calendar;

/**
 * clzz picks the conversion CommandLine.getOption applies. Both names are matched against argument
 * names with their leading dashes removed.
 */
public record CmdLineOption<T>(String shortName, String longName, Class<T> clzz) {
    public static <T> CmdLineOption<T> mk(final String shortName, final String longName, final Class<T> clzz) {
        return new CmdLineOption<T>(shortName, longName, clzz);
    }
    public static <T> CmdLineOption<T> mk(final String longName, final Class<T> clzz) {
        return new CmdLineOption<T>("", longName, clzz);
    }
    /**
     * This is an exact class match, so primitive class literals such as int.class do not count.
     */
    public boolean isPath() {
        return Path.class.equals(clzz);
    }

    public boolean isBool() {
        return Boolean.class.equals(clzz);
    }

    public boolean isInt() {
        return Integer.class.equals(clzz);
    }
    
    public boolean isDate() {
        return Calendar.class.equals(clzz);
    }
}
