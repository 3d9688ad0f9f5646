/*
 * Looks up one named class inside a JAR, parses it with the class-file API and prints each entry
 * of the map returned by GeminiClassModelAnalysis.calculateMetrics, followed by their total. The
 * JAR is opened as a zip file system, so the class is read as an ordinary path inside it.
 */
package org.quarevik.core.code;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class GeminiCodePointAnalyzer {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: java --enable-preview CodePointAnalyzer <path/to/your.jar> <com.example.YourClass>");
            return;
        }

        Path jarPath = Paths.get(args[0]);
        String className = args[1];

        if (!Files.exists(jarPath)) {
            System.err.println("Error: JAR file not found at " + jarPath);
            return;
        }

        // Convert the fully qualified class name to the internal path format within the JAR
        Path classPathInJar = Paths.get(className.replace('.', '/') + ".class");

        // The JAR file system is closed when this block exits, including on the early return for a
        // missing class.
        try (FileSystem jarFileSystem = FileSystems.newFileSystem(jarPath)) {
            Path classFile = jarFileSystem.getPath(classPathInJar.toString());

            if (!Files.exists(classFile)) {
                System.err.println("Error: Class '" + className + "' not found inside " + jarPath.getFileName());
                return;
            }

            byte[] classBytes = Files.readAllBytes(classFile);

            System.out.println("Analyzing: " + className + " from " + jarPath.getFileName());
            System.out.println("----------------------------------------");

            // Parse with the class-file API
            ClassModel classModel = ClassFile.of().parse(classBytes);

            GeminiClassModelAnalysis cma = new GeminiClassModelAnalysis(classModel);
            Map<String, Integer> metrics = cma.calculateMetrics();

            // Print results
            int totalPoints = 0;
            // Lines print in the map's iteration order; the total is the plain sum of all values.
            for (var entry : metrics.entrySet()) {
                System.out.printf("%-40s: %d points\n", entry.getKey(), entry.getValue());
                totalPoints += entry.getValue();
            }

            System.out.println("----------------------------------------");
            System.out.printf("%-40s: %d points\n", "TOTAL", totalPoints);

        } catch (IOException e) {
            // Open and read failures are rethrown unchecked, so main ends with an exception rather
            // than a printed message.
            throw new UncheckedIOException(e);
        }
    }
}
