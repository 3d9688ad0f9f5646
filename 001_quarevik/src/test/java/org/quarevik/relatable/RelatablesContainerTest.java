/*
 * Tests RelatablesContainer, which keeps one table per registered class. Objects linked from an
 * added row are stored in their own table and matched by id, so changing an owner through either
 * table shows up in both. JUnit creates a new test instance for each test by default, so the db,
 * tables and owners below start fresh every time. Each row takes its id from db.nextId().
 */
package org.quarevik.relatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.quarevik.core.collections.HashTree;
import org.quarevik.relatable.keys.HasID;
import org.quarevik.relatable.keys.ID;
import org.quarevik.relatable.selectors.SingleValueSelector;

/** Job 28: RelatablesContainer entity tables and RelatablePayloadTree. */
public class RelatablesContainerTest {

    public record Owner(ID<?> id, String name) implements UpdateableObject<Owner> {
        /**
         * Owner ignores the update and returns itself.
         */
        public Owner updateTo(HasID newItem) { return this; }
    }

    public record Pet(ID<?> id, String name, Owner owner) implements UpdateableObject<Pet> {
        /**
         * Pet takes the given item as its new owner. The cast requires newItem to be an Owner.
         */
        public Pet updateTo(HasID newItem) { return new Pet(id, name, (Owner) newItem); }
    }

    static SingleValueSelector<Pet, String> ownerName(String n) { return new SingleValueSelector<>("ownerName", p -> p.owner().name(), n); }
    static SingleValueSelector<Pet, String> petName(String n) { return new SingleValueSelector<>("petName", Pet::name, n); }

    RelatablesContainer db = new RelatablesContainer(Owner.class, Pet.class);
    Relatable<Pet> pets = db.getRelatable(Pet.class);
    Relatable<Owner> owners = db.getRelatable(Owner.class);
    /**
     * The owners are not added here. They enter the owner table only when a pet links to them.
     */
    Owner ann = new Owner(db.nextId(), "Ann"), bob = new Owner(db.nextId(), "Bob");

    // 25 rows, so selects go through indexes.
    void addPets() {
        // Bob gets the 5 pets with i % 5 == 0 and Ann gets the other 20.
        for (int i = 0; i < 25; i++) pets.add(new Pet(db.nextId(), "p" + i, i % 5 == 0 ? bob : ann));
    }

    @Test
    void tablesFollowLinkedEntities() {
        addPets();
        // Both owners arrive through the pets' links, which makes 2 rows.
        assertEquals(2, owners.size());
        assertEquals(5, pets.select(ownerName("Bob")).size());
        // renaming an owner rewrites every pet row that links to it
        owners.selectAndMutate(o -> new Owner(o.id(), "Robert"), SingleValueSelector.idSelector(bob.id()));
        // All 5 pets linked to Bob's id now match the new name, and the old name matches none.
        assertEquals(5, pets.select(ownerName("Robert")).size());
        assertEquals(0, pets.select(ownerName("Bob")).size());
    }

    @Test
    void mutatingIndexedRowsAndTheirLinks() {
        addPets();
        pets.selectAndMutate(p -> new Pet(p.id(), p.name() + "!", p.owner()), ownerName("Ann"));
        assertEquals(20, pets.stream().filter(p -> p.name().endsWith("!")).count());
        // a pet given a changed owner (same id) moves every sibling row to it
        Pet first = pets.select(ownerName("Ann")).iterator().next();
        // The replacement owner has Ann's id but a new name. The checks below expect all 20 of
        // Ann's pets, and the owner table, to show "Annie".
        pets.selectAndMutate(p -> new Pet(p.id(), p.name(), new Owner(ann.id(), "Annie")), SingleValueSelector.idSelector(first.id()));
        assertEquals(20, pets.select(ownerName("Annie")).size());
        assertEquals(Set.of("Annie", "Bob"), owners.stream().map(Owner::name).collect(java.util.stream.Collectors.toSet()));
    }

    @Test
    void addingOrRemovingByIdActsOnTheStoredRow() {
        addPets();
        Pet p3 = pets.select(petName("p3")).iterator().next();
        // The id matches a stored row, so the add is refused and the stored p3 stays as it was.
        assertFalse(pets.add(new Pet(p3.id(), "someone else", ann)));
        assertEquals(List.of(p3), pets.stream().filter(p -> p.id().equals(p3.id())).toList());
        // Removal matches the stored row by id. The select by its stored name "p3" then finds
        // nothing, so that row was deindexed.
        assertTrue(pets.remove(new Pet(p3.id(), "someone else", ann)));
        assertEquals(0, pets.select(petName("p3")).size());
        assertEquals(24, pets.size());
    }

    @Test
    void changingALinkFromAnOutdatedCopyDeindexesTheStoredSubObject() {
        // Twenty-five owners make the owner selects go through indexes.
        for (int i = 0; i < 25; i++) owners.add(new Owner(db.nextId(), "o" + i));
        SingleValueSelector<Owner, String> o3 = new SingleValueSelector<>("name", Owner::name, "o3");
        Owner stored = owners.select(o3).iterator().next();
        // Rex links to an outdated copy of o3, with the same id and a different name.
        Pet rex = new Pet(db.nextId(), "rex", new Owner(stored.id(), "o3 once"));
        pets.add(rex);
        // The checks below expect the owner index to drop the stored row's "o3" key, not "o3
        // once", and to hold "o3 now" instead.
        pets.selectAndMutate(p -> new Pet(p.id(), p.name(), new Owner(stored.id(), "o3 now")), SingleValueSelector.idSelector(rex.id()));
        assertEquals(0, owners.select(o3).size());
        assertEquals(1, owners.select(o3.withValue("o3 now")).size());
    }

    @Test
    void nullLinksAreSkippedUntilSet() {
        Pet stray = new Pet(db.nextId(), "stray", null), rex = new Pet(db.nextId(), "rex", ann);
        assertTrue(pets.add(stray));
        pets.add(rex);
        // a row with a null link matches no owner, whether the owner changes in its table or through a pet
        owners.selectAndMutate(o -> new Owner(o.id(), "Annie"), SingleValueSelector.idSelector(ann.id()));
        // Rex gets the original ann object back, with the same id and the name "Ann". The owner
        // table then shows "Ann" again, not "Annie", as the final check expects.
        pets.selectAndMutate(p -> new Pet(p.id(), p.name(), ann), SingleValueSelector.idSelector(rex.id()));
        Owner cy = new Owner(db.nextId(), "Cy");
        // Stray's link goes from null to the new owner, which adds Cy to the owner table.
        pets.selectAndMutate(p -> new Pet(p.id(), p.name(), cy), SingleValueSelector.idSelector(stray.id()));
        assertEquals(Set.of("Ann", "Cy"), owners.stream().map(Owner::name).collect(Collectors.toSet()));
        // Only stray links to Cy.
        assertEquals(List.of("stray"), pets.select(ownerName("Cy")).stream().map(Pet::name).toList());
    }

    @Test
    void payloadTreeSelectsSubtreePayloads() {
        // A node's payload is its key upper-cased.
        RelatablePayloadTree<String, String> tree = new RelatablePayloadTree<>(String::toUpperCase);
        tree.addPath(List.of("a", "b"));
        tree.addPath(List.of("a", "c"));
        tree.addPath(List.of("x", "d"));
        assertEquals(3, tree.size());
        SingleValueSelector<HashTree<String, String>, String> keyA = new SingleValueSelector<>("key", HashTree::key, "a");
        // Key "a" selects that node's subtree, so only the payloads of its children b and c are
        // returned, and d under x is left out.
        assertEquals(Set.of("B", "C"), new HashSet<>(tree.selectPayloads(keyA)));
        // a path added after the index was built is found through it
        tree.addPath(List.of("a", "e"));
        // The node e was added after the first select built the index, and it is still found.
        assertEquals(Set.of("E"), new HashSet<>(tree.selectPayloads(keyA.withValue("e"))));
    }
}
