/*
 * Turns a tree of sampled call paths, each with a Counter, into per-method and per-class hotspot
 * summaries and a text report. getTopMethods does the base work: it charges every path to its
 * innermost point and groups the counts by class, method and line. getTopClasses runs it again
 * with no limit and sums the methods of each class, and generateHotspotsReport calls both. Every
 * call recomputes from the tree, so results reflect whatever the tree holds at that moment.
 */
package org.quarevik.core.profiling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.quarevik.core.collections.HashTree;
import org.quarevik.core.collections.PathAndPayload;

public class ProfileAnalyzer {
    /**
     * Only read here, through pathSet().
     */
    private final HashTree<CodePoint, Counter> profileData;

    public record MethodSummary(
        String className,
        String methodName,
        long totalCount,
        List<LineSummary> hotLines
    ) {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // One header line, then each hot line indented two spaces on its own line.
            sb.append(String.format("%s.%s: %d samples\n", 
                className, methodName, totalCount));
            hotLines.forEach(line -> 
                sb.append("  ").append(line).append("\n"));
            return sb.toString();
        }
    }

    public record LineSummary(
        int lineNumber,
        long count,
        double percentageOfMethod
    ) {
        @Override
        public String toString() {
            // The percentage prints with one decimal, so 1 sample out of 3 prints as 33.3%.
            return String.format("Line %d: %d samples (%.1f%%)",
                lineNumber, count, percentageOfMethod);
        }
    }

    public record ClassSummary(
        String className,
        long totalCount,
        List<MethodSummary> hotMethods
    ) {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s: %d total samples\n", 
                className, totalCount));
            // Each method's text already ends in a newline, so no separator is added between
            // methods.
            hotMethods.forEach(method -> 
                sb.append(method));
            return sb.toString();
        }
    }

    public ProfileAnalyzer(HashTree<CodePoint, Counter> profileData) {
        this.profileData = profileData;
    }

    public List<ClassSummary> getTopClasses(int limit) {
        Map<String, Long> classCounts = new HashMap<>();
        Map<String, List<MethodSummary>> classToMethods = new HashMap<>();

        // Get all method summaries
        List<MethodSummary> allMethods = getTopMethods(Integer.MAX_VALUE);
        // Methods arrive sorted by descending total, so each class's list keeps that order.
        for (MethodSummary method : allMethods) {
            classCounts.merge(method.className(), method.totalCount(), Long::sum);
            classToMethods.computeIfAbsent(method.className(), k -> new ArrayList<>())
                .add(method);
        }

        // Classes are ranked by the sum of their method totals; methods with 70 and 30 samples
        // give the class 100. Ties fall in HashMap order.
        return classCounts.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(limit)
            .map(entry -> new ClassSummary(
                entry.getKey(),
                entry.getValue(),
                classToMethods.get(entry.getKey())
            ))
            .collect(Collectors.toList());
    }

    public List<MethodSummary> getTopMethods(int limit) {
        Map<String, Map<String, List<LineSummary>>> methodMap = new HashMap<>();
        // Per class and method, this holds the summed counts of every path ending there. It is
        // filled in the same loop as methodMap, so the lookup in the second pass always finds an
        // entry.
        Map<String, Map<String, Long>> methodTotals = new HashMap<>();

        // First pass: gather all counts
        for (PathAndPayload<CodePoint, Counter> path : profileData.pathSet()) {
            long count = path.payload().count;
            // Each path is charged only to its last (innermost) point. An empty path throws
            // NoSuchElementException.
            CodePoint lastPoint = path.path().stream().reduce((outer, inner) -> inner).orElseThrow();
            
            // Accumulate totals for methods
            methodTotals.computeIfAbsent(lastPoint.className(), k -> new HashMap<>())
                      .merge(lastPoint.methodName(), count, Long::sum);
            
            // Build line summaries
            LineSummary lineSummary = new LineSummary(lastPoint.lineNumber(), count, 0.0);
            // Adds one LineSummary per path, not per line, so a line reached through two different
            // call paths is listed twice, each time with that path's count.
            methodMap.computeIfAbsent(lastPoint.className(), k -> new HashMap<>())
                    .computeIfAbsent(lastPoint.methodName(), k -> new ArrayList<>())
                    .add(lineSummary);
        }

        // Second pass: build method summaries with line metrics
        List<MethodSummary> methodSummaries = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<LineSummary>>> classEntry : methodMap.entrySet()) {
            String className = classEntry.getKey();
            for (Map.Entry<String, List<LineSummary>> methodEntry : classEntry.getValue().entrySet()) {
                String methodName = methodEntry.getKey();
                List<LineSummary> lines = methodEntry.getValue();
                // Each line's percentage is its share of this total; a line with 30 of the
                // method's 120 samples gets 25.0.
                long methodTotal = methodTotals.get(className).get(methodName);

                // Calculate percentages and sort lines
                List<LineSummary> hotLines = lines.stream()
                    .map(line -> new LineSummary(
                        line.lineNumber(),
                        line.count(),
                        (line.count() * 100.0) / methodTotal
                    ))
                    .sorted(Comparator.comparingLong(LineSummary::count).reversed())
                    .collect(Collectors.toList());

                methodSummaries.add(new MethodSummary(
                    className,
                    methodName,
                    methodTotal,
                    hotLines
                ));
            }
        }

        // Sort and limit the final results
        return methodSummaries.stream()
            .sorted(Comparator.comparingLong(MethodSummary::totalCount).reversed())
            .limit(limit)
            .collect(Collectors.toList());
    }

    public String generateHotspotsReport(int topClasses, int topMethods) {
        StringBuilder report = new StringBuilder();
        report.append("=== Profiler Hotspots Report ===\n\n");

        // Add method summary
        report.append("Top ").append(topMethods).append(" Methods:\n");
        report.append("------------------------\n");
        // The heading shows the requested number even when fewer methods exist, in which case
        // getTopMethods returns them all.
        List<MethodSummary> hotMethods = getTopMethods(topMethods);
        hotMethods.forEach(method -> 
            report.append(method).append("\n"));

        report.append("\nTop ").append(topClasses).append(" Classes:\n");
        report.append("------------------------\n");
        // getTopClasses builds the method summaries again from the tree instead of reusing
        // hotMethods.
        List<ClassSummary> hotClasses = getTopClasses(topClasses);
        hotClasses.forEach(cls -> 
            report.append(cls).append("\n"));

        return report.toString();
    }
}
