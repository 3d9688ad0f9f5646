/*
 * Pairs a DataBox with a JavaFX ObservableValue that follows it. Reads and closing go to the box
 * itself.
 */
package org.quarevik.gaardfx;

import javafx.beans.value.ObservableValue;

import org.quarevik.core.databox.DataBox;

public class FxBackedDataBox<T> {

    private final DataBox<T> dataBox;
    private final ObservableValue<T> observableValue;

    public FxBackedDataBox(DataBox<T> dataBox) {
        this.dataBox = dataBox;
        // Uses the unnamed variant, so binding failures are logged under "NotNamed".
        this.observableValue = FxDataBoxUtil.fxObservableValue(dataBox);
    }

    public DataBox<T> getDataBox() {
        return dataBox;
    }

    public ObservableValue<T> getObservableValue() {
        return observableValue;
    }

    public T get() {
        return dataBox.get();
    }

    /**
     * Only the box is closed here. The observable is not disposed by this call.
     */
    public void close() {
        dataBox.close();
    }

}
