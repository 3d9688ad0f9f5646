/*
 * Contract for running a task, getting a supplier's value, and pausing for some milliseconds.
 */
package org.quarevik.core.concurrent;

import java.util.function.Supplier;

public interface Async {
	void run(Runnable r);
	<T> T get(Supplier<T> s);
	void virtDelay(long ms);

}
