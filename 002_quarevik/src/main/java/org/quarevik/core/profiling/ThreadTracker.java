/*
 * Unregisters whichever thread closes it, so it undoes addThread only when closed on the thread
 * that was added.
 */
package org.quarevik.core.profiling;

public class ThreadTracker implements AutoCloseable {
	@Override
	public void close () {
		StackProfiler.removeThread (Thread.currentThread ());
	}
}
