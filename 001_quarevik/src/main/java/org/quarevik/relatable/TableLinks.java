/*
 * Holds an ordered list of getter methods, each paired with a class, that lead from an object to
 * its linked objects. Callers either read all linked objects at once or compare two versions of an
 * object getter by getter. Getters are called by reflection, and any failure is rethrown as an
 * unchecked exception.
 */
package org.quarevik.relatable;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;
import java.util.stream.Collectors;

import org.quarevik.relatable.keys.HasID;
import org.quarevik.relatable.tuple.Tuple;

public class TableLinks {


    Collection<Tuple<Method, Class<? extends HasID>>> links;

    public TableLinks() {
        links = new LinkedList<>();
    }

    public Collection<HasID> extractLinkedObjects(HasID obj) {
        return links.stream().map(l -> {
            try {
                return (HasID) l.one().invoke(obj);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }).collect(Collectors.toList());
    }

    public Collection<DownstreamUpdate> extractChangedLinkedObjects(HasID item, HasID newItem) {
        return links.stream().map(l -> {

            try {
                var a = (HasID) l.one().invoke(item);
                var b = (HasID) l.one().invoke(newItem);
                return new DownstreamUpdate(a, b, l.one());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }).filter(update -> {
            // Objects.equals treats two nulls as equal, so a link that is null in both versions
            // yields no update, while null to non-null does yield one.
            return !Objects.equals(
                    update.old(),
                    update.updated()
            );
        }).collect(Collectors.toList());
    }

    public void addLink(Method m, Class<? extends HasID> returnType) {

        links.add(new Tuple<>(m, returnType));
    }
}
