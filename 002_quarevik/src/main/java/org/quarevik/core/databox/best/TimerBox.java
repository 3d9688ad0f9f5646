/*
 * Publishes the current wall-clock time in milliseconds as an observable value that a loop
 * refreshes each period. The constructor hands start to myThreads; start waits initialDelay, then
 * calls setTime once per period until closed is set. get registers the current observer from Boxes
 * in a queue. setTime drains that queue and dirties each observer once, so an observer must read
 * again to hear about the next tick.
 */
package org.quarevik.core.databox.best;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.quarevik.core.concurrent.Async;
import org.quarevik.core.concurrent.NonPropagatingThreads;
import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;

/**
 *
 * A timer data box that knows how to close a threaded timer
 */
public class TimerBox implements DataBox<Long> {

    private final Duration period;
    private final long initialDelay;
    /**
     * Set at construction, so get returns a time even before the first tick.
     */
    private final AtomicLong time = new AtomicLong(System.currentTimeMillis());
    private volatile boolean closed = false;
    private final ConcurrentLinkedQueue<DirtyState> dependents = new ConcurrentLinkedQueue<>();
    private ScheduledFuture<?> mySchedule;
    private Async myThreads = new NonPropagatingThreads();

    /**
     *
     * @param time task period in millis
     */
    public TimerBox(long time) {
        // The default initial delay is 5,000 ms, the same as in the two-argument constructor.
        this(time, ChronoUnit.MILLIS, 5_000);
    }

    /**
     *
     * @param time task period
     * @param unit units of time
     */
    public TimerBox(long time, TemporalUnit unit) {
        this(time, unit, 5_000);
    }

    /**
     *
     * @param time task period
     * @param unit units of time
     * @param initialDelay task delay in millis
     */
    public TimerBox(long time, TemporalUnit unit, long initialDelay) {
        this.period = Duration.of(time, unit);
        this.initialDelay = initialDelay;
        // The loop starts last, after period and initialDelay are assigned, because start reads
        // both of them.
        myThreads.run(this::start);
    }

    private void start() {
        myThreads.virtDelay(initialDelay);
        // closed is volatile, so a close made on another thread is seen here, and the loop ends
        // after its current delay.
        while (!closed) {
            try {
                setTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            myThreads.virtDelay(period.toMillis());
        }
    }

    private void setTime() {
        long newValue = System.currentTimeMillis();
        long old = this.time.getAndSet(newValue);
        // Two ticks in the same millisecond leave observers untouched.
        if (old != newValue) {
            notifyDependents();
        }
    }

    @Override
    public Long get() {
        addDependent();
        return this.time.get();
    }

    @Override
    public void dirty() {
        //no-op
    }

    @Override
    public void close() {
        if (mySchedule != null) {
            mySchedule.cancel(false);
        }
        closed = true;
        dependents.clear();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Tells all dependents that the underlying stored value was changed
     */
    protected void notifyDependents() {
        // A set, so an observer that read get several times since the last tick is dirtied only
        // once.
        Set<DirtyState> deps = new HashSet<>();
        // poll empties the queue, so every registration fires once; an observer that reads again
        // inside dirty is queued for the next tick.
        for (DirtyState nxt = dependents.poll(); nxt != null; nxt = dependents.poll()) {
            deps.add(nxt);
        }
        for (DirtyState dep : deps) {
            dep.dirty();
        }
    }

    private void addDependent() {
        DirtyState dep = Boxes.getCurrentObserver();
        // A read made with no current observer registers nothing.
        if (!Boxes.isNullObs(dep)) {
            dependents.add(dep);
        }
    }

}
