package org.quarevik.core.concurrent;

import java.util.concurrent.StructuredTaskScope;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.quarevik.core.aspects.AroundAdvice;

/**
 * Tasks run without propagation wrapping, so forked threads do not receive the caller's captured
 * values.
 */
public class NonPropagatingThreads implements AllAsynced, Async {
	
	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void run(Runnable r) {
		Threads.run(r);
	}

	@Override
	public <T> T get(Supplier<T> s) {
		T retval = null;

		// With the default joiner, join throws if the subtask failed, so subtask.get() is only
		// reached on success.
		try (var scope = StructuredTaskScope.<T>open()) {

			var subtask = scope.fork(s::get);

			scope.join(); // only returns if the upstream task ends. One can now assume also that if the
							// downstream tasks are forked it threads will get cancelled if needed
			retval = subtask.get();
		} catch (Exception ex) {
			AroundAdvice.sneakyThrow(ex);
		}

		return retval;
	}

	@Override
	public void blockOnSingleThreaded(Runnable runner) {
		// the lock keeps concurrent callers from running their tasks at the same time

		try (var scope = StructuredTaskScope.<Object>open()) {

			scope.fork(() ->  {
				// The lock is per instance, so only tasks submitted through the same instance are
				// serialized.
				lock.lock();
				try {
					runner.run();
					return true;
				} finally {
					lock.unlock();
				}
			});

			scope.join(); // only returns if the upstream task ends. One can now assume also that if the
							// downstream tasks are forked it threads will get cancelled if needed
			
		} catch (Exception ex) {
			// Checked exceptions from the scope are rethrown without wrapping.
			AroundAdvice.sneakyThrow(ex);
		}

	}

	@Override
	public void blockOnAsync(Runnable runner) {
		try (var scope = StructuredTaskScope.<Object>open()) {
			scope.fork(() -> {
				runner.run();
				return true;
			});

			scope.join(); // only returns if the upstream task ends. One can now assume also that if the
							// downstream tasks are forked it threads will get cancelled if needed
			
		} catch (Exception ex) {
			AroundAdvice.sneakyThrow(ex);
		}

	}

	@Override
	public void virtDelay(long ms) {
		Threads.virtDelay(ms);
	}

}
