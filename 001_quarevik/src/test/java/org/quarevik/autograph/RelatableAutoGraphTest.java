/*
 * Tests a RelatableAutoGraph that is built from class and TableType pairs. Adding one object also
 * stores every object reachable from it in its own class's table, and selections go through
 * indexes that must stay right when rows are mutated or removed. The first two tests loop over
 * every TableType, so each table kind must pass the same checks. The last test feeds in lists and
 * maps that hold nulls and checks that only the non-null owners become rows.
 */
package org.quarevik.autograph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.quarevik.relatable.selectors.SingleValueSelector;
import org.quarevik.relatable.tuple.Tuple;

/** Job 28: RelatableAutoGraph over an AutographTable and an AutographList. */
public class RelatableAutoGraphTest {

    public record Owner(String name) {}

    /**
     * Each Pet links to an Owner, so adding pets alone is what fills the Owner table.
     */
    public record Pet(String name, Owner owner) {}

    /** Equal by name alone; the label is an indexed field that may differ. */
    public record Tag(String name, String label) {
        /**
         * Equality ignores the label, so a Tag with a changed label still matches the stored row
         * with the same name.
         */
        public boolean equals(Object o) { return o instanceof Tag t && t.name.equals(name); }
        public int hashCode() { return name.hashCode(); }
    }

    /**
     * Owners are reachable here through list elements and through both the keys and the values of
     * the map.
     */
    public record Household(List<Owner> members, Map<Owner, Owner> partners) {}

    /**
     * The selector reads through the link, so its key is the linked owner's name and not a field
     * of Pet.
     */
    static SingleValueSelector<Pet, String> ownerName(String n) { return new SingleValueSelector<>("ownerName", p -> p.owner().name(), n); }

    @Test
    void addsReachableEntitiesAndMutatesIndexedRows() {
        for (TableType petType : TableType.values()) {
            RelatableAutoGraph graph = new RelatableAutoGraph(new Tuple<>(Owner.class, TableType.TABLE), new Tuple<>(Pet.class, petType));
            Owner ann = new Owner("Ann"), bob = new Owner("Bob");
            // Pets with i % 5 == 0 (0, 5, 10, 15, 20) go to Bob, which gives 5 pets for Bob and 20
            // for Ann. Only two distinct owners exist, so the Owner table must count 2.
            for (int i = 0; i < 25; i++) graph.add(new Pet("p" + i, i % 5 == 0 ? bob : ann));
            assertEquals(2, graph.streamFor(Owner.class).count());
            assertEquals(5, graph.<Pet>select(ownerName("Bob")).size());
            // Only Ann's 20 pets are renamed, and the check below expects all 20 to still be found
            // under Ann with the "!" suffix.
            graph.selectAndMutate(p -> new Pet(p.name() + "!", p.owner()), ownerName("Ann"));
            // The table type's name is the failure message, so a failing run shows which TableType
            // broke.
            assertEquals(20, graph.<Pet>select(ownerName("Ann")).stream().filter(p -> p.name().endsWith("!")).count(), petType.name());
        }
    }

    @Test
    void removingByAnEqualInstanceDeindexesTheStoredOne() {
        for (TableType tagType : TableType.values()) {
            RelatableAutoGraph graph = new RelatableAutoGraph(new Tuple<>(Tag.class, tagType));
            for (int i = 0; i < 25; i++) graph.add(new Tag("t" + i, "l" + i));
            SingleValueSelector<Tag, String> l3 = new SingleValueSelector<>("label", Tag::label, "l3");
            assertEquals(1, graph.<Tag>select(l3).size());
            // The argument is equal to the stored "t3" row but carries a different label. The
            // select below expects "l3" to be gone, so removal must deindex by the stored row's
            // label and not by "changed".
            assertTrue(graph.remove(new Tag("t3", "changed")));
            assertEquals(0, graph.<Tag>select(l3).size(), tagType.name());
        }
    }

    @Test
    void nullsInRelatedCollectionsAndMapsAreSkipped() {
        RelatableAutoGraph graph = new RelatableAutoGraph(new Tuple<>(Owner.class, TableType.TABLE), new Tuple<>(Household.class, TableType.TABLE));
        Map<Owner, Owner> partners = new HashMap<>();
        // HashMap accepts a null value, unlike Map.of, so Ann is a key whose partner is null.
        partners.put(new Owner("Ann"), null);
        // Arrays.asList accepts a null element, unlike List.of, so the members list has one null.
        graph.add(new Household(Arrays.asList(null, new Owner("Bob")), partners));
        graph.add(new Household(List.of(new Owner("Cy")), Map.of(new Owner("Dee"), new Owner("Eve"))));
        // The five names come from the list elements, a map key whose value is null, and both the
        // key and the value of the second map. The null entries add nothing.
        assertEquals(Set.of("Ann", "Bob", "Cy", "Dee", "Eve"), graph.streamFor(Owner.class).map(Owner::name).collect(Collectors.toSet()));
    }
}
