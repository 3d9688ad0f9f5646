/*
 * Keeps one store per registered entity class and adds objects to them, following each added
 * object's getters or record components to add the related objects reachable through them. Classes
 * are matched to stores by exact class first, then by interfaces and superclasses, and a match
 * found that way is cached under the subclass. Accessor lists are built once per class with
 * reflection and method handles, then cached; an accessor whose values turn out to fit no store is
 * dropped, so later adds skip it. Selection, removal and mutation find the target store through a
 * cache keyed by selector key, then hand the work to that store.
 */
package org.quarevik.autograph;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import org.quarevik.core.concurrent.Async;
import org.quarevik.core.concurrent.ThreadsAsynced;
import org.quarevik.relatable.keys.SelectionKey;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.selectors.SingleSelector;
import org.quarevik.relatable.tuple.Tuple;

public class RelatableAutoGraph implements AutoGraph {

    /**
     * Maps each entity class, and each subclass or implementor resolved by findTableFor, to its
     * store; several keys can share one store.
     */
    private final Map<Class<?>, Autographable<?>> tables;
    /**
     * Caches the store chosen for each selector key, so determineTableForSelector runs once per
     * key that resolves.
     */
    private final Map<SelectionKey, Autographable<?>> selectorsToTables;
    /**
     * Used only to pause between retries when the selector cache throws
     * ConcurrentModificationException.
     */
    private final Async myThreads = new ThreadsAsynced();
    /**
     * Accessor lists per concrete class, built lazily by classMetaOf on the first add of an object
     * of that class.
     */
    private final ConcurrentHashMap<Class<?>, ClassMeta> metaCache = new ConcurrentHashMap<>();

    /**
     * Every given class gets an AutographTable; if a class is given twice, the table created last
     * is kept.
     */
    public RelatableAutoGraph(Class<?>... entityTypes) {
        tables = new HashMap<>();
        selectorsToTables = new ConcurrentHashMap<>();
        for (var entityType : entityTypes)
            tables.put(entityType,
                    new AutographTable<>(this, entityType));
    }

    /**
     * Create a new RelatableAutoGraph set up for the given tables and lists.
     *
     * @param entityTypes A list of <pre>Tuple&lt;Class&lt;?&gt;,  TableType&gt;</pre>
     */
    public RelatableAutoGraph(Tuple<Class<?>, TableType>... entityTypes) {
        tables = new HashMap<>();
        selectorsToTables = new HashMap<>();
        for (var entityType : entityTypes)
            tables.put(entityType.one(), switch (entityType.two()) { 
                    case TABLE -> new AutographTable<>(this, entityType.one()); 
                    case LIST -> new AutographList<>(this, entityType.one());
                });

    }
    
    @Override
    public void addAll(Collection<?> objects) {
        // Each object goes through addInternal, so its related objects are added as well; the
        // per-object results are discarded.
        for (var o : objects)
            addInternal(o);
    }

    @Override
    public boolean add(Object o) {
        // PRESENT and NOT_RELATABLE both give false.
        return addInternal(o) == InternalAddResult.ADDED;
    }

    @Override
    public boolean remove(Object o) {
        return removeInternal(o) == InternalAddResult.REMOVED;
    }

    /**
     * Uses the same screening as addInternal but removes only the object itself; related objects
     * reached through its getters stay in their stores.
     */
    private InternalAddResult removeInternal(Object o) {

        if (o == null)
            return InternalAddResult.NOT_RELATABLE;
        Class<?> cl = o.getClass();
        // Strings, numbers, enums and primitives are never stored, so they report NOT_RELATABLE
        // without a store lookup.
        if (cl.isPrimitive()
                || o instanceof String
                || o instanceof Number
                || o instanceof Enum<?>)
            return InternalAddResult.NOT_RELATABLE;

        var table = findTableFor(cl);
        if (table != null) {
            if (!table.removeObj(o)) {
                return InternalAddResult.NOT_PRESENT;
            } else
                return InternalAddResult.REMOVED;
        }
        return InternalAddResult.NOT_RELATABLE;

    }

    /**
     * Adds the object to its store, then recurses into the values of its cached accessors. When
     * addObject reports false the method returns PRESENT before walking any accessors, so an
     * object the store already holds is not walked again, which is what ends the recursion on
     * cycles such as A to B to A.
     */
    private InternalAddResult addInternal(Object o) {

        if (o == null)
            return InternalAddResult.NOT_RELATABLE;
        Class<?> cl = o.getClass();
        if (cl.isPrimitive()
                || o instanceof String
                || o instanceof Number
                || o instanceof Enum<?>)
            return InternalAddResult.NOT_RELATABLE;

        var table = findTableFor(cl);
        if (table != null) {
            if (!table.addObject(o)) {
                return InternalAddResult.PRESENT;
            }

            
            // computeIfAbsent builds the accessor list once per concrete class; every later add of
            // that class reuses it.
            ClassMeta meta = metaCache.computeIfAbsent(cl, this::classMetaOf);
            // Iterates a copy because removeAccessor below edits meta.accessors during this loop.
            for (Accessor acc : new ArrayList<>(meta.accessors)) {
                Object val = acc.get(o);
                if (val == null)
                    continue;

                // For a collection, the first non-null element that belongs to no store drops the
                // accessor for good: a List of strings, for example, is dropped after its first
                // string, and later objects of this class skip it. Elements before that one have
                // already been added.
                if (acc.isCollection) {
                    Iterable<?> col = (Iterable<?>) val;
                    for (Object item : col) {
                        if (item != null && addInternal(item) == InternalAddResult.NOT_RELATABLE) {
                            meta.removeAccessor(acc);
                            break;
                        }
                    }
                } else if (acc.isMap) {
                    Map<?, ?> map = (Map<?, ?>) val;
                    // Keys and values are tried separately, each side switching off on its first
                    // unrelatable entry; the accessor is dropped only once both sides are off.
                    if (acc.mapKey) {
                        for (Object k : map.keySet()) {
                            if (k != null && addInternal(k) == InternalAddResult.NOT_RELATABLE) {
                                acc.mapKey = false;
                                if (!acc.mapValue)
                                    meta.removeAccessor(acc);
                                break;
                            }
                        }
                    }
                    if (acc.mapValue) {
                        for (Object v : map.values()) {
                            if (v != null && addInternal(v) == InternalAddResult.NOT_RELATABLE) {
                                acc.mapValue = false;
                                if (!acc.mapKey)
                                    meta.removeAccessor(acc);
                                break;
                            }
                        }
                    }
                } else {
                    // A single related object; a NOT_RELATABLE result here leaves the accessor in
                    // place.
                    addInternal(val);
                }
            }

            return InternalAddResult.ADDED;
        }

        return InternalAddResult.NOT_RELATABLE;
    }

    /**
     * Tries an exact match, then searches the interfaces depth-first, then moves up the superclass
     * chain; a hit is stored under the subclass so the next lookup is one get. Interfaces are
     * searched before the superclass, so a class whose interface and superclass are both
     * registered lands in the interface's store.
     */
    private Autographable<?> findTableFor(Class<?> type) {
        var t = tables.get(type);
        if (t != null)
            return t;

        for (var intf : type.getInterfaces()) {
            t = findTableFor(intf);
            if (t != null) {
                tables.put(type, t);
                return t;
            }
        }
        Class<?> sup = type.getSuperclass();
        if (sup != null) {
            t = findTableFor(sup);
            if (t != null) {
                tables.put(type, t);
                return t;
            }
        }
        return null;
    }

    /**
     * Collections and maps always qualify, as their elements are checked only when added; any
     * other type must be a key in tables or a subtype of one.
     */
    private boolean matchesAutoContainedClass(Class<?> returnType) {
        if (Collection.class.isAssignableFrom(returnType))
            return true;
        else if (Map.class.isAssignableFrom(returnType)) {
            return true;
        } else {
            for (var tableClass : tables.keySet())
                if (tableClass.isAssignableFrom(returnType))
                    return true;
            return false;
        }
    }

    /**
     * Records use their component accessors; other classes use public no-argument get or is
     * methods from getMethods, which includes inherited public methods. Only types that pass
     * matchesAutoContainedClass are kept.
     */
    private ClassMeta classMetaOf(Class<?> cl) {
        List<Accessor> list = new ArrayList<>();
        if (cl.isRecord()) {
            for (var rc : cl.getRecordComponents()) {
                try {
                    var type = rc.getType();
                    if (matchesAutoContainedClass(type)) {
                        var acc = Accessor.forMember(rc);
                        if (acc != null)
                            list.add(acc);
                    }
                } catch (IllegalAccessException ice) {
                    // An inaccessible member is reported and skipped; the rest of the list is
                    // still built.
                    System.out.println("Access to " + rc + " not allowed");
                }
            }
        } else {
            for (var m : cl.getMethods()) {
                if (isCandidateGetter(m)) {
                    String name = m.getName();
                    if (name.startsWith("get") || name.startsWith("is")) {
                        try {
                            var acc = Accessor.forMember(m);
                            if (acc != null)
                                list.add(acc);
                        } catch (IllegalAccessException ice) {
                            System.out.println("Access to " + m + " not allowed");
                        }
                    }
                }
            }
        }
        return new ClassMeta(list);
    }

    /**
     * Excludes methods declared by Object such as getClass, so they never become accessors.
     */
    private boolean isCandidateGetter(Method m) {
        if (m.getDeclaringClass() == Object.class)
            return false;
        if (m.getParameterCount() != 0)
            return false;
        Class<?> returnType = m.getReturnType();
        if (returnType == void.class) return false;
        return matchesAutoContainedClass(returnType);
    }

    /**
     * Holds the accessors walked on each add of one class; the list shrinks as accessors are found
     * to return values that fit no store.
     */
    private class ClassMeta {
        final List<Accessor> accessors;

        private ClassMeta(List<Accessor> accessors) {
            this.accessors = accessors;
        }

        private void removeAccessor(Accessor acc) {
            accessors.remove(acc);
        }

    }

    /**
     * mapKey and mapValue start true only for map accessors and are switched off one at a time as
     * addInternal finds a side holding unrelatable values.
     */
    private static class Accessor {
        final MethodHandle handle;
        final boolean isCollection;
        final boolean isMap;

        boolean mapKey = false;
        boolean mapValue = false;

        private Accessor(MethodHandle handle, boolean isCollection, boolean isMap) {
            this.handle = handle;
            this.isCollection = isCollection;
            this.isMap = isMap;
            this.mapKey = isMap;
            this.mapValue = isMap;
        }

        /**
         * Any failure from the handle, checked or not, is wrapped in RuntimeException and aborts
         * the current add.
         */
        Object get(Object target) {
            try {
                return handle.invoke(target);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        static Accessor forMember(RecordComponent rc) throws IllegalAccessException {
            return forType(rc.getAccessor(), rc.getType());
        }
        static Accessor forMember(Method m) throws IllegalAccessException {
            return forType(m, m.getReturnType());
        }

        /**
         * Returns null for primitives, String, numbers and enums. The lookup created in this class
         * is tried first; on IllegalAccessException the public lookup is tried, and a second
         * failure propagates to the catch in classMetaOf.
         */
        private static Accessor forType(Method method, Class<?> type) throws IllegalAccessException {
            if (type.isPrimitive() || type == String.class
                    || Number.class.isAssignableFrom(type)
                    || type.isEnum())
                return null;
            boolean isCol = Collection.class.isAssignableFrom(type);
            boolean isMap = Map.class.isAssignableFrom(type);
            try {
                MethodHandle mh = MethodHandles.lookup().unreflect(method);
                return new Accessor(mh, isCol, isMap);
            } catch (java.lang.IllegalAccessException ice) {
                MethodHandle mh = MethodHandles.publicLookup().unreflect(method);
                return new Accessor(mh, isCol, isMap);
            }
        }
    }

    /**
     * Reads tables directly, so only registered classes and classes already resolved by an earlier
     * add or remove are found.
     */
    @Override
    public <T> Stream<T> streamFor(Class<T> objectType) {
        return (Stream<T>) tables.get(objectType).stream();
    }

    /**
     * Takes the store from the first selector whose key resolves to one and hands all selectors to
     * it; false when no selector resolves.
     */
    @Override
    public <T> boolean removeSelected(Selector<T>... select) {
        Autographable<T> table = null;
        for (var s : select) {
            var done = false;
            while (!done) {
                try {
                    // computeIfAbsent stores nothing when the function returns null, so a key that
                    // found no store is searched again on a later call.
                    table = (Autographable<T>) selectorsToTables.computeIfAbsent(s.filterKey(),
                            (k) -> determineTableForSelector(s));
                    done = true;
                } catch (ConcurrentModificationException ex) {
                    // Retries have no limit; each waits one virtDelay step before trying again.
                    myThreads.virtDelay(1L);
                }
            }
            if (table != null)
                break;
        }
        if (table != null) {
            return table.removeSelected(select);
        }
        return false;
    }

    @Override
    public <T> void selectAndMutate(Function<T, T> mutate, SingleSelector<T>... selectors) {
        Autographable<T> table = null;
        for (var s : selectors) {
            var done = false;
            while (!done) {
                try {
                    table = (Autographable<T>) selectorsToTables.computeIfAbsent(s.filterKey(),
                            (k) -> determineTableForSelector(s));
                    done = true;
                } catch (ConcurrentModificationException ex) {
                    myThreads.virtDelay(1L);
                }
            }
            if (table != null)
                break;
        }
        if (table != null) {
            table.selectAndMutate(mutate, selectors);
        } 
    }

    @Override
    public <T> Collection<T> select(SingleSelector<T>... select) {
        Autographable<T> table = null;
        for (var s : select) {
            var done = false;
            while (!done) {
                try {
                    table = (Autographable<T>) selectorsToTables.computeIfAbsent(s.filterKey(),
                            (k) -> determineTableForSelector(s));
                    done = true;
                } catch (ConcurrentModificationException ex) {
                    myThreads.virtDelay(1L);
                }
            }
            if (table != null)
                break;
        }
        if (table != null) {
            return table.select(select);
        } else
            return Collections.emptyList();
    }

    /**
     * Probes each store with its first element only and returns the first store whose element the
     * selector accepts without ClassCastException, whatever matches returns. Empty stores are
     * skipped, so a selector whose type has no stored objects yet resolves to null; the order
     * stores are tried in follows the map's iteration.
     */
    private <T> Autographable<T> determineTableForSelector(Selector<T> selector) {
        for (var entry : tables.entrySet()) {

            var table = entry.getValue();
            var iterator = table.iterator();

            if (iterator.hasNext()) {
                var obj = iterator.next();
                try {
                    T candidate = (T) obj;
                    // Matching only probes the element type; a wrong type throws ClassCastException
                    if (!selector.matches(candidate)) {
                        return (Autographable<T>) table;
                    }
                    return (Autographable<T>) table;
                } catch (ClassCastException e) {
                    continue;
                }
            }
        }
        return null;
    }
}
