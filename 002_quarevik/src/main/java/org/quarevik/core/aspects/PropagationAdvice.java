package org.quarevik.core.aspects;

import java.lang.ScopedValue.CallableOp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A utility class for managing advice propagation across thread boundaries.
 * 
 * <p>This class provides methods to:
 * <ul>
 *   <li>Track active propagable advices in the current execution context</li>
 *   <li>Create propagation snapshots for child threads/tasks</li>
 *   <li>Wrap Runnables and Callables with advice propagation</li>
 * </ul>
 * 
 * <p>Propagation works by:
 * <ol>
 *   <li>Collecting all {@link PropagableAdvice} instances active at task creation time</li>
 *   <li>Calling {@link PropagableAdvice#forPropagation(String)} on each to get child snapshots</li>
 *   <li>Applying all snapshots when the child task executes</li>
 * </ol>
 */
public final class PropagationAdvice {

    private PropagationAdvice() {
    }
    
    /**
     * Each Runnable is wrapped when newThread is called. The snapshot therefore reflects the
     * advices active on the thread asking for the new thread, not on the virtual thread that later
     * runs it.
     */
    private static final ThreadFactory adviceThreadFactory = new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            return Thread.ofVirtual().unstarted(wrapForPropagation(r));
        }
        
    };
    
    public static ThreadFactory getThreadFactory() {
        return adviceThreadFactory;
    }
    
    /**
     * A new factory object is returned on every call, and all of them behave the same.
     */
    public static ForkJoinPool.ForkJoinWorkerThreadFactory getForkJoinThreadFactory() {
        return new ForkJoinPool.ForkJoinWorkerThreadFactory() {
            @Override
            public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
                return new PropagatingForkJoinThread(pool);
            }
        };
    }
    
    static class PropagatingForkJoinThread extends ForkJoinWorkerThread {
        
        /**
         * Initialised while the worker is constructed, so it captures the advices active on the
         * thread that calls the factory. That one snapshot then wraps every task this worker runs
         * for its whole life.
         */
        private AroundAdvice thisAround = PropagationAdvice.forPropagation();

        PropagatingForkJoinThread(final ForkJoinPool pool) {
            super(pool);
        }

        @Override
        public void run() {
            thisAround.run(() -> super.run());
        }
    }
    
    /**
     * Binds a fresh empty tracking set for the duration of task. Advices registered inside are
     * tracked on top of this set, and anything tracked by an enclosing scope is hidden.
     */
    static <T,E extends Exception> T newTracking(CallableOp<T,E> task) throws E {
        return ScopedValue.where(ACTIVE_PROPAGABLES, new LinkedHashSet<>()).call(task);
    }
    
    /**
     * Registers advice while task runs by binding a copy of the current tracking set with advice
     * added, so a set that structured subtasks share across threads is never changed. If it is
     * already there, task runs on the current set. When nothing is bound, a new set holding only
     * this advice is bound for task.
     */
    static <T,E extends Exception> T callTracked(final PropagableAdvice advice, CallableOp<T,E> task) throws E {
        Set<PropagableAdvice> current = ACTIVE_PROPAGABLES.isBound() ? ACTIVE_PROPAGABLES.get() : null;
        if(current != null) {
            if(current.contains(advice)) {
                return task.call();
            } else {
                Set<PropagableAdvice> newSet = new LinkedHashSet<>(current);
                newSet.add(advice);
                return ScopedValue.where(ACTIVE_PROPAGABLES, newSet).call(task);
            }
        } else {
            Set<PropagableAdvice> newSet = new LinkedHashSet<>();
            newSet.add(advice);
            return ScopedValue.where(ACTIVE_PROPAGABLES, newSet).call(task);
        }
    }

    /**
     * Runs the function directly and passes any Throwable on unchecked.
     */
    private static final AroundAdvice NO_OP = new AroundAdvice() {
        @Override
        public <T,E extends Exception> T call(CallableOp<T,E> func) {
            try {
                return func.call();
            } catch(Throwable e) {
                AroundAdvice.sneakyThrow(e);
                return null;
            }
        }
    };

    private static final ScopedValue<Set<PropagableAdvice>> ACTIVE_PROPAGABLES = ScopedValue.newInstance();

    /**
     * Shared by every auto-named wrap in the process, giving names task-1, task-2 and so on. A
     * number is used up even when the result is NO_OP.
     */
    private static final AtomicInteger TASK_COUNTER = new AtomicInteger(0);

    /**
     * Creates an AroundAdvice that represents the propagation of all active PropagableAdvice instances.
     * 
     * <p>This method collects all currently active PropagableAdvice instances from the execution context
     * and creates an AroundAdvice that will apply their propagation logic when executed.
     * 
     * <p>If no PropagableAdvice instances are active, returns a no-op AroundAdvice.
     * 
     * @param childName a descriptive name for the child task (used for debugging)
     * @return an AroundAdvice representing the propagation state
     */
    public static AroundAdvice forPropagation(final String childName) {
        // null means no tracking scope is bound, and empty means one is bound with nothing
        // registered. Both give NO_OP.
        Set<PropagableAdvice> active = getActivePropagables();
        if(active == null || active.isEmpty()) {
            return NO_OP;
        } else {
            List<AroundAdvice> childAdvices = new ArrayList<>();
            // ForkedAdvice always goes first, ahead of the per-advice snapshots, which follow in
            // set insertion order.
            childAdvices.add(new ForkedAdvice());
            for(PropagableAdvice advice: active) {
                // A failing advice is reported on stderr and skipped, so the remaining snapshots
                // still propagate.
                try {
                    Optional<AroundAdvice> child = advice.forPropagation(childName);
                    child.ifPresent(childAdvices::add);
                } catch(Exception e) {
                    System.err.println("Warning: Failed to get propagation advice from " + 
                           advice.getClass().getName() + ": " + e.getMessage());
                }
            }

            if(childAdvices.isEmpty()) {
                return NO_OP;
            } else if(childAdvices.size() == 1) {
                return childAdvices.get(0);
            } else {
                return new MultiAround(childAdvices.toArray(AroundAdvice[]::new));
            }
        }
    }
    
    /**
     * Creates an AroundAdvice that represents the propagation of all active PropagableAdvice instances,
     * using an auto-generated child name.
     * 
     * <p>If no PropagableAdvice instances are active, returns a no-op AroundAdvice.
     * 
     * @return an AroundAdvice representing the propagation state
     */
    public static AroundAdvice forPropagation() {
        return forPropagation("task-" + TASK_COUNTER.incrementAndGet());
    }

    /**
     * Wraps a Runnable with propagation advice.
     * 
     * <p>The wrapped Runnable will apply all active PropagableAdvice instances before
     * executing the task, and clean up afterward.
     * 
     * @param childName a descriptive name for the task (used for debugging)
     * @param task the Runnable to wrap
     * @return a wrapped Runnable with propagation
     */
    public static Runnable wrapForPropagation(final String childName, final Runnable task) {
        // The snapshot is taken now, on the calling thread, not when the returned Runnable runs.
        return forPropagation(childName).createFlow(task);
    }

    /**
     * Wraps a Runnable with propagation advice using an auto-generated name.
     * 
     * <p>The wrapped Runnable will apply all active PropagableAdvice instances before
     * executing the task, and clean up afterward.
     * 
     * @param task the Runnable to wrap
     * @return a wrapped Runnable with propagation
     */
    public static Runnable wrapForPropagation(final Runnable task) {
        return wrapForPropagation("task-" + TASK_COUNTER.incrementAndGet(), task);
    }

    /**
     * Wraps a Callable with propagation advice.
     * 
     * <p>The wrapped Callable will apply all active PropagableAdvice instances before
     * executing the task, and clean up afterward.
     * 
     * @param <T> the result type of the Callable
     * @param childName a descriptive name for the task (used for debugging)
     * @param task the Callable to wrap
     * @return a wrapped Callable with propagation
     */
    public static <T> Callable<T> wrapForPropagation(final String childName, final Callable<T> task) {
        return forPropagation(childName).createFlow(task);
    }

    /**
     * Wraps a Callable with propagation advice using an auto-generated name.
     * 
     * <p>The wrapped Callable will apply all active PropagableAdvice instances before
     * executing the task, and clean up afterward.
     * 
     * @param <T> the result type of the Callable
     * @param task the Callable to wrap
     * @return a wrapped Callable with propagation
     */
    public static <T> Callable<T> wrapForPropagation(final Callable<T> task) {
        return wrapForPropagation("task-" + TASK_COUNTER.incrementAndGet(), task);
    }

    /**
     * Checks if there are any active PropagableAdvice instances in the current context.
     * 
     * @return true if there are active PropagableAdvice instances, false otherwise
     */
    public static boolean hasActivePropagables() {
        // ScopedValue.get throws when unbound, hence the isBound check first.
        if(! ACTIVE_PROPAGABLES.isBound()) {
            return false;
        }
        Set<PropagableAdvice> active = ACTIVE_PROPAGABLES.get();
        return active != null && ! active.isEmpty();
    }

    /**
     * Retrieves all active PropagableAdvice instances from the current execution context.
     * 
     * <p>Returns an unmodifiable view of the tracked set.
     * 
     * @return an unmodifiable view of the active PropagableAdvice instances, or null if no tracking is bound
     */
    public static Set<PropagableAdvice> getActivePropagables() {
        // null here is distinct from an empty set and means no tracking scope. callTracked binds
        // copies, so the set behind the returned view does not change.
        if(! ACTIVE_PROPAGABLES.isBound()) {
            return null;
        }
        Set<PropagableAdvice>  active = ACTIVE_PROPAGABLES.get();
        return Collections.unmodifiableSet(active);
    }
}
