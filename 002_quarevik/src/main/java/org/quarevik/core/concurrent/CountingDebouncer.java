package org.quarevik.core.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

//To be used as in 
//bouncer.debounce(id, () -> {saver.run(); fireEvents(id); });
//where the saver is your object save function. 
// 
public class CountingDebouncer {

	private Async myThreads = new ThreadsAsynced();
	private long sleepTime = 500l;

	public CountingDebouncer(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	private Map<Object, Sleeper> myLocks = new ConcurrentHashMap<>();

	public void debounce(Object key, Runnable runner) {
		myThreads.run(() -> { 
			// The runner is captured only when the Sleeper is created. Later calls for the same
			// key restart the wait, but their runners are ignored until the entry is removed.
			Sleeper sleeper = myLocks.computeIfAbsent(key, (k) -> new Sleeper(k, sleepTime, runner));
			sleeper.bounce();
		
		});
	}
	
	public void cancel(String key) {
		Sleeper sleeper = myLocks.remove(key); // a sleeper still sleeping sees the cancel flag and skips running
		if( sleeper!=null) {
			sleeper.cancel();
		}
	}

	private class Sleeper {
		long sleepTime;
		AtomicLong timeSlept;//used as a semaphore to ensure only 1 thread is sleeping;
		long sleepIncr;
		Runnable runner;
		private Object key;
		private boolean canceled = false;

		public Sleeper(Object key, long sleepTime, Runnable runner) {
			this.sleepTime = sleepTime;
			// Sleeping in steps of at most 101 ms lets a new bounce restart the wait between
			// steps.
			this.sleepIncr = Math.min(101l, sleepTime);
			this.runner = runner;
			this.timeSlept = new AtomicLong(0);
			this.key = key;
			
		}
		
		public void cancel() {
			canceled = true;
		}

		public void bounce() { // for debouncing this will be called by a separate thread
			// 0 means idle, 1 means a thread owns the sleep or the run, and 2 means another bounce
			// arrived during them.
			if (timeSlept.compareAndSet(0, 1)) { // We now own this sleep operation
				sleepAndClean();
			} else { // someone else is sleeping. we need to continue until they complete
				timeSlept.set(2);

			}
		}

		private void sleepAndClean() {
			try {
				// The counter grows by sleepIncr on each pass. With sleepTime 500 it reads 1, 102,
				// 203, 304, 405 (five sleeps), then 506 ends the loop. A bounce that sets it to 2
				// restarts the count.
				while (!canceled && timeSlept.getAndAdd(sleepIncr) < sleepTime) {
					Thread.sleep(sleepIncr);
				}
				try {

					timeSlept.set(1); // still owned while the runner runs
					
					if(!canceled) {
						runner.run();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// A bounce during runner.run() left the value at 2, so the wait and run are
					// repeated for it; otherwise the value goes back to 0 and the owner lets go.
					if (!timeSlept.compareAndSet(1, 0)) {
						sleepAndClean();
					} else {
						// The entry is dropped only if it is still this sleeper and no bounce has
						// touched the counter since it was reset.
						myLocks.compute(key, (k, sl) -> { // clean this here
							if (sl == Sleeper.this && timeSlept.get() == 0) {
								return null;
							}
							return sl;
						});
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}

	}
	public boolean isEmpty() {
		return myLocks.isEmpty();
	}



}
