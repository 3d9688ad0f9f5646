package org.quarevik.core.concurrent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quarevik.core.aspects.AroundAdvice;

class Threads {

	private static ExecutorService virtualService = Executors.newVirtualThreadPerTaskExecutor(); // special thread
																									// pool for blocking
																									// operations
	private static final Object SINGLE_THREAD_SYNC = new Object();
	/**
	 * Holds latches only for protected tasks that are still running. Finished tasks remove their
	 * own entry.
	 */
	private static final ConcurrentHashMap<Integer, CountDownLatch> protectedTasks = new ConcurrentHashMap<>();// Track
																												// tasks
																												// completion
																												// status
																												// by ID
	private static final AtomicInteger taskIdGenerator = new AtomicInteger(0);// task IDs
	/**
	 * The flag guards hook registration, which happens once when the class is initialized.
	 */
	private static boolean shutdownHookAdded = false; // Flag to track if the shutdown hook has been added

	static {
		// Registering the shutdown hook to wait for protected tasks.
		synchronized (Threads.class) {
			if (!shutdownHookAdded) {
				// The hook waits on each latch in turn for up to 5 minutes each. With three stuck
				// tasks, shutdown can stall for 15 minutes.
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					if (!protectedTasks.isEmpty()) {
						System.out.println("Waiting for " + protectedTasks.size()
								+ " protected tasks to complete before shutdown...");
						for (CountDownLatch latch : protectedTasks.values()) {
							try {
								latch.await(5, TimeUnit.MINUTES); // Wait up to 5 minutes for each task
							} catch (InterruptedException e) {
								// Restore interrupted status and log
								Thread.currentThread().interrupt();
								System.err.println("Interrupted while waiting for task completion: " + e.getMessage());
							}
						}
					}
				}));
				shutdownHookAdded = true;
			}
		}
	}

	/**
	 * A new instance is returned on every call, so each caller gets its own lock.
	 */
	public static AllAsynced getInstance() {
		return new ThreadsAsynced();
	}
	
	public static GuardedAsync getGuardedInstance() {
	    return new GuardedAsync();
	}
	
	public static SingleThreadedAsync getSingleThreadedInstance() {
	    return new SingleThreadedAsync();
	}

	static void run(Runnable runner) {
		// The Future is discarded, so an exception from the runner is not reported here.
		virtualService.submit(runner);
	}

	void runVirtually(Runnable runner) {

		virtualService.submit(runner);

	}

	/**
	 * Runs a task with protection against JVM shutdown.
	 * Returns a task ID that can be used to wait for completion if needed.
	 * 
	 * @param runner The task to run
	 * @return A task ID that can be used with waitForProtectedTask
	 */
	static int runVirtuallyWithShutdownProtection(Runnable runner) {
		// Task ids start at 1.
		int taskId = taskIdGenerator.incrementAndGet();
		CountDownLatch completionLatch = new CountDownLatch(1);

		// the shutdown hook waits on every tracked latch
		protectedTasks.put(taskId, completionLatch);
	    
		// The latch is registered before submitting, so a fast task cannot remove its entry before
		// it has been added.
		virtualService.submit(() -> {
			try {
			runner.run();				
			} catch (Exception e) {
				// Log any exceptions that occur
        System.err.println("Protected task " + taskId + " failed: " + e.getMessage());
        e.printStackTrace();
			} finally {
				// Signal completion and remove from tracking
				completionLatch.countDown();
				protectedTasks.remove(taskId);
			}
		});

		

		return taskId;
	}
	
	/**
	 * Waits for a protected task to complete within the specified timeout.
	 * 
	 * @param taskId The ID of the task to wait for
	 * @param timeout The maximum time to wait
	 * @param unit The time unit of the timeout parameter
	 * @return true if the task completed within the timeout, false otherwise
	 * @throws InterruptedException if the current thread is interrupted while waiting
	 */
	public static boolean waitForProtectedTask(int taskId, long timeout, TimeUnit unit) throws InterruptedException {
	    // A missing latch is treated as done, including for ids that were never issued.
	    CountDownLatch latch = protectedTasks.get(taskId);
	    if (latch == null) {
	        // Task either completed or never existed
	        return true;
	    }
	    return latch.await(timeout, unit);
	}
	
	/**
	 * Waits for a protected task to complete indefinitely.
	 * 
	 * @param taskId The ID of the task to wait for
	 * @throws InterruptedException if the current thread is interrupted while waiting
	 */
	public static void waitForProtectedTask(int taskId) throws InterruptedException {
	    CountDownLatch latch = protectedTasks.get(taskId);
	    if (latch != null) {
	        latch.await();
	    }
	}
	
	/**
	 * Removes protection for a task. This allows the task to be terminated during shutdown.
	 * 
	 * @param taskId The ID of the task to unprotect
	 */
	public static void removeProtection(int taskId) {
	    CountDownLatch latch = protectedTasks.remove(taskId);
	    if (latch != null) {
	        // Waiters and the shutdown hook then proceed as though the task had completed.
	        latch.countDown(); // Count down the latch to allow shutdown hooks to complete
	    }
	}
		

	public static void virtDelay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {

			// The InterruptedException is rethrown without wrapping.
			AroundAdvice.sneakyThrow(e);

		}
	}

}
