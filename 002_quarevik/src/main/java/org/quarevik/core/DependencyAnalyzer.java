/*
 * Walks a directory tree for .class files and parses each one with the java.lang.classfile API.
 * For each class it records which other classes it names in its superclass, its interfaces, method
 * parameter and return types, and field types. Each parsed class is handed to the inner
 * ClassFileAnalyzer, whose constructor writes into the two outer maps: class-to-class dependencies
 * and package-to-package dependencies. analyzeProject must run before printReport, which prints
 * both maps in sorted order; main does exactly that for one root path.
 */
package org.quarevik.core;

import java.io.IOException;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.FieldModel;
import java.lang.classfile.MethodModel;
import java.lang.constant.ClassDesc;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class DependencyAnalyzer {
    /**
     * Keyed by dotted class name, with values that are dotted names of the classes it depends on.
     */
    private final Map<String, Set<String>> classDependencies = new HashMap<>();
    /**
     * Keyed by package, with values that are other packages its classes reference; references
     * within the same package are never added.
     */
    private final Map<String, Set<String>> packageDependencies = new HashMap<>();
    
    public void analyzeProject(Path projectRoot) throws IOException {
        // Walk through all .class files in the project
        try (Stream<Path> walk = Files.walk(projectRoot)) {
            // Directories and files not ending in ".class" are skipped. Classes are analyzed one
            // at a time in walk order.
            walk.filter(Files::isRegularFile)
                .filter(p -> p.toString().endsWith(".class"))
                .forEach(this::analyzeClass);
        }
    }
    
    private void analyzeClass(Path classFile) {
        try {
            ClassModel classModel = ClassFile.of().parse(classFile);
            String className = getClassName(classModel);
            String packageName = getPackageName(className);
            
            // Creating an empty entry first makes a class with no recorded dependencies still
            // appear in the report.
            classDependencies.putIfAbsent(className, new HashSet<>());
            packageDependencies.putIfAbsent(packageName, new HashSet<>());
            
            // The analyzer collects the dependencies while being constructed
            new ClassFileAnalyzer(classModel);
        } catch (IOException e) {
            // An IOException on one file is printed and the walk goes on to the next file.
            System.err.println("Error analyzing class: " + classFile);
            e.printStackTrace();
        }
    }
    
    private class ClassFileAnalyzer {

        /**
         * The class and package under analysis. Self-references and same-package edges are judged
         * against these.
         */
        private String currentClass;
        private String currentPackage;
        
        public ClassFileAnalyzer(ClassModel classModel) {
            currentClass = getClassName(classModel);
            currentPackage = getPackageName(currentClass);

            // add superclass
            addDependency(classModel.superclass().map( su -> su.asInternalName() ).orElse(null));
            // add interfaces
            classModel.interfaces().forEach( iface -> {
                addDependency(iface.asInternalName());
            });
            
            // Visit methods
            for (MethodModel me : classModel.methods()) {
                visitMethod(me);
            }
            
            for (FieldModel fe : classModel.fields()) {
                visitField(fe);
            }
        }
             
        public void visitMethod(MethodModel methodModel) {
            // Only signature types are recorded; types used only inside method bodies are not.
            methodModel.methodTypeSymbol().parameterList().forEach(this::addType);
            addType(methodModel.methodTypeSymbol().returnType());
        }
        

        public void visitField(FieldModel fieldModel) {
            // Field types arrive as descriptors such as "Lcom/example/Foo;".
            addType(fieldModel.fieldTypeSymbol());
        }

        // Primitive types and void are not classes.
        private void addType(ClassDesc type) {
            if (!type.isPrimitive()) {
                // Array types have descriptors starting with "[", which addDependency drops, so
                // Foo[] records nothing for Foo.
                addDependency(type.descriptorString());
            }
        }
        
        private void addDependency(String dependencyDesc) {
            if (dependencyDesc == null || dependencyDesc.startsWith("[")) {
                return; // Skip arrays
            }
            
            String depClassName = cleanClassName(dependencyDesc);
            if (depClassName.equals(currentClass)) {
                return; // Skip self-references
            }
            String depPackage = getPackageName(depClassName);
            
            // Skip standard Java and JDK classes
            if (depClassName.startsWith("java.") || depClassName.startsWith("javax.")) {
                return;
            }
            
            // Add to class dependencies
            classDependencies.computeIfAbsent(currentClass, k -> new HashSet<>())
                           .add(depClassName);
            
            // Add to package dependencies if it's a different package
            if (!depPackage.equals(currentPackage)) {
                packageDependencies.computeIfAbsent(currentPackage, k -> new HashSet<>())
                                 .add(depPackage);
            }
        }
    }
    
    /**
     * The class file knows its own name: com/example/MyClass gives "com.example.MyClass".
     */
    private String getClassName(ClassModel classModel) {
        return classModel.thisClass().asInternalName().replace('/', '.');
    }
    
    private String getPackageName(String className) {
        // Remove the class name to get package name
        int lastDot = className.lastIndexOf('.');
        // A class with no dot is in the default package, which is named by the empty string.
        return lastDot > 0 ? className.substring(0, lastDot) : "";
    }
    
    private String cleanClassName(String descriptor) {
        // Remove L prefix/semicolon suffix
        String name = descriptor;
        // "Lcom/example/Foo;" becomes "com/example/Foo", then "com.example.Foo" after the replace
        // below.
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        return name.replace('/', '.');
    }
    
    public void printReport() {
        System.out.println("Class Dependencies:");
        System.out.println("==================");
        // Keys and each dependency set are sorted, so the report order does not depend on HashMap
        // iteration order.
        classDependencies.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(e -> {
                System.out.println("\n" + e.getKey() + " depends on:");
                e.getValue().stream()
                    .sorted()
                    .forEach(dep -> System.out.println("  - " + dep));
            });
            
        System.out.println("\nPackage Dependencies:");
        System.out.println("====================");
        packageDependencies.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(e -> {
                System.out.println("\n" + e.getKey() + " depends on:");
                e.getValue().stream()
                    .sorted()
                    .forEach(dep -> System.out.println("  - " + dep));
            });
    }
    
    public static void main(String[] args) throws IOException {
        // Exactly one argument, the root to scan, is required; anything else prints usage and
        // exits.
        if (args.length != 1) {
            System.out.println("Usage: java DependencyAnalyzer <project-root>");
            return;
        }
        
        DependencyAnalyzer analyzer = new DependencyAnalyzer();
        analyzer.analyzeProject(Path.of(args[0]));
        analyzer.printReport();
    }
}
