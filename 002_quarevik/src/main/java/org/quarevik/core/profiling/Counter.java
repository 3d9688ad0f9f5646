/*
 * Mutable sample tally; the profilers in this package increment the package-visible count field
 * directly.
 */
package org.quarevik.core.profiling;

public class Counter {
    int count = 0;

    @Override
    public String toString() {
        return "count=" + count;
    }

    public void incr() {count++;}

    public int count () {
        return count;
    }

    public void add(Counter item) {
        count += item.count();
    }
}
