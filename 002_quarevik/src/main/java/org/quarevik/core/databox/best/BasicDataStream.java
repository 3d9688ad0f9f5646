/*
 * Keeps appended items with increasing indexes and gives each StreamObserver only the items added
 * after the last index it saw. add numbers each item and notifies the observers that read since
 * the previous add. On its first call, add also starts a background loop through myThreads that
 * waits, trims old entries and repeats until the stream is closed. get must run inside a
 * StreamObserver's observe scope, and the lock guards the list and counter between add, get and
 * the trim loop.
 */
package org.quarevik.core.databox.best;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.quarevik.core.concurrent.Async;
import org.quarevik.core.concurrent.NonPropagatingThreads;
import org.quarevik.core.databox.Boxes;
import org.quarevik.core.databox.DataStream;
import org.quarevik.core.databox.StreamObserver;

public class BasicDataStream<T> implements DataStream<T> {
    /**
     * Indexes start at 1, so the values 0 and -1 that observers may hold never match a queued
     * item.
     */
    private int indexCounter = 1;

    private final List<QueuedItem<T>> queue = new ArrayList<>();
    private boolean closed = false;

    private final ConcurrentLinkedQueue<StreamObserver> dependents = new ConcurrentLinkedQueue<>();

    private final Lock lock = new ReentrantLock();

    private Async myThreads = new NonPropagatingThreads();

    private volatile boolean started = false;

    @Override
    public Iterable<T> get() {
        // After close this returns empty before it looks for an observer, so no binding is needed.
        if (closed) {
            return Collections.emptyList();
        }

        // The observer is registered on every read, because notifying drains all registrations.
        final StreamObserver dependent = addDependent();

        int index = dependent.getLastObservedIndex();

        lock.lock();
        try {
            // A last index of -1 is treated as a first read: it records the newest index and
            // returns nothing. Example: after three adds the counter is 4, so 3 is recorded and
            // the next read starts after item 3.
            if (index == -1) {
                dependent.setLastObservedIndex(indexCounter - 1);
                return Collections.emptyList();
            }

            return calculateSublistForDependent(dependent);

        } finally {
            lock.unlock();
        }
    }

    public void close() {
        closed = true;

        dependents.clear();
        queue.clear();
    }

    private Iterable<T> calculateSublistForDependent(final StreamObserver dependent) {
        final int idxOfLast = dependent.getLastObservedIndex(), indexOfNext = indexOfNext(idxOfLast);
        // The last seen index is absent from the list (it is 0, or its entry was trimmed), so
        // everything held is returned.
        if (indexOfNext == -1) {
            if(queue.isEmpty()) {
                dependent.setLastObservedIndex(0);
                return Collections.emptyList();
            } else {
                dependent.setLastObservedIndex(queue.getLast().index);
                return queue.stream().map(QueuedItem::item).collect(Collectors.toList());
            }
        } else if (indexOfNext == queue.size()) {
            return Collections.emptyList();
        } else {
            final Iterable<T> ret = queue.subList(indexOfNext, queue.size()).stream().map(QueuedItem::item).collect(Collectors.toList());
            dependent.setLastObservedIndex(queue.getLast().index);
            return ret;
        }
    }

    private StreamObserver addDependent() {
        final StreamObserver dep = Boxes.getCurrentStreamObserver();
        if(dep != null) {
            dependents.add(dep);
            return dep;
        } else {
            throw new UnsupportedOperationException("It makes no sense to retrieve the latest from a stream without a StreamObserver");
        }
    }

    private void start() {
        myThreads.run(() -> {
            final int size = queue.size();

            myThreads.virtDelay(500L);

            lock.lock();
            try {
                // trim the oldest entries once the queue grows large
                if(size > 500) {
                    // Example: a size of 600 read before the delay removes the 350 oldest entries.
                    for (int i = 0; i < size - 250; i++) {
                        queue.remove(0);
                    }
                }
            } finally {
                lock.unlock();
                // Each pass schedules the next one, so the loop ends only after close sets closed.
                if(!closed) {
                    start();
                }
            }
        });
    }

    protected void notifyDependents() {
        // swap dependents list into list of things marked dirty, and make new empty list
        final Set<StreamObserver> deps = new HashSet<>();

        // Collecting into a set notifies an observer once, even if it read several times since the
        // last add.
        for (StreamObserver nxt = dependents.poll(); nxt != null; nxt = dependents.poll()) {
            deps.add(nxt);
        }

        for (final StreamObserver dep : deps) {
            dep.notifyOfEvent();
        }
    }

    public void add(final T item) {
        if(!closed) {
            if(!started) {
                started = true;
                start();
            }

            lock.lock();
            try {
                queue.add(new QueuedItem<>(item, indexCounter++));
                // After the counter overflows past Integer.MAX_VALUE it restarts at 1, which keeps
                // indexes positive.
                if (indexCounter < 0) {
                    indexCounter = 1;
                }
            } finally {
                lock.unlock();
                notifyDependents();
            }
        }
    }

    private int indexOfNext(final int lastObservedIndex) {
        int nextIdx = -1;
        // Scans the whole list and keeps the last match, returning the position after it, or -1
        // when no item has that index.
        for(int i = 0; i < queue.size(); i++) {
            if (lastObservedIndex == queue.get(i).index) {
                nextIdx = i + 1;
            }
        }

        return nextIdx;
    }

    private record QueuedItem<T>(T item, int index) {}
}
