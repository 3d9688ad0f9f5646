package org.quarevik.core.concurrent;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.aspects.PropagationAdvice;

/**
 * All forking goes through openScope, so subtasks receive the caller's propagated values.
 */
public class ThreadsAsynced implements AllAsynced, Async{

/**
 * The lock is per instance. blockOnSingleThreaded serializes only callers that share this object.
 */
private final ReentrantLock lock = new ReentrantLock();
	
	public void run(Runnable c) {
		// The task is wrapped here on the calling thread so that the propagated values are
		// captured before it is handed off.
		Threads.run(PropagationAdvice.wrapForPropagation(c));
	}

	public <T> T get(Supplier<T> sup) {
		T retval = null;

		try (var scope = openScope()) {

			// Join throws if the supplier failed, so subtask.get() is only read after it succeeds.
			var subtask = scope.fork(sup::get);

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

		try (var scope = openScope()) {

			scope.<Object>fork(() ->  {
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
			AroundAdvice.sneakyThrow(ex);
		}

	}

	//blockOnAsync runs the task on a forked subtask without locking and waits for it
	@Override
	public void blockOnAsync(Runnable runner) {
		try (var scope = openScope()) {
			scope.<Object>fork(() -> {					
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
