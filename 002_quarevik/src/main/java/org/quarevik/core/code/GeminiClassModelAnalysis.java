/*
 * Runs CodePointAnalyzer on one ClassModel and totals its points by category. All field points are
 * summed into one entry, and each method's fourteen counts are added slot by slot across all
 * methods. The result is a LinkedHashMap in report order, with "Field Declarations" first and the
 * fourteen method categories after it.
 */
package org.quarevik.core.code;

import java.io.IOException;
import java.lang.classfile.ClassModel;
import java.lang.classfile.FieldModel;
import java.lang.classfile.MethodModel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Measures one parsed class with the categories and weights of CodePointAnalyzer, so the sum of
 * the metrics equals its TOTAL POINTS for the same class. The map keeps the categories in report
 * order.
 */
public class GeminiClassModelAnalysis {

    private final ClassModel classModel;

    public GeminiClassModelAnalysis(ClassModel classModel) {
        this.classModel = classModel;
    }

    public Map<String, Integer> calculateMetrics() throws IOException {
        int fields = 0;
        for (FieldModel field : classModel.fields()) {
            // Each field adds its whole point total, so fields get one combined entry rather than
            // categories.
            fields += CodePointAnalyzer.analyzeField(field).getTotalPoints();
        }
        // There is one slot per method category. Slot i of counts is added into sums[i] and is
        // then labeled names[i].
        int[] sums = new int[14];
        for (MethodModel method : classModel.methods()) {
            CodePointAnalyzer.MethodMetrics m = CodePointAnalyzer.analyzeMethod(method);
            // This order must match names below. Reordering one array without the other would put
            // the sums under the wrong labels.
            int[] counts = {m.variableDeclarations, m.assignments, m.methodCalls, m.operators,
                m.exceptionHandlers, m.tryBlocks, m.loops, m.conditionals, m.synchronizedBlocks,
                m.objectCreations, m.arrayOperations, m.fieldAccesses, m.returns, m.switches};
            for (int i = 0; i < sums.length; i++) {
                sums[i] += counts[i];
            }
        }
        String[] names = {"Variable Declarations", "Assignments", "Method Calls", "Operators",
            "Exception Handlers", "Try Blocks", "Loops", "Conditionals", "Synchronized Blocks",
            "Object Creations", "Array Operations", "Field Accesses", "Returns", "Switches"};
        // LinkedHashMap keeps insertion order, which is what gives the report order.
        Map<String, Integer> metrics = new LinkedHashMap<>();
        metrics.put("Field Declarations", fields);
        for (int i = 0; i < names.length; i++) {
            metrics.put(names[i], sums[i]);
        }
        return metrics;
    }
}
