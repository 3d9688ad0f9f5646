/*
 * Samples the real call stacks of registered threads. About once a millisecond, a virtual thread
 * reads each thread's stack trace, keeps the org.quarevik frames and the frames directly next to
 * them, and counts each resulting path in a HashTree. Threads join through addThread, whose
 * returned ThreadTracker unregisters on close, and leave through removeThread or stopProfiling.
 * startProfiling resets every total and the tree, so results cover a single run. getAnalyzer and
 * printResults read the same tree that the sampler writes.
 */
package org.quarevik.core.profiling;

import java.io.PrintWriter;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.quarevik.core.collections.HashTree;
import org.quarevik.core.collections.MapTree;

public class StackProfiler {
    private static final Thread.Builder.OfVirtual myThread = Thread.ofVirtual();
    private static volatile boolean running = false;
    /**
     * A concurrent map used as a set, keyed by the thread itself.
     */
    private static Map<Thread, Thread> threadsToWatch = new ConcurrentHashMap<> ();
    private static final HashTree<CodePoint, Counter> counts = new MapTree<> ();
    /**
     * Reused buffer for toArray; count explains how it is reused.
     */
    private static Thread[] threadSwap = new Thread[10];
    private static int skipped = 0;
    /**
     * Total lateness of samples beyond the 1 ms interval, in nanoseconds.
     */
    private static long delayedNanos = 0l;
    /**
     * Number of snapshots actually stored.
     */
    private static long totalCount = 0l;
    /**
     * Sampling ticks that got past reading the thread set; one tick can store several snapshots,
     * one per thread.
     */
    private static long totalClockCount = 0l;

    public static void startProfiling () {
        delayedNanos = 0;
        totalCount = 0;
        totalClockCount = 0;
        counts.clear();
        skipped = 0;
        threadsToWatch.clear ();
        running = true;
        // Starts a new sampling thread each time; stopProfiling only clears the flag and doesn't
        // wait for the thread to end.
        myThread.start(StackProfiler::countingTask);
    }

    public static void stopProfiling () {
        running = false;
        threadsToWatch.clear();
    }

    /**
     * Call this using a try-with-resources style to track thread while code is running.
     */
    public static ThreadTracker addThread (Thread t) {
        threadsToWatch.put (t, t);
        return new ThreadTracker ();
    }

    public static void removeThread(Thread t) {
        threadsToWatch.remove(t);
    }

    private static void countingTask() {
        long interval = 1000000L;
        long lastTime = System.nanoTime();
        while (running) {
            try {
                long now = System.nanoTime();
                long since = now - lastTime;
                if (since > interval) {
                    // For example, a tick that fires after 1,300,000 ns adds 300,000 ns of delay.
                    delayedNanos += (since - interval);
                    count();
                    lastTime = now;
                }
            } catch (Exception e) {
                // An exception in one tick is printed, and sampling goes on.
                e.printStackTrace();
            }
        }
    }

    public static ProfileAnalyzer getAnalyzer () {
        return new ProfileAnalyzer(counts);
    }

    private static void count () {
        try {
            // If the array is long enough, toArray fills it and sets the slot after the last
            // thread to null, which is why the loop stops at the first null. With more threads, it
            // returns a new array of exactly the right size, which replaces the buffer.
            threadSwap = threadsToWatch.keySet().toArray(threadSwap);
        } catch (Exception e) {
            // A failed read of the set skips this tick and is counted in skipped.
            skipped++;
            return;
        }
        if (threadSwap.length == 0) return;
        for (Thread t : threadSwap) {
            if (t == null) break;
            // Element 0 is the innermost frame, so the loop runs from the current line outward
            // toward the thread's entry.
            StackTraceElement[] trace = t.getStackTrace();
            List<CodePoint> stackSnapshot = new LinkedList<> ();
            StackTraceElement prevNotCounted = null;
            StackTraceElement prevCounted = null;
            for (StackTraceElement ste : trace) {
                if (ste.getClassName().startsWith("org.quarevik")) {
                    // The frame that this package frame called directly, if it lies outside the
                    // package, is added first.
                    if (prevNotCounted != null)
                        stackSnapshot.addFirst(new LineCodePoint(t.threadId(), prevNotCounted.getClassName(),
                                prevNotCounted.getMethodName(), prevNotCounted.getLineNumber()));
                    // addFirst reverses the order, so a trace of [Q1 inner, Q2 outer] becomes [Q2,
                    // Q1], outermost first.
                    stackSnapshot.addFirst(new LineCodePoint(t.threadId(), ste.getClassName(), ste.getMethodName(),
                            ste.getLineNumber()));
                    prevCounted = ste;
                    prevNotCounted = null;
                } else {
                    // A frame outside the package that directly called a package frame is kept as
                    // well.
                    if (prevCounted != null)
                        stackSnapshot.addFirst(new LineCodePoint(t.threadId(), ste.getClassName(), ste.getMethodName(),
                                ste.getLineNumber()));
                    prevCounted = null;
                    prevNotCounted = ste;
                }
            }
            // Stacks with no org.quarevik frame are not counted.
            if (!stackSnapshot.isEmpty()) {
                counts.computeIfAbsent(stackSnapshot, k -> new Counter()).count++;
                totalCount++;
            }
        }
        totalClockCount++;
    }

    public static void printResults() {
        printResults(new PrintWriter (System.out, true));
    }

    public static void printResults(PrintWriter out) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        boolean done = false;
        out.println("number of stack traces = " + counts.size());
        out.println("Total counts = " + totalCount);
        out.println("Total clock cycles = " + totalClockCount);
        out.println("Number of skips: " + skipped);
        // Dividing the nanoseconds by 10^9 gives whole seconds.
        out.println("Delays time: " + (delayedNanos / 1000 / 1000000) + " seconds");
        // The sampler may still be writing the tree; on ConcurrentModificationException the
        // listing is retried after 1 ms.
        while (!done) {
            try {
                // Sorted by descending count. Each count is followed by its share of stored
                // snapshots and its share of ticks; 50 of 200 prints 0.25.
                out.println(counts.pathSet().stream()
                        .sorted((ent1, ent2) -> ent2.payload().count - ent1.payload().count)
                        .map(ent -> "PathCount[path=" + ent.path() + ", count=" + ent.payload().count + "/" +
                                (float) ent.payload().count / totalCount + "/" + (float) ent.payload().count / totalClockCount + "]")
                        .collect(Collectors.joining("\n")));
                done = true;
            } catch (ConcurrentModificationException e) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e1);
                }
            }
        }
        out.println ("\n\n\nCritical Path:\n");
        boolean critPathDone = false;
        HashTree<CodePoint, Counter> current = counts;
        while (!critPathDone) {
            long longestTime = 0;
            HashTree<CodePoint, Counter> criticalPath = null;
            // Walks down from the root, at each step choosing the subtree with the largest sum of
            // counts from getPayloads(); ties keep the first one found.
            for (HashTree<CodePoint, Counter> sub : current.subtrees()) {
                long timeSum = sub.getPayloads().stream().mapToLong(st -> st.count()).sum();
                if (timeSum > longestTime) {
                    longestTime = timeSum;
                    criticalPath = sub;
                }
            }
            // Ends when no subtree has a positive sum, which includes reaching a leaf.
            if (criticalPath == null) {
                critPathDone = true;
                continue;
            }
            out.println(String.valueOf(criticalPath.key()) + " Total Time: " + longestTime);
            current = criticalPath;
        }
    }
}
