package org.quarevik.core.concurrent;

import java.util.concurrent.StructuredTaskScope;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.aspects.PropagationAdvice;

public class SingleThreadedAsync implements Async {
	
	private final ReentrantLock lock = new ReentrantLock();

	
	public void run(Runnable c) {

		Runnable wrapped = PropagationAdvice.wrapForPropagation(c); // capture values on measured thread

		// Tasks are submitted concurrently, but the lock makes them run one at a time per
		// instance.
		Threads.run( () -> {			
				try {
					lock.lock();
					wrapped.run();
				}catch(RuntimeException e) {
					throw e;
				}catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					lock.unlock();
				}
				
			});
		
			
	}

	@Override
	public <T> T get(Supplier<T> sup) {

		T retval = null;
		
		// Forked threads use the propagating factory, and join throws if the supplier fails.
		try (var scope = StructuredTaskScope.open(
                StructuredTaskScope.Joiner.<Object>allSuccessfulOrThrow(),
                cf -> cf.withThreadFactory(PropagationAdvice.getThreadFactory()))){

			var subtask = scope.fork(() -> {
				// get takes the same lock as run, so the two are serialized against each other.
				lock.lock();
				try {
					return (Object) sup.get();
				} finally {					
					lock.unlock();					
				}
			});

			scope.join(); // only returns if the upstream task ends. One can now assume also that if the
							// downstream tasks are forked it threads will get cancelled if needed
			retval = (T) subtask.get();
		} catch (InterruptedException ex) {
			AroundAdvice.sneakyThrow(ex);
		}

		return retval;
	}

	@Override
	public void virtDelay(long ms) {
		Threads.virtDelay(ms);
	}

}
