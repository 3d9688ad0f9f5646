/*
 * Computes "code point" counts for compiled classes by parsing class bytes with the
 * java.lang.classfile API. The entry points for one class file, a directory tree or a JAR all read
 * bytes and pass them to analyzeClassBytes. That method scores each field with analyzeField and
 * each method with analyzeMethod, which walks the Code attribute twice and hands each instruction
 * to analyzeInstruction. Results are folded into one CodePointMetrics per class, whose total is
 * the field points plus the sum of every method's counters. main picks the entry point from the
 * given path and prints per-class reports and, for several classes, a summary.
 */
package org.quarevik.core.code;

import java.io.IOException;
import java.lang.classfile.Attribute;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.CodeElement;
import java.lang.classfile.FieldModel;
import java.lang.classfile.Instruction;
import java.lang.classfile.Label;
import java.lang.classfile.MethodModel;
import java.lang.classfile.Opcode;
import java.lang.classfile.attribute.ConstantValueAttribute;
import java.lang.classfile.attribute.DeprecatedAttribute;
import java.lang.classfile.attribute.LocalVariableInfo;
import java.lang.classfile.attribute.LocalVariableTableAttribute;
import java.lang.classfile.attribute.RuntimeInvisibleAnnotationsAttribute;
import java.lang.classfile.attribute.RuntimeVisibleAnnotationsAttribute;
import java.lang.classfile.attribute.SignatureAttribute;
import java.lang.classfile.instruction.BranchInstruction;
import java.lang.constant.ClassDesc;
import java.lang.reflect.AccessFlag;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A comprehensive tool for calculating code points (complexity metrics) 
 * from compiled classes.
 * 
 * Analyzes:
 * - Field declarations (for POJOs and data-holding classes)
 * - Variable declarations in methods
 * - Assignments
 * - Method invocations
 * - Operators (arithmetic, logical, comparison)
 * - Exception handling (try/catch/finally)
 * - Control flow structures (loops, conditionals)
 * - Synchronization blocks
 * - Object instantiation
 * - Array operations
 */
/**
 * Example Usage:
 *
 * # Analyze a directory of .class files
 * java CodePointAnalyzer ./target/classes
 *
 * # Analyze a JAR file
 * java CodePointAnalyzer ./myapp.jar
 *
 * # Analyze a single class file
 * java CodePointAnalyzer ./MyClass.class
 */
public class CodePointAnalyzer {
    
    /**
     * Per-class accumulator: the two maps keep each member's own metrics for the report, while the
     * int counters hold running class-wide sums fed by addFieldMetrics and addMethodMetrics.
     */
    public static class CodePointMetrics {
        private String className;
        /**
         * Keyed by method name plus descriptor, e.g. "add(II)I", so overloads stay separate.
         */
        private Map<String, MethodMetrics> methodMetrics = new HashMap<>();
        /**
         * Keyed by "name:descriptor", e.g. "count:I".
         */
        private Map<String, FieldMetrics> fieldMetrics = new HashMap<>();
        
        // Overall class metrics
        private int fieldDeclarations = 0;
        private int variableDeclarations = 0;
        private int assignments = 0;
        private int methodCalls = 0;
        private int operators = 0;
        private int exceptionHandlers = 0;
        private int tryBlocks = 0;
        private int loops = 0;
        private int conditionals = 0;
        private int synchronizedBlocks = 0;
        private int objectCreations = 0;
        private int arrayOperations = 0;
        private int fieldAccesses = 0;
        private int returns = 0;
        private int switches = 0;
        
        public CodePointMetrics(String className) {
            this.className = className;
        }
        
        /**
         * Sums all fifteen counters; since addMethodMetrics adds exactly the fourteen counters
         * that MethodMetrics.getTotalPoints sums, the result equals the field points plus the sum
         * of every method's total.
         */
        public int getTotalPoints() {
            return fieldDeclarations + variableDeclarations + assignments + methodCalls + 
                   operators + exceptionHandlers + tryBlocks + 
                   loops + conditionals + synchronizedBlocks +
                   objectCreations + arrayOperations + fieldAccesses + returns + switches;
        }
        
        public void addMethodMetrics(String methodName, MethodMetrics metrics) {
            // Name plus descriptor identifies a method uniquely within a valid class file, so each
            // method is stored and summed once.
            methodMetrics.put(methodName, metrics);
            
            // Aggregate to class level
            variableDeclarations += metrics.variableDeclarations;
            assignments += metrics.assignments;
            methodCalls += metrics.methodCalls;
            operators += metrics.operators;
            exceptionHandlers += metrics.exceptionHandlers;
            tryBlocks += metrics.tryBlocks;
            loops += metrics.loops;
            conditionals += metrics.conditionals;
            synchronizedBlocks += metrics.synchronizedBlocks;
            objectCreations += metrics.objectCreations;
            arrayOperations += metrics.arrayOperations;
            fieldAccesses += metrics.fieldAccesses;
            returns += metrics.returns;
            switches += metrics.switches;
        }
        
        public void addFieldMetrics(String fieldName, FieldMetrics metrics) {
            fieldMetrics.put(fieldName, metrics);
            // fieldDeclarations grows by each field's weighted points, not by one per field: a
            // volatile, annotated field of type java/util/List adds 1 + 1 + 1 + 1 = 4.
            fieldDeclarations += metrics.getTotalPoints();
        }
        
        @Override
        public String toString() {
            // Builds a multi-line report: class-wide counters first, then fields, then per-method
            // totals; both member lists are sorted by key so output order does not depend on
            // HashMap iteration.
            StringBuilder sb = new StringBuilder();
            sb.append("=== Class: ").append(className).append(" ===\n");
            sb.append("Overall Metrics:\n");
            sb.append("  Field Declarations: ").append(fieldDeclarations).append("\n");
            sb.append("  Variable Declarations: ").append(variableDeclarations).append("\n");
            sb.append("  Assignments: ").append(assignments).append("\n");
            sb.append("  Method Calls: ").append(methodCalls).append("\n");
            sb.append("  Operators: ").append(operators).append("\n");
            sb.append("  Exception Handlers: ").append(exceptionHandlers).append("\n");
            sb.append("  Try Blocks: ").append(tryBlocks).append("\n");
            sb.append("  Loops: ").append(loops).append("\n");
            sb.append("  Conditionals: ").append(conditionals).append("\n");
            sb.append("  Synchronized Blocks: ").append(synchronizedBlocks).append("\n");
            sb.append("  Object Creations: ").append(objectCreations).append("\n");
            sb.append("  Array Operations: ").append(arrayOperations).append("\n");
            sb.append("  Field Accesses: ").append(fieldAccesses).append("\n");
            sb.append("  Returns: ").append(returns).append("\n");
            sb.append("  Switches: ").append(switches).append("\n");
            sb.append("  TOTAL POINTS: ").append(getTotalPoints()).append("\n");
            
            if (!fieldMetrics.isEmpty()) {
                sb.append("\nFields (").append(fieldMetrics.size()).append("):\n");
                fieldMetrics.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        // Each line shows the field's points and the flags set on it, e.g.
                        // "count:I [1 pts] (final, primitive)".
                        sb.append("  ").append(entry.getKey());
                        FieldMetrics fm = entry.getValue();
                        sb.append(" [").append(fm.getTotalPoints()).append(" pts]");
                        List<String> attributes = new ArrayList<>();
                        if (fm.isStatic) attributes.add("static");
                        if (fm.isFinal) attributes.add("final");
                        if (fm.isVolatile) attributes.add("volatile");
                        if (fm.isTransient) attributes.add("transient");
                        if (fm.isSynthetic) attributes.add("synthetic");
                        if (fm.hasConstantValue) attributes.add("const");
                        if (fm.isPrimitive) attributes.add("primitive");
                        if (fm.isArray) attributes.add("array");
                        if (fm.isCollection) attributes.add("collection");
                        if (fm.hasAnnotations) attributes.add("annotated");
                        if (fm.isDeprecated) attributes.add("deprecated");
                        if (!attributes.isEmpty()) {
                            sb.append(" (").append(String.join(", ", attributes)).append(")");
                        }
                        sb.append("\n");
                    });
            }
            
            // Only each method's total is printed here; its individual counters appear only inside
            // the class-wide sums above.
            if (!methodMetrics.isEmpty()) {
                sb.append("\nPer-Method Breakdown:\n");
                methodMetrics.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        sb.append("\n  Method: ").append(entry.getKey()).append("\n");
                        sb.append("    Code Points: ").append(entry.getValue().getTotalPoints()).append("\n");
                    });
            }
            
            return sb.toString();
        }
    }
    
    // Field-specific metrics
    public static class FieldMetrics {
        /**
         * Flags are package-private and filled directly by analyzeField; only isVolatile,
         * isCollection, isArray and hasAnnotations affect getTotalPoints, the others are
         * informational.
         */
        boolean isStatic = false;
        boolean isFinal = false;
        boolean isVolatile = false;
        boolean isTransient = false;
        boolean isSynthetic = false;
        boolean hasConstantValue = false;
        boolean hasGenericSignature = false;
        boolean hasAnnotations = false;
        boolean isDeprecated = false;
        boolean isPrimitive = false;
        boolean isArray = false;
        boolean isReference = false;
        boolean isCollection = false;
        /**
         * JVM type descriptor, e.g. "I", "[I" or "Ljava/util/List;".
         */
        String fieldType;
        
        public int getTotalPoints() {
            // analyzeField never sets both isArray and isCollection, so a field scores 1 to 4;
            // e.g. a plain int field scores 1, a volatile annotated array 4.
            int points = 1; // Base point for field declaration
            
            // Add points based on complexity factors
            if (isVolatile) points++; // Synchronization complexity
            if (isCollection) points++; // Collection management complexity
            if (isArray) points++; // Array handling complexity
            if (hasAnnotations) points++; // Annotation processing complexity
            
            return points;
        }
    }
    
    /**
     * Raw per-method counters filled by analyzeMethod and analyzeInstruction; a fresh instance per
     * method, left all zero for abstract methods and methods without a Code attribute.
     */
    public static class MethodMetrics {
        int variableDeclarations = 0;
        int assignments = 0;
        int methodCalls = 0;
        int operators = 0;
        int exceptionHandlers = 0;
        int tryBlocks = 0;
        int loops = 0;
        int conditionals = 0;
        int synchronizedBlocks = 0;
        int objectCreations = 0;
        int arrayOperations = 0;
        int fieldAccesses = 0;
        int returns = 0;
        int switches = 0;
        
        /**
         * Every counted instruction or entry weighs one point; e.g. a method whose bytecode is
         * ALOAD_0, GETFIELD, IRETURN scores 2 (one field access, one return), since loads are not
         * counted.
         */
        public int getTotalPoints() {
            return variableDeclarations + assignments + methodCalls + 
                   operators + exceptionHandlers + tryBlocks + 
                   loops + conditionals + synchronizedBlocks +
                   objectCreations + arrayOperations + fieldAccesses + returns + switches;
        }
    }
    
    /**
     * Analyzes a single class file and returns its code point metrics
     */
    public static CodePointMetrics analyzeClassFile(Path classFile) throws IOException {
        // Reads the whole file into memory; the bare file name, not the full path, is passed on
        // and only used as the class label if parsing fails.
        byte[] bytecode = Files.readAllBytes(classFile);
        return analyzeClassBytes(bytecode, classFile.getFileName().toString());
    }
    
    /**
     * Analyzes all .class files in a directory (and subdirectories)
     */
    public static List<CodePointMetrics> analyzeDirectory(Path directory) throws IOException {
        // Parse failures are absorbed by analyzeClassBytes; only read errors are caught here,
        // printed to stderr and the file skipped, so the list can be shorter than the number of
        // .class files found.
        List<CodePointMetrics> results = new ArrayList<>();
        
        // Files.walk recurses into subdirectories and holds open directory handles until closed,
        // hence try-with-resources; files are matched by name suffix only.
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.filter(path -> path.toString().endsWith(".class"))
                 .forEach(path -> {
                     try {
                         results.add(analyzeClassFile(path));
                     } catch (IOException e) {
                         System.err.println("Error analyzing " + path + ": " + e.getMessage());
                     }
                 });
        }
        
        return results;
    }
    
    /**
     * Analyzes all .class files in a JAR file
     */
    public static List<CodePointMetrics> analyzeJarFile(Path jarFile) throws IOException {
        List<CodePointMetrics> results = new ArrayList<>();
        
        // Entries are visited in the archive's own order, and every entry is read while the
        // JarFile is still open, before try-with-resources closes it.
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarFile.toFile())) {
            Enumeration<java.util.jar.JarEntry> entries = jar.entries();
            
            while (entries.hasMoreElements()) {
                java.util.jar.JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    // Any exception while reading one entry is printed and that entry skipped, so
                    // the rest of the archive is still analyzed; the entry name, e.g.
                    // "com/x/Foo.class", serves as the fallback label.
                    try (var is = jar.getInputStream(entry)) {
                        byte[] bytecode = is.readAllBytes();
                        results.add(analyzeClassBytes(bytecode, entry.getName()));
                    } catch (Exception e) {
                        System.err.println("Error analyzing " + entry.getName() + ": " + e.getMessage());
                    }
                }
            }
        }
        
        return results;
    }
    
    /**
     * Main analysis method that processes class bytes and extracts metrics
     */
    public static CodePointMetrics analyzeClassBytes(byte[] bytecode, String fileName) {
        // Never throws: any exception from parsing or analysis is printed and replaced by an empty
        // CodePointMetrics named after fileName, which scores 0 but still counts as a class in the
        // summary.
        try {
            ClassModel classModel = ClassFile.of().parse(bytecode);
            // Internal names use slashes, so "com/x/Foo" becomes "com.x.Foo".
            String className = classModel.thisClass().asInternalName().replace('/', '.');
            
            CodePointMetrics classMetrics = new CodePointMetrics(className);
            
            // Analyze all fields first
            for (FieldModel field : classModel.fields()) {
                // Fields and methods feed separate counters, so processing fields first does not
                // change any total.
                String fieldName = field.fieldName().stringValue() + ":" + field.fieldTypeSymbol().descriptorString();
                FieldMetrics fieldMetrics = analyzeField(field);
                classMetrics.addFieldMetrics(fieldName, fieldMetrics);
            }
            
            // Analyze each method
            for (MethodModel method : classModel.methods()) {
                // e.g. "<init>()V" for a no-arg constructor; constructors and static initializers
                // are analyzed like any other method.
                String methodName = method.methodName().stringValue() + method.methodTypeSymbol().descriptorString();
                MethodMetrics methodMetrics = analyzeMethod(method);
                classMetrics.addMethodMetrics(methodName, methodMetrics);
            }
            
            return classMetrics;
            
        } catch (Exception e) {
            System.err.println("Error analyzing class " + fileName + ": " + e.getMessage());
            return new CodePointMetrics(fileName);
        }
    }
    
    /**
     * Analyze a field for complexity points
     */
    static FieldMetrics analyzeField(FieldModel field) {
        // Starts from all-false flags and sets them from the access flags, the attributes and the
        // descriptor's first character.
        FieldMetrics metrics = new FieldMetrics();
        
        // Check field access and modifier flags
        metrics.isStatic = field.flags().has(java.lang.reflect.AccessFlag.STATIC);
        metrics.isFinal = field.flags().has(java.lang.reflect.AccessFlag.FINAL);
        metrics.isVolatile = field.flags().has(java.lang.reflect.AccessFlag.VOLATILE);
        metrics.isTransient = field.flags().has(java.lang.reflect.AccessFlag.TRANSIENT);
        metrics.isSynthetic = field.flags().has(java.lang.reflect.AccessFlag.SYNTHETIC);
        
        // Get field type
        metrics.fieldType = field.fieldTypeSymbol().descriptorString();
        
        // Check field attributes
        for (Attribute<?> attr : field.attributes()) {
            // Only these four attribute kinds are recognized; any other attribute on the field is
            // ignored.
            if (attr instanceof ConstantValueAttribute) {
                metrics.hasConstantValue = true;
            } else if (attr instanceof SignatureAttribute) {
                metrics.hasGenericSignature = true;
            } else if (attr instanceof RuntimeVisibleAnnotationsAttribute || 
                      attr instanceof RuntimeInvisibleAnnotationsAttribute) {
                metrics.hasAnnotations = true;
            } else if (attr instanceof DeprecatedAttribute) {
                metrics.isDeprecated = true;
            }
        }
        
        // Determine field type category
        String descriptor = metrics.fieldType;
        // Exactly one of isArray, isReference or isPrimitive ends up true; "[Ljava/util/List;"
        // counts as an array, not a collection, because the "[" test comes first.
        if (descriptor.startsWith("[")) {
            metrics.isArray = true;
        } else if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
            metrics.isReference = true;
            // Check for collection types
            String className = descriptor.substring(1, descriptor.length() - 1);
            if (className.startsWith("java/util/") || 
                className.contains("Collection") || 
                className.contains("List") || 
                className.contains("Map") || 
                className.contains("Set")) {
                metrics.isCollection = true;
            }
        } else {
            // Every other descriptor, i.e. the single-letter base types such as "I" or "Z", lands
            // here.
            metrics.isPrimitive = true;
        }
        
        return metrics;
    }
    
    /**
     * Analyze a single method for various code points
     */
    static MethodMetrics analyzeMethod(MethodModel method) {
        // Abstract methods return all-zero metrics at once; native methods also end with zeros,
        // since they have no Code attribute and ifPresent skips the lambda.
        MethodMetrics metrics = new MethodMetrics();
        
        // Skip abstract methods
        if (method.flags().has(java.lang.reflect.AccessFlag.ABSTRACT)) {
            return metrics;
        }
        
            // All counting happens inside this lambda, which writes straight into metrics.
            method.code().ifPresent(code -> {
                    // Count local variable declarations from the local variable table
                for (Attribute<?> attr : code.attributes()) {
                    // Without a LocalVariableTable, as in classes compiled without local-variable
                    // debug info, variableDeclarations stays 0.
                    if (attr instanceof LocalVariableTableAttribute localVarTable) {
                        // Count unique variables (excluding 'this' and method parameters)
                        // long and double parameters occupy two slots
                        int paramSlots = 0;
                        // Slots rather than parameter counts matter because long and double take
                        // two; e.g. an instance method (JI)V has this in slot 0, the long in 1-2
                        // and the int in 3, so paramSlots is 3, thisOffset 1, and only slots 4 and
                        // up count as locals.
                        for (ClassDesc param : method.methodTypeSymbol().parameterList()) {
                            String paramDescriptor = param.descriptorString();
                            paramSlots += (paramDescriptor.equals("J") || paramDescriptor.equals("D")) ? 2 : 1;
                        }
                        boolean isStatic = method.flags().has(AccessFlag.STATIC);
                        int thisOffset = isStatic ? 0 : 1;
                    
                    // Distinct names are counted, not table entries: two variables both named "i"
                    // in separate loops count once, while one slot reused under two names counts
                    // twice.
                    Set<String> uniqueVars = new HashSet<>();
                    for (LocalVariableInfo var : localVarTable.localVariables()) {
                        // Skip 'this' and parameters
                        if (var.slot() >= paramSlots + thisOffset) {
                            uniqueVars.add(var.name().stringValue());
                        }
                    }
                    metrics.variableDeclarations = uniqueVars.size();
                    // Only the first LocalVariableTable attribute found is used.
                    break;
                }
            }
            
                // Get exception handlers
                var exceptionTable = code.exceptionHandlers();
                // Each exception-table entry counts as one handler.
                metrics.exceptionHandlers = exceptionTable.size();
                
                // Count try blocks (unique try starts)
                Set<Label> tryStarts = new HashSet<>();
                for (var handler : exceptionTable) {
                    tryStarts.add(handler.tryStart());
                }
                metrics.tryBlocks = tryStarts.size();
                
                // Track label positions for detecting loops
                Set<Label> backwardJumpTargets = new HashSet<>();
                // Positions are indexes into the element stream (labels, instructions and other
                // elements alike), not bytecode offsets; they only need to be comparable between
                // the two passes.
                Map<Label, Integer> labelPositions = new HashMap<>();
                int position = 0;
                
                // First pass: collect label positions
                for (CodeElement element : code) {
                    if (element instanceof Label label) {
                        labelPositions.put(label, position);
                    }
                    position++;
                }
                
                // Second pass: analyze instructions (positions count every element, as in the first pass)
                position = 0;
                // Same element order and counting as the first pass, so currentPosition and the
                // stored label positions line up; the Instruction check leaves out labels and
                // other non-instruction elements.
                for (CodeElement element : code) {
                    if (!(element instanceof Label) && element instanceof Instruction instruction) {
                        analyzeInstruction(instruction, metrics, position, labelPositions, backwardJumpTargets);
                    }
                    position++;
                }
                
                // Loops are detected as backward jumps
                metrics.loops = backwardJumpTargets.size();
            });
        
        return metrics;
    }
    
    /**
     * Analyze individual instructions for code point metrics
     */
    private static void analyzeInstruction(Instruction instruction, MethodMetrics metrics, int currentPosition,
                                          Map<Label, Integer> labelPositions, Set<Label> backwardJumpTargets) {
        // Each switch below is independent, so one opcode can add to several counters; e.g.
        // NEWARRAY adds to both objectCreations and arrayOperations, and a conditional jump that
        // goes backward also registers a loop target.
        Opcode opcode = instruction.opcode();
        
        // Analyze assignments
        switch (opcode) {
            // Covers local stores in every form plus field writes; e.g. a PUTFIELD for this.x = y
            // counts once.
            case ISTORE, LSTORE, FSTORE, DSTORE, ASTORE,
                 ISTORE_0, ISTORE_1, ISTORE_2, ISTORE_3,
                 LSTORE_0, LSTORE_1, LSTORE_2, LSTORE_3,
                 FSTORE_0, FSTORE_1, FSTORE_2, FSTORE_3,
                 DSTORE_0, DSTORE_1, DSTORE_2, DSTORE_3,
                 ASTORE_0, ASTORE_1, ASTORE_2, ASTORE_3,
                 PUTFIELD, PUTSTATIC -> metrics.assignments++;
        }
        
        // Analyze method calls
        switch (opcode) {
            // Constructor calls use INVOKESPECIAL, so a NEW followed by its constructor call
            // scores one object creation and one method call.
            case INVOKEVIRTUAL, INVOKESPECIAL, INVOKESTATIC, 
                 INVOKEINTERFACE, INVOKEDYNAMIC -> metrics.methodCalls++;
        }
        
        // Analyze operators (arithmetic, logical, etc.)
        switch (opcode) {
            // Compare opcodes count as operators while the jump that consumes their result counts
            // as a conditional; e.g. a long comparison compiled to LCMP and IFGE gives one of
            // each.
            case IADD, LADD, FADD, DADD,
                 ISUB, LSUB, FSUB, DSUB,
                 IMUL, LMUL, FMUL, DMUL,
                 IDIV, LDIV, FDIV, DDIV,
                 IREM, LREM, FREM, DREM,
                 INEG, LNEG, FNEG, DNEG,
                 ISHL, LSHL, ISHR, LSHR, IUSHR, LUSHR,
                 IAND, LAND, IOR, LOR, IXOR, LXOR,
                 LCMP, FCMPL, FCMPG, DCMPL, DCMPG -> metrics.operators++;
        }
        
        // Analyze conditionals
        switch (opcode) {
            // GOTO is not in this list, so unconditional jumps can count only through the loop
            // check below.
            case IFEQ, IFNE, IFLT, IFGE, IFGT, IFLE,
                 IF_ICMPEQ, IF_ICMPNE, IF_ICMPLT, IF_ICMPGE, IF_ICMPGT, IF_ICMPLE,
                 IF_ACMPEQ, IF_ACMPNE, IFNULL, IFNONNULL -> metrics.conditionals++;
        }
        
        // Detect loops (backward jumps)
        if (instruction instanceof BranchInstruction branch) {
            Label target = branch.target();
            Integer targetPosition = labelPositions.get(target);
            if (targetPosition != null && targetPosition < currentPosition) {
                // This is a backward jump, indicating a loop
                backwardJumpTargets.add(target);
            }
        }
        
        // Analyze object creation
        if (opcode == Opcode.NEW) {
            metrics.objectCreations++;
        }
        
        // Analyze array operations
        switch (opcode) {
            // Array creation scores two points in total, one in each counter.
            case NEWARRAY, ANEWARRAY, MULTIANEWARRAY -> {
                metrics.objectCreations++; // Array creation is object creation
                metrics.arrayOperations++;
            }
            // Array element loads, element stores and length reads each score one array operation.
            case AALOAD, BALOAD, CALOAD, DALOAD, FALOAD, IALOAD, LALOAD, SALOAD,
                 AASTORE, BASTORE, CASTORE, DASTORE, FASTORE, IASTORE, LASTORE, SASTORE,
                 ARRAYLENGTH -> metrics.arrayOperations++;
        }
        
        // Field access operations
        switch (opcode) {
            case GETFIELD, GETSTATIC -> metrics.fieldAccesses++;
        }
        
        // Return statements
        switch (opcode) {
            case IRETURN, LRETURN, FRETURN, DRETURN, ARETURN, RETURN -> metrics.returns++;
        }
        
        // Switch statements
        switch (opcode) {
            // Each tableswitch or lookupswitch counts once regardless of how many cases it has.
            case TABLESWITCH, LOOKUPSWITCH -> metrics.switches++;
        }
        
        // Synchronized blocks (counted by monitorenter)
        switch (opcode) {
            // Only MONITORENTER is counted, so a method declared synchronized, which uses an
            // access flag rather than monitor instructions, adds nothing here.
            case MONITORENTER -> metrics.synchronizedBlocks++;
        }
    }
    
    /**
     * Generate a summary report for multiple classes
     */
    public static void printSummaryReport(List<CodePointMetrics> allMetrics) {
        // With an empty list only the zero totals are printed; the guard below avoids
        // IntSummaryStatistics reporting Integer.MAX_VALUE as min and Integer.MIN_VALUE as max
        // when there are no values.
        System.out.println("\n=== SUMMARY REPORT ===");
        
        int totalClasses = allMetrics.size();
        int totalPoints = allMetrics.stream().mapToInt(CodePointMetrics::getTotalPoints).sum();

        System.out.println("Total Classes Analyzed: " + totalClasses);
        System.out.println("Total Code Points: " + totalPoints);
        
        if (!allMetrics.isEmpty()) {
            System.out.println("\nTop 10 Most Complex Classes:");
            // Sorted by descending total and cut to ten; with fewer classes all are listed, and a
            // class that failed to parse appears under its file name.
            allMetrics.stream()
                .sorted((a, b) -> Integer.compare(b.getTotalPoints(), a.getTotalPoints()))
                .limit(10)
                .forEach(metrics -> System.out.printf("  %-50s %d points\n", 
                    metrics.className, metrics.getTotalPoints()));
            
            // Statistics
            IntSummaryStatistics stats = allMetrics.stream()
                .mapToInt(CodePointMetrics::getTotalPoints)
                .summaryStatistics();
            
            System.out.println("\nComplexity Statistics:");
            // getAverage returns a double, e.g. totals 10 and 15 print 12.50.
            System.out.println("  Average points per class: " + String.format("%.2f", stats.getAverage()));
            System.out.println("  Min points: " + stats.getMin());
            System.out.println("  Max points: " + stats.getMax());
        }
    }
    
    public static void main(String[] args) {
        // With no arguments the usage is printed and nothing is analyzed; arguments after the
        // first are ignored.
        if (args.length == 0) {
            System.out.println("Usage: java CodePointAnalyzer <path>");
            System.out.println("  <path> can be:");
            System.out.println("    - A .class file");
            System.out.println("    - A .jar file");
            System.out.println("    - A directory containing .class files");
            System.out.println("\nExamples:");
            System.out.println("  java CodePointAnalyzer ./target/classes");
            System.out.println("  java CodePointAnalyzer ./myapp.jar");
            System.out.println("  java CodePointAnalyzer ./target/classes/com/mycompany/MyClass.class");
            return;
        }
        
        Path path = Paths.get(args[0]);
        
        try {
            List<CodePointMetrics> results = new ArrayList<>();
            
            // Checked in this order: a directory wins over any name suffix, then ".jar", then
            // ".class".
            if (Files.isDirectory(path)) {
                System.out.println("Analyzing directory: " + path);
                results = analyzeDirectory(path);
            } else if (path.toString().endsWith(".jar")) {
                System.out.println("Analyzing JAR file: " + path);
                results = analyzeJarFile(path);
            } else if (path.toString().endsWith(".class")) {
                System.out.println("Analyzing class file: " + path);
                results.add(analyzeClassFile(path));
            } else {
                System.err.println("Unsupported file type. Please provide a .class file, .jar file, or directory.");
                return;
            }
            
            // Print individual class reports
            if (results.size() <= 10) {
                for (CodePointMetrics metrics : results) {
                    System.out.println(metrics);
                }
            }
            
            // Print summary report
            if (results.size() > 1) {
                printSummaryReport(results);
            }
            
        } catch (IOException e) {
            // An IOException here aborts the whole run; per-file failures inside the directory and
            // JAR scans were already handled there.
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
