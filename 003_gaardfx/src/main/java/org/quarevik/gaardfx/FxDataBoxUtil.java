/*
 * Bridges DataBox values and JavaFX properties in both directions. fxObservableValue wraps a box
 * in a JavaFX binding. An ImmediateFxReactor re-reads the box on the JavaFX thread and invalidates
 * the binding. createFromBooleanProperty copies a BooleanProperty into a new BooleanDataBox
 * through a change listener.
 */
package org.quarevik.gaardfx;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.quarevik.core.aspects.AroundAdvice;
import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.DirtyState;
import org.quarevik.core.databox.best.BooleanDataBox;
import org.quarevik.largus.Logger;

public class FxDataBoxUtil {

    private static final Logger logger = new Logger(FxDataBoxUtil.class);

    public static <T> ObservableValue<T> fxObservableValue(String name, DataBox<T> dataBox) {
        return new DataBoxObservableValue<>(name, dataBox);
    }

    public static <T> ObservableValue<T> fxObservableValue(DataBox<T> dataBox) {
        return new DataBoxObservableValue<>("NotNamed", dataBox);
    }

    /**
     * The box starts with the property's current value. Later changes flow from the property to
     * the box only.
     */
    public static BooleanDataBox createFromBooleanProperty(BooleanProperty selectedProperty) {
        BooleanDataBox box = new BooleanDataBox(selectedProperty.get());
        // A one-element array lets the lambda refer to itself so it can unregister.
        final ChangeListener<Boolean>[] listener = new ChangeListener[]{null};
        listener[0] = (observable, oldValue, newValue) -> {
            if (!box.isClosed()) {
                box.set(newValue);
            } else {
                // Removal happens only on the first change after the box is closed. Until then the
                // listener stays attached.
                selectedProperty.removeListener(listener[0]);
            }
        };
        selectedProperty.addListener(listener[0]);
        return box;
    }

    /**
     * Caches the box value in a field, and computeValue returns that cached value. The reactor
     * updates it and calls invalidate, so JavaFX listeners re-read it.
     */
    private static class DataBoxObservableValue<T> extends ObjectBinding<T> {

        private final DataBox<T> dataBox;
        private final DirtyState reactor;
        private final String name;
        private T value;

        public DataBoxObservableValue(String name, DataBox<T> dataBox) {
            this.dataBox = dataBox;
            // Captured at construction, so a later failure on the JavaFX thread logs the stack of
            // whoever created the binding.
            final Exception ex = new Exception();
            this.name = name;
            // Read once right away on the constructing thread, so the binding has a value before
            // the reactor's first run.
            value = dataBox.get();
            reactor = ImmediateFxReactor.begin(() -> {
                try {
                    value = dataBox.get();
                    invalidate();
                } catch (Exception e) {
                    // After logging, the original exception is rethrown unchanged, without being
                    // wrapped.
                    logger.warn(String.format("Fx binding to box failed for %s", name), ex);
                    AroundAdvice.sneakyThrow(e);
                }
            });
        }

        @Override
        protected T computeValue() {
            return value;
        }

        /**
         * Closing the reactor first stops later dirty() calls from touching the binding once it is
         * disposed.
         */
        @Override
        public void dispose() {
            reactor.close();
            super.dispose();
        }
    }

}
