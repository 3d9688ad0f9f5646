/*
 * Runs two sample programs. TestA's main must finish without throwing, and the implementation must
 * turn "three minus four" into -1. OutputA's output is captured and checked for shape rather than
 * for one exact order.
 */
package org.quarevik.ai_test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.quarevik.core.StdOut;

class ProgramsTest {

    @Test
    void testAPassesItsChecks() {
        TestA.main(new String[0]);
        assertEquals(-1, new TestAImplementation_Claude().calculate("three minus four"));
    }

    @Test
    void outputAJoinsBothThreadsAroundTheMiddle() throws Exception {
        // Two threads print 20 characters each around the fixed "klm" at positions 20 to 22. Their
        // interleaving can vary, so each half is sorted before it is compared.
        String out = StdOut.of(() -> OutputA.main(new String[0])).trim();
        assertEquals(43, out.length());
        assertEquals("klm", out.substring(20, 23));
        assertEquals("aabbccddeeffgghhiijj", sorted(out.substring(0, 20)));
        assertEquals("nnooppqqrrssttuuvvww", sorted(out.substring(23)));
    }

    private static String sorted(String s) {
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }
}
