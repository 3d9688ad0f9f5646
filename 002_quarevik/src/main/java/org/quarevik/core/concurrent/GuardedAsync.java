package org.quarevik.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.aspects.PropagationAdvice;

public class GuardedAsync implements Async {

	@Override
	public void run(Runnable c) {
		// Values are captured here on the calling thread, because the task body runs later on a
		// virtual thread.
		Runnable wrapped = PropagationAdvice.wrapForPropagation(c); // capture values on measured thread
		runVirtuallyWithShutdownProtection(wrapped);
	}

	//We are going to protect the access against exceptions, failures etc.
	@Override
	public <T> T get(Supplier<T> sup) {
		// The caller blocks until the supplier finishes on a shutdown-protected virtual thread.
		Callable<T> wrapped = PropagationAdvice.wrapForPropagation(() -> sup.get()); // capture values on measured
																						// thread
		
		T retval;
		try {
			//use a guarded runner
			
            CompletableFuture<T> fut = new CompletableFuture<T>();
            
            Threads.runVirtuallyWithShutdownProtection(() -> {
            	try{
            		T res = wrapped.call();
                    fut.complete(res); // tell the waiter you are done
                          	
                } catch (Throwable ex ){
                    // Throwable is caught so that Errors also complete the future. Otherwise
                    // fut.get() would never return.
                    fut.completeExceptionally(ex); // will be rethrown from fut.get()
                }              	
    			
            });
            retval = fut.get(); // block until completed 
			
		} catch (InterruptedException | ExecutionException ex) {
			// The ExecutionException is rethrown as it is, with the supplier's failure as its
			// cause.
			AroundAdvice.sneakyThrow(ex);
			return null;
		}

		return retval;
	}

	@Override
	public void virtDelay(long ms) {
		Threads.virtDelay(ms);
	}
	/**
	 * Runs a task virtually with shutdown protection.
	 * The shutdown hook waits for the task before the JVM exits.
	 * 
	 * @param runner The runnable task to execute
	 * @return A task ID that can be used to wait for completion
	 */
	public int runVirtuallyWithShutdownProtection(Runnable runner) {
		// The returned id can be passed to Threads.waitForProtectedTask or
		// Threads.removeProtection.
		Runnable wrapped = PropagationAdvice.wrapForPropagation(runner); // capture values on measured thread
		return Threads.runVirtuallyWithShutdownProtection(wrapped);
	}
		
	

}
