package org.quarevik.core.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommandLineTest {

    @Test
    void parsesMainArgsFlagsAndOptions() throws Exception {
        CommandLine cl = new CommandLine("run a -v -o out --level 3 -xy --dry".split(" "));
        assertEquals("run", cl.getFirstArg());
        assertEquals(List.of("run", "a"), cl.getMainArgs());
        assertEquals(Set.of("v", "x", "y", "dry"), cl.getRunFlags(f -> f));
        assertEquals(Path.of("out"), cl.getOption(CmdLineOption.mk("o", "output", Path.class), null));
        assertEquals(3, cl.getOption(CmdLineOption.mk("level", Integer.class), 1));
        assertEquals(true, cl.getOption(CmdLineOption.mk("force", Boolean.class), true));
        assertThrows(CommandLineParseException.class, () -> new CommandLine("run -v oops extra".split(" ")));
    }
}
