package org.quarevik.autograph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.quarevik.relatable.selectors.SingleValueSelector;
import org.quarevik.relatable.tuple.Tuple;

/** Job 28: RelatableAutoGraph over an AutographTable and an AutographList. */
public class RelatableAutoGraphTest {

    public record Owner(String name) {}

    public record Pet(String name, Owner owner) {}

    static SingleValueSelector<Pet, String> ownerName(String n) { return new SingleValueSelector<>("ownerName", p -> p.owner().name(), n); }

    @Test
    void addsReachableEntitiesAndMutatesIndexedRows() {
        for (TableType petType : TableType.values()) {
            RelatableAutoGraph graph = new RelatableAutoGraph(new Tuple<>(Owner.class, TableType.TABLE), new Tuple<>(Pet.class, petType));
            Owner ann = new Owner("Ann"), bob = new Owner("Bob");
            for (int i = 0; i < 25; i++) graph.add(new Pet("p" + i, i % 5 == 0 ? bob : ann));
            assertEquals(2, graph.streamFor(Owner.class).count());
            assertEquals(5, graph.<Pet>select(ownerName("Bob")).size());
            graph.selectAndMutate(p -> new Pet(p.name() + "!", p.owner()), ownerName("Ann"));
            assertEquals(20, graph.<Pet>select(ownerName("Ann")).stream().filter(p -> p.name().endsWith("!")).count(), petType.name());
        }
    }
}
