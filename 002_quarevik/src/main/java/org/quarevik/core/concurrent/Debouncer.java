package org.quarevik.core.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.quarevik.core.aspects.AroundAdvice;

/**
 * A class for debouncing execution of an object save method. The intention is
 * to eventually execute the code but with a delay. The delayed work runs on
 * Java virtual threads
 * (https://docs.oracle.com/en/java/javase/21/core/virtual-threads.html).
 * 
 * To be used as in
 * <p>
 * <code>
 * {@code //debounce for a second, but run at once after 10 pending updates <br>
 * Debouncer bouncer = new Debouncer(1000l, 10);<br>
 * ...<br>
 * bouncer.debounce(key, () -> {saver.run(); fireEvents(id);}); <br>
 * }</p>
 * </code>
 * <p>
 * Where the saver is your object save function and fireEvents is an event that
 * would do things like let a websocket know an update has occurred. The runner
 * executes once the key has been quiet for the sleep time, or immediately when
 * clearCount calls have accumulated.
 * 
 */
public class Debouncer implements AroundAdvice {
	
	private final Object DEFAULT_KEY = new Object();

	private Async myThreads = new ThreadsAsynced();
	private long sleepTime = 500l;
	private int clearCount = 0;

	public Debouncer(long sleepTime) {
		super();
		this.sleepTime = sleepTime;
	}

	public Debouncer(long sleepTime, int clearCount) {
		this(sleepTime);
		this.clearCount = clearCount;
	}

	private Map<Object, AtomicInteger> myLocks = new ConcurrentHashMap<>();

	public void debounce(Object key, Runnable runner) {
		myThreads.run(() -> {
			// Every call sleeps on its own virtual thread. The shared counter records how many of
			// those calls are still waiting.
			AtomicInteger counter = myLocks.computeIfAbsent(key, (k) -> new AtomicInteger(0));
			try {
				int count = counter.incrementAndGet();
				// A clearCount of 0 or less turns off the immediate run, so only the quiet-period
				// path applies.
				if (clearCount > 0 && count >= clearCount){ // save now
					// The key is removed before the reset so new calls get a fresh counter.
					// Sleepers still holding the old one decrement it from 0 to -1, -2 and so on,
					// so they never see 1 and never run.
					myLocks.remove(key); // new increments will start a new process
					counter.set(0);
					try {															
						runner.run();														
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {				
					Thread.sleep(sleepTime);
					// For example, three calls inside one sleepTime raise the counter to 3. The
					// decrements then return 3, 2, 1, so only the last waking thread runs its
					// runner.
					if (counter.getAndDecrement() == 1) { // we are last out turn off bounce
						myLocks.remove(key);
						try {															
							runner.run();														
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (InterruptedException ie) { // any interrupt will cancel this operation and just remove the lock
				myLocks.remove(key); // ends bouncing
				Thread.currentThread().interrupt(); //honor caller	
				throw new RuntimeException(ie);
			}
			
		});
	}

	public boolean isEmpty() {
		return myLocks.isEmpty();
	}
	
	public void cancel(Object key) {
		// Resetting to 0 means no pending sleeper's decrement returns 1, so nothing queued for
		// this key runs.
		AtomicInteger counter = myLocks.remove(key);
		if (counter != null) {
			counter.set(0);
		}
	}
	
	/**
	 * The runner runs on the caller's thread, and only if the key had pending work.
	 */
	public void closeOut(String key, Runnable runner) {
		// runs the pending work now and stops further debouncing for the key
		AtomicInteger counter = myLocks.remove(key);
		if (counter != null) {
			counter.set(0);
			try {															
				runner.run();														
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public <T, E extends Exception> T call(ScopedValue.CallableOp<T, E> func) {
		// The call is deferred, so null is always returned. A failure in func surfaces on the
		// background thread, not to this caller.
		debounce(DEFAULT_KEY, ()-> {
			try {
				func.call();
			} catch (Exception e) {
				AroundAdvice.sneakyThrow(e);
			}
		});
		return null;
	}

	@Override
	public void run(Runnable r) {
		debounce(DEFAULT_KEY, r);
	}

}
