package org.quarevik.core.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quarevik.core.StdOut;
import org.quarevik.core.collections.MapTree;

class ProfilingTest {

    @Test
    void profilerCountsInstrumentedPointsAndStops() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Profiler.startProfiling();
            for (int i = 0; i < 4410; i++) {
                Profiler.startThread(ProfilingTest.class, "work"); // each call reuses this thread's slot
            }
            Profiler.codePoint(42);
            Thread.sleep(50);
            Profiler.stopProfiling();
            String out = StdOut.of(Profiler::printResults);
            assertTrue(out.contains("className=ProfilingTest, methodName=work, lineNumber=42]]=count="), out);

            Profiler.startProfiling();
            var isDone = Profiler.class.getDeclaredField("isDone");
            isDone.setAccessible(true);
            assertFalse((Boolean) isDone.get(null), "a new session waits for its own sampler");
            Profiler.stopProfiling();
        });
    }

    @Test
    void analyzerChargesEachSampleToItsInnermostPoint() {
        MapTree<CodePoint, Counter> tree = new MapTree<>();
        CodePoint main = new LineCodePoint(1, "App", "main", 3);
        tree.computeIfAbsent(List.of(main, new LineCodePoint(1, "App", "hot", 7)), k -> new Counter()).count = 5;
        tree.computeIfAbsent(List.of(main, new LineCodePoint(1, "Lib", "cold", 9)), k -> new Counter()).count = 2;
        ProfileAnalyzer analyzer = new ProfileAnalyzer(tree);

        var top = analyzer.getTopMethods(1).get(0);
        assertEquals("hot", top.methodName());
        assertEquals(5, top.totalCount());
        assertEquals(7, top.hotLines().get(0).lineNumber());
        assertEquals("App", analyzer.getTopClasses(1).get(0).className());
    }

    private static long hot(long n) {
        long x = 0;
        for (long i = 0; i < n; i++) {
            x = x * 31 + i;
        }
        return x;
    }

    @Test
    void stackProfilerFindsTheHotMethod() throws Exception {
        StackProfiler.startProfiling();
        try (ThreadTracker tracker = StackProfiler.addThread(Thread.currentThread())) {
            long end = System.nanoTime() + 300_000_000L;
            while (System.nanoTime() < end) {
                hot(100_000);
            }
        }
        StackProfiler.stopProfiling();
        Thread.sleep(100); // lets a sample in progress finish, as printResults does
        assertEquals("hot", StackProfiler.getAnalyzer().getTopMethods(1).get(0).methodName());
    }
}
