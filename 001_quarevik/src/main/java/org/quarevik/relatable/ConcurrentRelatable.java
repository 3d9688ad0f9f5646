package org.quarevik.relatable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Stream;

import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.selectors.SingleSelector;

/**
 * Thread-safe Relatable wrapper using a ReentrantReadWriteLock.
 * 
 * <p>Concurrent {@code select()} calls on different selectors can proceed in parallel
 * once indexes are built. Mutations require exclusive write access.</p>
 * 
 * <p>Usage guidance:</p>
 * <ul>
 * <li>Prefer bulk adds with {@code addAll()} followed by warming with {@code warmIndexes()}</li>
 * <li>For read-heavy workloads, consider using {@code asReadOnly()} views</li>
 * <li>For write-heavy concurrency, consider immutable snapshots instead</li>
 * </ul>
 * 
 * @param <T> The element type
 */
public class ConcurrentRelatable<T> implements Relatable<T> {
    
    private final Relatable<T> delegate;
    /**
     * One lock guards delegate. builtIndexes is a concurrent set because allIndexesBuilt reads it
     * before any lock is taken.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
    
    /** Tracks which indexes have been built to enable concurrent reads */
    private final Set<SelectionKey> builtIndexes = ConcurrentHashMap.newKeySet();
    
    public ConcurrentRelatable(Relatable<T> delegate) {
        this.delegate = delegate;
    }
    
    // ==================== READ OPERATIONS (READ LOCK) ====================
    
    @SafeVarargs
    @Override
    public final Collection<T> select(SingleSelector<T>... selectors) {
        // Check if all required indexes are built
        if (allIndexesBuilt(selectors)) {
            // Fast path: concurrent reads allowed
            readLock.lock();
            try {
                // The result is copied so later writes cannot change it after the lock is
                // released. List.copyOf throws NullPointerException on a null element. The keys are
                // checked again under the lock, as verifyFromSerializedForm may have cleared them.
                if (allIndexesBuilt(selectors)) return List.copyOf(delegate.select(selectors));
            } finally {
                readLock.unlock();
            }
            return select(selectors);
        } else {
            // Slow path: need write lock to build missing indexes
            writeLock.lock();
            try {
                // Keys are marked only after delegate.select returns. A select that throws leaves
                // them unmarked, so the next call takes this path again.
                var result = delegate.select(selectors);
                // Mark indexes as built
                for (var s : selectors) {
                    builtIndexes.add(s.filterKey());
                }
                return List.copyOf(result);
            } finally {
                writeLock.unlock();
            }
        }
    }
    
    @Override
    public Stream<T> stream() {
        // Snapshot under read lock to avoid ConcurrentModificationException
        readLock.lock();
        try {
            // The stream runs over a copy taken under the lock, so writes made after it is
            // returned do not reach it.
            return new ArrayList<>(snapshot()).stream();
        } finally {
            readLock.unlock();
        }
    }
    
    @Override
    public int size() {
        readLock.lock();
        try {
            return delegate.size();
        } finally {
            readLock.unlock();
        }
    }
    
    @Override
    public Iterator<T> iterator() {
        // Return a snapshot iterator to avoid ConcurrentModificationException
        readLock.lock();
        try {
            // The iterator walks a private copy. It misses later changes, and removals through it
            // do not reach delegate.
            return snapshot().iterator();
        } finally {
            readLock.unlock();
        }
    }
    
    // ==================== WRITE OPERATIONS (WRITE LOCK) ====================
    
    @Override
    public boolean add(T obj) {
        writeLock.lock();
        try {
            return delegate.add(obj);
        } finally {
            writeLock.unlock();
        }
    }
    
    @Override
    public boolean remove(T obj) {
        writeLock.lock();
        try {
            return delegate.remove(obj);
        } finally {
            writeLock.unlock();
        }
    }
    
    @Override
    public void addAll(Collection<? extends T> objects) {
        writeLock.lock();
        try {
            delegate.addAll(objects);
        } finally {
            writeLock.unlock();
        }
    }
    
    @Override
    public void replace(T original, T replacement) {
        writeLock.lock();
        try {
            delegate.replace(original, replacement);
        } finally {
            writeLock.unlock();
        }
    }
    
    @SafeVarargs
    @Override
    public final void selectAndMutate(Function<T, T> mutator, SingleSelector<T>... selectors) {
        writeLock.lock();
        try {
            delegate.selectAndMutate(mutator, selectors);
            // Mark the indexes used by the selectors as built
            for (var s : selectors) {
                builtIndexes.add(s.filterKey());
            }
        } finally {
            writeLock.unlock();
        }
    }
    
    // ==================== ADDITIONAL METHODS ====================
    
    @Override
    public ReadOnlyRelatable<T> asReadOnly() {
        // Each call returns a new view; its reads take this instance's locks.
        return new ConcurrentReadOnlyView();
    }
    
    @Override
    public Relatable<T> copy() {
        readLock.lock();
        try {
            // The copy has its own locks and no built keys, as the delegate's copy builds its
            // indexes on demand.
            return new ConcurrentRelatable<>(delegate.copy());
        } finally {
            readLock.unlock();
        }
    }
    
    @Override
    public void verifyFromSerializedForm() {
        writeLock.lock();
        try {
            delegate.verifyFromSerializedForm();
            // Treat all indexes as unbuilt again
            builtIndexes.clear();
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Warms indexes for the given selectors by building them.
     * Call this before concurrent access for best performance.
     * 
     * @param selectors Selectors to warm up
     */
    @SafeVarargs
    public final void warmIndexes(SingleSelector<T>... selectors) {
        // The select result is discarded; the call runs only to build indexes in the delegate.
        writeLock.lock();
        try {
            delegate.select(selectors);
            for (var s : selectors) {
                builtIndexes.add(s.filterKey());
            }
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Checks if all indexes for the given selectors are already built.
     */
    private boolean allIndexesBuilt(SingleSelector<T>[] selectors) {
        // An empty selector array counts as all built, so select with no selectors takes the read
        // path.
        for (var s : selectors) {
            if (!builtIndexes.contains(s.filterKey())) {
                return false;
            }
        }
        return true;
    }
    
    // ==================== HELPER CLASSES ====================
    
    /**
     * Creates a snapshot of the current collection state.
     */
    private List<T> snapshot() {
        // Takes no lock itself, so callers must hold one.
        var copy = new ArrayList<T>(delegate.size());
        delegate.forEach(copy::add);
        return copy;
    }
    
    /**
     * Thread-safe read-only view that delegates to this ConcurrentRelatable.
     */
    private class ConcurrentReadOnlyView implements ReadOnlyRelatable<T> {
        
        @SafeVarargs
        @Override
        public final Collection<T> select(SingleSelector<T>... selectors) {
            return ConcurrentRelatable.this.select(selectors);
        }
        
        @Override
        public Stream<T> stream() {
            return ConcurrentRelatable.this.stream();
        }
        
        @Override
        public int size() {
            return ConcurrentRelatable.this.size();
        }
        
        @Override
        public Iterator<T> iterator() {
            return ConcurrentRelatable.this.iterator();
        }
    }
}
