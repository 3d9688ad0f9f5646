package org.quarevik.core.databox;

/**
 * A DataStream is a resource that receives incremental updates of data over time. When you call {@code get()} on a
 * {@code DataStream}, it only returns data that hasn't been read by that StreamObserver before. This allows StreamObservers
 * to process information in segments.
 * @param <T> Object type being streamed.
 */
public interface DataStream<T> {
    /**
     * The only method of the interface. When it's called, this DataStream will check for any recent updates that
     * have been added.
     * @return All {@code Objects} that were streamed since this function was last called.
     */
    Iterable<T> get();
}
