/*
 * Parses an argument array in two phases. Leading arguments without a dash become main arguments.
 * From the first dashed argument on, a three-state machine sorts the rest into flags and
 * name-to-value options. Names are stored without leading dashes. getOption, hasFlag and
 * getRunFlags read the results after construction.
 */
package org.quarevik.core.cli;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class CommandLine {
    
    List<String> mainArgs = new ArrayList<>();
    String firstArg = null;
    
    Set<String> flags = new HashSet<>();
    Map<String,String> options = new HashMap<>();
    
    public CommandLine(String[] args) throws CommandLineParseException {

        boolean optionsStarted = false;
        int index = 0;
        while(! optionsStarted && index < args.length) {
            String arg = args[index];
            // Null entries are skipped only in this first phase; the first main argument is also
            // kept apart as firstArg.
            if(arg == null) {
                index++;
                continue;
            }
            if(arg.startsWith("-")) {
                optionsStarted = true;
            } else {
                if(firstArg == null) {
                    firstArg = arg;
                }
                mainArgs.add(arg);
                index++;
            }
        }
        
        ParseState state = ParseState.STARTING_OPTION;
        String prevArg = null;
        if(optionsStarted) {
            while(index < args.length) {
                var arg = args[index++];
                state = switch(state) {
                    // From here, "--name" always waits for a value, a two-character "-x" may take
                    // one, and a longer "-abc" sets flags a, b and c at once; a bare "-" sets
                    // nothing. An undashed argument here, as in "-abc x", throws.
                    case STARTING_OPTION -> {
                        if(arg.startsWith("--")) {
                            prevArg = arg;
                            yield ParseState.ADDING_OPTION;
                        } else if (arg.startsWith("-")) {
                            if (arg.length() == 2) {
                                prevArg = arg;
                                yield ParseState.POSSIBLE_OPTION;
                            } else {
                                arg.substring(1).chars().forEach(c -> flags.add(""+(char)c));
                                yield ParseState.STARTING_OPTION;
                            }
                        } else {
                            throw new CommandLineParseException(args, arg + " is not the start of an option"); 
                        }
                    }
                    // The pending "-x" becomes flag x if the next argument starts with a dash;
                    // otherwise that argument is its value. So "-o out" stores option o=out, and
                    // "-o -v" stores flags o and v.
                    case POSSIBLE_OPTION -> {
                        if(arg.startsWith("--")) {                            
                            prevArg.substring(1).chars().forEach(c -> flags.add(""+(char)c));
                            prevArg = arg;
                            yield ParseState.ADDING_OPTION;
                        } else if (arg.startsWith("-")) {
                            prevArg.substring(1).chars().forEach(c -> flags.add(""+(char)c));
                            if (arg.length() == 2) {
                                prevArg = arg;
                                yield ParseState.POSSIBLE_OPTION;
                            } else {
                                arg.substring(1).chars().forEach(c -> flags.add(""+(char)c));
                                yield ParseState.STARTING_OPTION;
                            }
                        } else {
                            options.put(cleanOptionName(prevArg), arg);
                            yield ParseState.STARTING_OPTION;
                        }
                    }
                    // The next argument is taken as the value even if it starts with a dash, so
                    // "--level -1" stores level=-1.
                    case ADDING_OPTION -> {
                        options.put(cleanOptionName(prevArg), arg);
                        yield ParseState.STARTING_OPTION;
                    }
                };
            }
            // A last "-x" or "--name" with no value left after it becomes flag x or flag name.
            if(state == ParseState.POSSIBLE_OPTION) {
                flags.add(cleanOptionName(prevArg));
            } else if(state == ParseState.ADDING_OPTION) {
                flags.add(cleanOptionName(prevArg));
            }
        }
    }
    
    private String cleanOptionName(String arg) {
        String name = arg.trim();
        while(name.startsWith("-")) {
            name = name.substring(1);
        }
        return name;
    }
    
    /**
     * Returns defaultValue when neither name holds an option value, including when the name was
     * only seen as a flag. Integer.valueOf throws NumberFormatException on non-numeric text, and
     * Boolean.valueOf gives true only for "true" in any case.
     */
    public <T> T getOption(CmdLineOption<T> option, T defaultValue) {
        String value = getValue(option);
        if(value == null) {
            return defaultValue;
        } else if(option.isPath()) {
            return (T)Path.of(value);
        } else if(option.isInt()) {
            return (T)Integer.valueOf(value);
        } else if(option.isBool()) {
            return (T)Boolean.valueOf(value);
        }
        return (T)value;
    }
    
    /**
     * The short name is looked up first, so it wins when both names were given.
     */
    private <T> String getValue(CmdLineOption<T> option) {
        String value = options.get(option.shortName());
        if(value == null) return options.get(option.longName());
        return value;
    }
    
    public boolean hasFlag(String flag) {
        return this.flags.contains(flag);
    }
    
    public String getFirstArg() {
        return firstArg;
    }
    
    public List<String> getMainArgs() {
        return Collections.unmodifiableList(mainArgs);
    }
    
    /**
     * Flags that the mapper sends to equal values collapse into one element.
     */
    public <T> Set<T> getRunFlags(Function<String,T> mapper) {
        Set<T> runFlags = new HashSet<>();
        this.flags.forEach(f -> runFlags.add(mapper.apply(f)));
        return runFlags;
    }
    
    private enum ParseState {
        STARTING_OPTION,
        POSSIBLE_OPTION,
        ADDING_OPTION;
    }
}
