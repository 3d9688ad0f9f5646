/*
 * Keeps the observer context that boxes and streams consult when they are read. Two ScopedValues
 * hold it: one for the DirtyState that boxes register on access, and one for the StreamObserver
 * that streams read for. The with and run methods bind an observer only while the given operation
 * runs, so a nested binding shadows the outer one and the outer one returns afterwards.
 */
package org.quarevik.core.databox;

public class Boxes {

    private final static ScopedValue<DirtyState> CURRENT_OBSERVERS =
            ScopedValue.newInstance();

    private final static ScopedValue<StreamObserver> CURRENT_STREAM_OBSERVER = ScopedValue.newInstance();

    private static final class NullObserver implements DirtyState {

        @Override
        public void dirty() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isClosed() {
            return true;
        }
    }

    private static final NullObserver nullObs = new NullObserver();

    public static <T, X extends Exception> T withObserver(final DirtyState observer, final ScopedValue.CallableOp<T, X> operation) throws X {
        return ScopedValue
                .where(CURRENT_OBSERVERS, observer)
                .call(operation);
    }

    public static void runWithObserver(final DirtyState observer, final Runnable operation) {
        ScopedValue
                .where(CURRENT_OBSERVERS, observer)
                .run(operation);
    }

    public static DirtyState getCurrentObserver() {
        // When nothing is bound this returns the shared no-op observer, never null, so callers
        // test the result with isNullObs.
        return CURRENT_OBSERVERS.orElse(nullObs);
    }

    public static boolean isNullObs(final DirtyState ds) {
        return ds == nullObs;
    }

    public static <T, X extends Exception> T withStreamObserver(final StreamObserver observer, final ScopedValue.CallableOp<T, X> operation) throws X {
        return ScopedValue
                .where(CURRENT_STREAM_OBSERVER, observer)
                .call(operation);
    }

    public static void withStreamObserver(final StreamObserver observer, final Runnable operation) {
            ScopedValue
                .where(CURRENT_STREAM_OBSERVER, observer)
                .run(operation);
    }

    public static StreamObserver getCurrentStreamObserver() {
        // Unlike getCurrentObserver, this yields null when nothing is bound.
        if (CURRENT_STREAM_OBSERVER.isBound()) {
            return CURRENT_STREAM_OBSERVER.get();
        }
        return null;
    }

    public static <T, X extends Exception> T callUntracked(final ScopedValue.CallableOp<T, X> operation) throws X {
        // Binding the no-op observer hides any outer one, so reads inside the operation register
        // nothing; the stream observer binding is left unchanged.
        return withObserver(nullObs, operation);
    }
}
