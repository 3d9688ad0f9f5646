package org.quarevik.core.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quarevik.core.StdOut;

class CodeAnalyzersTest {

    @TempDir
    Path tmp;

    private static Path classFile(Class<?> c) throws Exception {
        return Path.of(c.getResource(c.getSimpleName() + ".class").toURI());
    }

    /** A jar holding TestFile and TestA, written from the compiled classes. */
    private Path jar() throws Exception {
        Path jar = tmp.resolve("sample.jar");
        try (OutputStream os = Files.newOutputStream(jar); JarOutputStream jos = new JarOutputStream(os)) {
            for (Class<?> c : List.of(TestFile.class, org.quarevik.ai_test.TestA.class)) {
                jos.putNextEntry(new JarEntry(c.getName().replace('.', '/') + ".class"));
                jos.write(Files.readAllBytes(classFile(c)));
                jos.closeEntry();
            }
        }
        return jar;
    }

    @Test
    void classFileReportCountsEachCategory() throws Exception {
        String out = StdOut.of(() -> CodePointAnalyzer.main(new String[] {classFile(TestFile.class).toString()}));
        assertTrue(out.contains("=== Class: org.quarevik.core.code.TestFile ==="), out);
        for (String line : List.of("Field Declarations: 1", "Loops: 2", "Synchronized Blocks: 1", "Switches: 1",
                "Returns: 4")) {
            assertTrue(out.contains("  " + line + "\n"), line);
        }
    }

    @Test
    void directoryAndJarAreSummarised() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("dir/sub"));
        Files.copy(classFile(TestFile.class), dir.resolve("TestFile.class"));
        Files.copy(classFile(CodePointAnalyzer.class), tmp.resolve("dir/CodePointAnalyzer.class"));
        String out = StdOut.of(() -> CodePointAnalyzer.main(new String[] {tmp.resolve("dir").toString()}));
        assertTrue(out.contains("Total Classes Analyzed: 2"), out);

        Path jar = jar();
        String jarOut = StdOut.of(() -> CodePointAnalyzer.main(new String[] {jar.toString()}));
        assertTrue(jarOut.contains("Analyzing JAR file") && jarOut.contains("Total Classes Analyzed: 2"), jarOut);
        assertTrue(jarOut.contains("=== Class: org.quarevik.ai_test.TestA ==="), jarOut);
    }

    @Test
    void geminiTotalEqualsCodePointTotal() throws Exception {
        Path jar = jar();
        String out = StdOut.of(() -> GeminiCodePointAnalyzer.main(new String[] {jar.toString(), TestFile.class.getName()}));
        int expected = CodePointAnalyzer.analyzeClassFile(classFile(TestFile.class)).getTotalPoints();
        assertTrue(out.contains(String.format("%-40s: %d points\n", "TOTAL", expected)), out);
        String[] lines = out.split("\n");
        assertTrue(lines[2].startsWith("Field Declarations "), out);
        assertTrue(lines[16].startsWith("Switches "), out);
    }
}
