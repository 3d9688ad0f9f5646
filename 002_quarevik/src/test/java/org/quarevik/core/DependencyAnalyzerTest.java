/*
 * Writes three small sources to a temporary directory, compiles them with the platform javac found
 * through ToolProvider, and runs DependencyAnalyzer's main on the output folder. The captured
 * report must list class edges and package edges.
 */
package org.quarevik.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyAnalyzerTest {

    @Test
    void reportsClassAndPackageEdgesFromCompiledClasses(@TempDir Path tmp) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src"));
        Path out = Files.createDirectories(tmp.resolve("out"));
        // A refers to p2.B (superclass), q.C (field and return type), itself, java.util.List and
        // primitives. The checks below expect only p2.B and q.C, so self, JDK and primitive
        // references are left out.
        Path a = Files.writeString(src.resolve("A.java"),
                "package p; public class A extends p2.B { q.C c; int n; A self; q.C get(java.util.List<String> l) { return c; } }");
        Path b = Files.writeString(src.resolve("B.java"), "package p2; public class B { boolean z; }");
        Path c = Files.writeString(src.resolve("C.java"), "package q; public class C {}");
        // An exit code of 0 means all three sources compiled.
        assertEquals(0, ToolProvider.findFirst("javac").orElseThrow().run(System.out, System.err, "-d", out.toString(),
                a.toString(), b.toString(), c.toString()));

        String report = StdOut.of(() -> DependencyAnalyzer.main(new String[] {out.toString()}));

        assertTrue(report.contains("\np.A depends on:\n  - p2.B\n  - q.C\n\n"), report);
        assertTrue(report.contains("\np depends on:\n  - p2\n  - q\n"), report);
        // B has only a primitive field, so its dependency list is empty.
        assertTrue(report.contains("\np2.B depends on:\n\n"), report);
        // A limit of -1 keeps trailing empty parts, so the part count minus one is exactly how
        // often the heading occurs.
        assertEquals(1, report.split("p.A depends on", -1).length - 1, report);
    }
}
