package org.quarevik.core.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

//Runs the action on a background virtual thread once debounce calls have gone quiet
public class QueueDebouncer implements Runnable {

	private final Thread me;
	private long sleepTime = 500l;

	private AtomicInteger queue = new AtomicInteger();
	private final Runnable action;
	private boolean closed = false;

	public QueueDebouncer(Runnable action, long sleepTime) {
		this.sleepTime = sleepTime;
		this.action = action; // We wont call this if no events
		// The polling thread starts here and runs until cancel() is called.
		this.me = Thread.ofVirtual().start(this);
	}

	public void cancel() {
		// The loop exits at its next check, and an action that has not run yet is dropped.
		closed = true;
		queue.set(0);
	}

	public void debounce() {
		if (!closed) {
			queue.incrementAndGet();
		}
	}

	public boolean isEmpty() {
		if (queue.get() != 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void run() {
		boolean runNeeded = false;
		while (!closed) {
			try {
				// Draining the count resets it. runNeeded remembers events from earlier passes.
				int count = queue.getAndSet(0);
				runNeeded = runNeeded || (count > 0);
				if (count > 0 && !closed) {// events arrived so we start the timer
					Thread.sleep(sleepTime);// every new batch of events delays the action again
				}

				// The action runs only if nothing arrived during the sleep. For example, with
				// sleepTime 500, one debounce() leads to a 500 ms sleep and then a single run.
				if (runNeeded && (queue.get() == 0) && !closed) {
					action.run();
					runNeeded = false;
				} else {
					Thread.sleep(sleepTime);// still events continuing so wait a bit. or if we had no events we will
											// sleep
				}

			} catch (InterruptedException interupt) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

}
