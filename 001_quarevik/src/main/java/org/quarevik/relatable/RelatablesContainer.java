package org.quarevik.relatable;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.quarevik.relatable.keys.HasID;
import org.quarevik.relatable.keys.ID;
import org.quarevik.relatable.keys.LongID;
import org.quarevik.relatable.selectors.SingleValueSelector;

/**
 * Holds one RelatableTable per registered entity type and hands out IDs from a single counter
 * shared by every table.
 */
public class RelatablesContainer {

    private final Map<Class<?>, RelatableTable<?>> tables;

    private final AtomicLong databaseIds = new AtomicLong(0);

    /**
     * The map is keyed by class, so a type listed twice keeps only the table created last.
     */
    public RelatablesContainer(Class<? extends UpdateableObject>... entityTypes) {
        this.tables = new HashMap<>();
        for (Class<? extends UpdateableObject> entityType : entityTypes) {
            tables.put(entityType, new RelatableTable<>(this, entityType));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends HasID> Relatable<T> getRelatable(Class<T> type) {
        // Returns null for a class not passed to the constructor.
        return (Relatable<T>) tables.get(type);
    }

    <T extends HasID> void addObj(T obj, TableLinks links) {
        // Each linked object goes into the table of its exact runtime class, so a subclass must be
        // registered itself to have a table. Null links are skipped.
        links.extractLinkedObjects(obj).stream().filter(o -> o != null).forEach(o -> tables.get(o.getClass()).addObj(o));
    }


    @SuppressWarnings("unchecked")
    public <T extends UpdateableObject<T>> void updateObj(T item, T newItem, TableLinks links) {
        var itemClass = (Class<T>) item.getClass();

        //Retrieve changes from the Table Links:
        var downstreamUpdates = links.extractChangedLinkedObjects(item, newItem);

        // For every link whose value changed, the old sub-object leaves its own table and each
        // parent row that referred to it is rebuilt.
        downstreamUpdates.forEach(downstreamUpdate -> {

            var old = downstreamUpdate.old();

            var updated = downstreamUpdate.updated();

            // A link set where it was null has no old sub-object nor parents to rebuild; the new
            // sub-object joins its table.
            if (old == null) {
                tables.get(updated.getClass()).addObj(updated);
                return;
            }

            var subTable = tables.get(old.getClass());

            //Deindex the 'old' object contained by the Object's field with regard to sub-tables.
            subTable.removeObj(old);


            // Parents are looked up in the table of the item's runtime class.
            var thisTable = (RelatableTable<T>) tables.get(itemClass);

            //Select the (sibling) "parents" of the 'old' object from this table
            Collection<T> siblingsToUpdate = thisTable.select(SingleValueSelector.subObjectIdSelector(o -> {
                try {
                    // Matches parents whose linked field currently holds an object with the same
                    // id as the old sub-object; a null link gives a null id.
                    return downstreamUpdate.method().invoke(o) instanceof HasID h ? h.id() : null;
                } catch (Exception e) {
                    //TODO: fix this mess
                    throw new RuntimeException(downstreamUpdate.explainInvokeError(o), e);
                }
            }, old));

            //update all parent relatables to replace their subfield references:
            new LinkedList<>(siblingsToUpdate).forEach(sib -> {
                //Update parent table's entry with new downstream object
                thisTable.removeObj(sib);
                // The row is removed before its replacement is added, so index entries keyed on
                // the old sub-object are gone before updateTo's result is indexed.
                thisTable.addObj(sib.updateTo(updated));
            });

        });

        //TODO: is this nec? or does it unintentionally update this object in a parent list with its shallow updated version? (is this constitute no change or the same thing?)
        updateParentObjects(item, newItem);

    }



    <T extends UpdateableObject<T>> void updateParentObjects(T item, T newItem) {


        //TODO: support Relatable relational parents along with 'Relation' object based parents.
        //  Will have to save extra data for deindexing
        //  But these should be supported

        tables.values().forEach(t -> t.updateSubObject(item, newItem));
    }




    public ID<Long> nextId() {
        // getAndIncrement makes the first id 0, then 1, 2 and so on, with no repeats even across
        // threads or tables.
        return new LongID(this.databaseIds.getAndIncrement());
    }
}
