/*
 * Samples instrumented code. Calls placed in that code keep a stack of code points for each thread
 * in a fixed open-addressed table. A virtual thread copies every stack about once a millisecond
 * into a map from stack contents to counts. startProfiling must come first, because every hook
 * does nothing while running is false. Each thread then calls startThread before its own
 * startMethod, codePoint or endMethod calls. stopProfiling waits for the sampler to finish, and
 * printResults then prints the counts.
 */
package org.quarevik.core.profiling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.quarevik.core.concurrent.Async;
import org.quarevik.core.concurrent.NonPropagatingThreads;

public class Profiler {
    /**
     * Slot count for an open-addressed table. Slots are claimed in startThread, and a thread that
     * calls it again takes back its own slot.
     */
    private static final int THREAD_COUNT = 4409;
    private static final Thread.Builder.OfVirtual myThread = Thread.ofVirtual();
    private static final Async myAsync = new NonPropagatingThreads();
    /**
     * Volatile so the sampling thread sees the stop, and stopProfiling sees isDone, each written
     * by another thread.
     */
    private static volatile boolean running = false;
    private static volatile boolean isDone = false;

    private static final Stack<CodePoint>[] codepointsByThread = new Stack[THREAD_COUNT];

    /**
     * Keys are bottom-to-top copies of a stack, so equal stacks share one Counter.
     */
    private static final Map<List<CodePoint>, Counter> counts = new HashMap<> ();

    public static void startProfiling () {
        isDone = false;
        running = true;
        myThread.start(Profiler::countingTask);
    }

    public static void stopProfiling () {
        running = false;
        while (!isDone) {
            myAsync.virtDelay(100);
        }
    }

    public static void startThread (Class<?> c, String methodName) {
        if (running) {
            long threadId = Thread.currentThread().threadId();
            Stack<CodePoint> newThread = new Stack<>();
            newThread.push(new StartThreadCodePoint(threadId, c.getSimpleName(), methodName));
            // The later codePoint calls replace this line-0 point, so the StartThreadCodePoint
            // beneath it stays at the bottom.
            newThread.push(new LineCodePoint(threadId, c.getSimpleName(), methodName, 0));
            // Probing starts at threadId mod THREAD_COUNT and moves forward past other threads'
            // slots. For example, id 4410 tries slot 1 first.
            int index = threadHashForNull(threadId);
            codepointsByThread[index] = newThread;
        }
    }

    public static void startMethod (Class<?> c, String methodName, int lineNumber) {
        if (running) {
            long threadId = Thread.currentThread().threadId();
            // A thread that never called startThread stops at an empty slot here and gets a null
            // stack.
            int index = threadHash(threadId);
            Stack<CodePoint> pointStack = codepointsByThread[index];
            pointStack.push(new LineCodePoint(threadId, c.getSimpleName(), methodName, lineNumber));
        }
    }

    public static void endMethod () {
        if (running) {
            long threadId = Thread.currentThread().threadId();
            int index = threadHash(threadId);
            Stack<CodePoint> pointStack = codepointsByThread[index];
            // Each call must pair with a startMethod so that the two points from startThread
            // remain; probing peeks at the top of every stack it passes.
            pointStack.pop();
        }
    }

    public static void codePoint(Class<?> c, String methodName, int lineNumber) {
        if (running) {
            long threadId = Thread.currentThread().threadId();
            int index = threadHash(threadId);
            Stack<CodePoint> pointStack = codepointsByThread[index];
            // Replaces the top point instead of pushing one, so stack depth reflects only
            // startMethod/endMethod nesting.
            pointStack.pop();
            pointStack.push(new LineCodePoint(threadId, c.getSimpleName(), methodName, lineNumber));
        }
    }

    public static void codePoint(int lineNumber) {
        if (running) {
            long threadId = Thread.currentThread().threadId();
            int index = threadHash(threadId);
            Stack<CodePoint> pointStack = codepointsByThread[index];
            // Keeps the class and method of the current top point and changes only its line.
            CodePoint cp = pointStack.pop();
            pointStack.push(new LineCodePoint(threadId, cp.className(), cp.methodName(), lineNumber));
        }
    }

    private static int threadHashForNull(long threadId) {
        // For example, ids 10 and 4419 both start at slot 10, and whichever thread registers
        // second moves on to slot 11.
        int index = (int)(threadId % THREAD_COUNT);
        boolean done = false;
        while (!done) {
            Stack<CodePoint> cp = codepointsByThread[index];
            // Stops at an empty slot or at one whose top point carries this thread's id, so a
            // thread that calls startThread again reuses its own slot.
            if (cp != null && cp.peek().threadId() != threadId) {
                index = (index + 1) % THREAD_COUNT;
            } else
                done = true;
        }
        return index;
    }

    /**
     * Uses the same probe as threadHashForNull; the hooks use it to find the slot their thread
     * already claimed.
     */
    private static int threadHash (long threadId) {
        int index = (int)(threadId % THREAD_COUNT);
        boolean done = false;
        while (!done) {
            Stack<CodePoint> cp = codepointsByThread[index];
            if (cp != null) {
                if (cp.peek().threadId() != threadId)
                    index = (index + 1) % THREAD_COUNT;
                else
                    done = true;
            } else
                done = true;
        }
        return index;
    }

    private static void countingTask() {
        long interval = 1000000L;
        long lastTime = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            // Busy loop that samples once more than 1,000,000 ns have passed since the last
            // sample.
            if (now - lastTime > interval) {
                count();
                lastTime = now;
            }
        }
        // Set only after the loop ends; stopProfiling waits on this flag.
        isDone = true;
    }

    private static void count () {
        for (int i = 0; i < THREAD_COUNT; i++) {
            Stack<CodePoint> stack = codepointsByThread[i];
            if (stack == null)
                continue;
            // Copied so that later pushes and pops don't change the map key.
            List<CodePoint> stackSnapshot = new ArrayList<> (stack);
            counts.computeIfAbsent (stackSnapshot, k -> new Counter ()).count++;
        }
    }

    public static void printResults() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        // Each entry prints as the list, then "=", then "count=N".
        System.out.println(counts.entrySet().stream ().map(ent -> ent.toString ()).collect(Collectors.joining("\n")));
    }
}
