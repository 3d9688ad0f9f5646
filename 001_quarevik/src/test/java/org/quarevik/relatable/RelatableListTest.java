/*
 * Checks RelatableList selects for each selector kind against results worked out by hand from the
 * items(n) rows. It also covers selects that combine selectors, a ConcurrentRelatable wrapper,
 * index upkeep on remove, replace and copy, and direct use of several index classes. Further tests
 * cover a serialized bucketed index, the Md4 digests and the ordering of ComboSelectionKey. Row i
 * of items(n) has parity category, tag t(i%3), size i, weight i%5, span [i, i+3], a point box at
 * (i, i), and a memo that contains "fox" only for even i.
 */
package org.quarevik.relatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.quarevik.relatable.index.BucketedSizeIndex;
import org.quarevik.relatable.index.ContainsValueIndex;
import org.quarevik.relatable.index.FilteringGeoIndex;
import org.quarevik.relatable.index.IntervalIndex;
import org.quarevik.relatable.index.ValueIndex;
import org.quarevik.relatable.keys.ComboSelectionKey;
import org.quarevik.relatable.keys.SelectionKey1;
import org.quarevik.relatable.selectors.*;
import org.quarevik.relatable.util.GeoSpan;
import org.quarevik.relatable.util.Md4;
import org.quarevik.relatable.util.Span;
import org.quarevik.relatable.util.TimeSpan;

/** Job 27: Relatable lists with every selector kind, multi-selector selects, ConcurrentRelatable. */
public class RelatableListTest {

    /**
     * The record's start and end components supply the start() and end() that Span needs.
     */
    public record IntSpan(Integer start, Integer end) implements Span<Integer> {}

    public record Item(int id, String cat, List<String> tags, int size, int weight, Span<Integer> span, GeoSpan box, String memo) {}

    static final LocalDateTime T0 = LocalDateTime.of(2024, 1, 1, 0, 0);

    /**
     * Every value is derived from i, so each expected id list below can be recomputed. For
     * example, item 7 is odd, has tag t1, size 7, weight 2 and span [7, 10].
     */
    static List<Item> items(int n) {
        return IntStream.range(0, n).mapToObj(i -> new Item(i, i % 2 == 0 ? "even" : "odd", List.of("t" + i % 3), i, i % 5,
                new IntSpan(i, i + 3), GeoSpan.at(i, i), (i % 2 == 0 ? "the quick brown fox " : "lazy dog ") + i)).toList();
    }

    /**
     * The ids are sorted so that results compare equal whatever order the select returns them in.
     */
    static List<Integer> ids(Collection<Item> found) {
        return found.stream().map(Item::id).sorted().toList();
    }

    static SingleValueSelector<Item, String> cat(String c) { return new SingleValueSelector<>("cat", Item::cat, c); }
    static ScalarRangeSelector<Item, Integer> size(ScalarRange<Integer> r) { return new ScalarRangeSelector<>("size", Item::size, r); }
    static ContainsTextSelector<Item> memo(String s) { return new ContainsTextSelector<>("memo", Item::memo, s); }
    /**
     * The item's span is compared against the closed interval [from, to] using the given range
     * kind.
     */
    static IntervalRangeSelector<Item, Integer> span(IntervalRange<Integer> r, int from, int to) {
        return new IntervalRangeSelector<>("span", Item::span, r, new IntSpan(from, to));
    }

    @Test
    void selectsWithEachSelectorKind() {
        RelatableList<Item> list = new RelatableList<>(items(30));
        assertEquals(15, list.select(cat("even")).size());
        // Tag t1 belongs to ids with i % 3 == 1, which are 1, 4, 7 and so on up to 28.
        assertEquals(List.of(1, 4, 7, 10, 13, 16, 19, 22, 25, 28), ids(list.select(new ContainsValueSelector<Item, String>("tags", "t1", Item::tags))));
        // The result 5 to 9 shows that WithinRange includes its lower bound and excludes its upper
        // bound.
        assertEquals(List.of(5, 6, 7, 8, 9), ids(list.select(size(new WithinRange<>(5, 10)))));
        // The result starts at 27, which shows that GreaterThanRange includes its bound.
        assertEquals(List.of(27, 28, 29), ids(list.select(size(new GreaterThanRange<>(27)))));
        // A closed span [i, i+3] overlaps [10, 12] when i+3 >= 10 and i <= 12, which gives 7 to
        // 12.
        assertEquals(List.of(7, 8, 9, 10, 11, 12), ids(list.select(span(new OverlapRange<>(), 10, 12))));
        // Containment needs i >= 10 and i+3 <= 15, so only 10 to 12 qualify.
        assertEquals(List.of(10, 11, 12), ids(list.select(span(new ContainedByRange<>(), 10, 15))));
        // A span contains [10, 11] when i <= 10 and i+3 >= 11, which gives 8 to 10.
        assertEquals(List.of(8, 9, 10), ids(list.select(span(new ContainsRange<>(), 10, 11))));
        // The same spans expressed as hour offsets from T0 must give the same ids as the integer
        // spans above.
        Function<Item, Span<LocalDateTime>> hours = i -> new TimeSpan(T0.plusHours(i.id()), T0.plusHours(i.id() + 3));
        assertEquals(List.of(8, 9, 10), ids(list.select(new IntervalRangeSelector<>("hours", hours, new ContainsRange<>(),
                new TimeSpan(T0.plusHours(10), T0.plusHours(11))))));
        assertEquals(List.of(7, 8, 9, 10, 11, 12), ids(list.select(new IntervalRangeSelector<>("hours", hours, new OverlapTimeSpanRange<>(),
                new TimeSpan(T0.plusHours(10), T0.plusHours(12))))));
        // Each box is the point (i, i), so only points 0, 1 and 2 lie inside the box that runs
        // from -1 to 2.5.
        assertEquals(List.of(0, 1, 2), ids(list.select(new GeoIntervalSelector<>("box", Item::box, new GeoOverlapRange(), new GeoSpan(-1, 2.5, -1, 2.5)))));
        assertEquals(15, list.select(memo("fox")).size());
        // Both selectors must hold: even ids with size below 10.
        assertEquals(List.of(0, 2, 4, 6, 8), ids(list.select(cat("even"), size(new WithinRange<>(0, 10)))));
        // The bucketable forms still have to give exact answers. Size in [0, 10) and weight i % 5
        // in {0, 1} leave 0, 1, 5 and 6.
        assertEquals(List.of(0, 1, 5, 6), ids(list.select(size(new WithinRange<>(0, 10)).asBucketable(),
                new ScalarRangeSelector<Item, Integer>("weight", Item::weight, new WithinRange<>(0, 2)).asBucketable())));
    }

    @Test
    void concurrentRelatableSelectsAndAdds() {
        ConcurrentRelatable<Item> conc = new ConcurrentRelatable<>(new RelatableList<>(items(30)));
        // Eight parallel selects on the wrapper must each see the 15 odd rows.
        IntStream.range(0, 8).parallel().forEach(k -> assertEquals(15, conc.select(cat("odd")).size()));
        // Item 31 is odd, so the select below counts 16 and the size becomes 31.
        conc.add(new Item(31, "odd", List.of(), 31, 1, new IntSpan(31, 34), GeoSpan.at(0, 0), "x"));
        assertEquals(16, conc.select(cat("odd")).size());
        assertEquals(31, conc.size());
    }

    // The indexed path (20+ rows) must give the rows a scan gives.
    @Test
    void multiSelectorSelectsUseTrieIndexLevelsTheyCannotWalk() {
        // Sixty rows take the indexed path. Even ids whose span overlaps [10, 50] run from 8 to
        // 50, which is 2 × 4 up to 2 × 25.
        RelatableList<Item> list = new RelatableList<>(items(60));
        assertEquals(IntStream.rangeClosed(4, 25).map(i -> 2 * i).boxed().toList(),
                ids(list.select(cat("even"), span(new OverlapRange<>(), 10, 50))));
        list = new RelatableList<>(items(120));
        // Among 120 rows, the even ids below 100 number 50, and each of their memos contains
        // "fox".
        assertEquals(50, list.select(memo("fox"), size(new WithinRange<>(0, 100))).size());
        // a scalar range must come last in a TrieIndex
        List<Item> rows = items(3);
        // Only building the index is exercised, through createIndex() and then indexAll. A scalar
        // range placed before a single-value selector makes that fail.
        assertThrows(UnsupportedOperationException.class, () -> new ComboAndSelector<Item>(size(new WithinRange<>(0, 9)), cat("odd")).createIndex().indexAll(rows));
    }

    @Test
    void containsTextFindsInfixesLikeAScan() {
        RelatableList<Item> list = new RelatableList<>(items(30));
        // The infix "ox" is inside "fox", so all 15 even memos match.
        assertEquals(15, list.select(memo("ox")).size());
        // "g 1" spans the end of "dog" and the start of the number, so it matches odd ids whose
        // number starts with 1: 1 and 11 to 19.
        assertEquals(List.of(1, 11, 13, 15, 17, 19), ids(list.select(memo("g 1"))));
        // Words in the wrong order don't match, because the selector looks for the whole string as
        // a substring.
        assertEquals(0, list.select(memo("fox brown")).size());
        // The empty string occurs in every memo, so all 30 rows match.
        assertEquals(30, list.select(memo("")).size());
    }

    @Test
    void removingAndReplacingUpdatesIntervalAndTextIndexes() {
        List<Item> all = items(30);
        RelatableList<Item> list = new RelatableList<>(all);
        assertEquals(List.of(0, 1, 2, 3), ids(list.select(span(new OverlapRange<>(), 0, 3))));
        assertEquals(15, list.select(memo("fox")).size());
        assertTrue(list.remove(all.get(2)));
        // The replacement for item 0 moves its span to [90, 93] and its memo to "cat", so both
        // indexes have to drop the old values.
        list.replace(all.get(0), new Item(0, "even", List.of(), 0, 0, new IntSpan(90, 93), GeoSpan.at(0, 0), "cat"));
        assertEquals(List.of(1, 3), ids(list.select(span(new OverlapRange<>(), 0, 3))));
        // That is 15 fox memos minus removed item 2 and replaced item 0.
        assertEquals(13, list.select(memo("fox")).size());
        assertEquals(List.of(0), ids(list.select(memo("cat"))));
    }

    @Test
    void copiesKeepTheirOwnIndexes() {
        List<Item> all = items(30);
        RelatableList<Item> list = new RelatableList<>(all);
        MapBackedRelatableList<Item> set = new MapBackedRelatableList<>(all);
        // Selecting first builds the indexes, so the copies below start out with indexes already
        // present.
        list.select(cat("even"));
        set.select(cat("even"));
        Relatable<Item> listCopy = list.copy(), setCopy = set.copy();
        listCopy.remove(all.get(0));
        setCopy.add(new Item(40, "even", List.of(), 40, 0, new IntSpan(40, 43), GeoSpan.at(0, 0), "x"));
        // The originals keep 15 each. The list copy loses item 0 and has 14, while the map-backed
        // copy gains item 40 and has 16.
        assertEquals(List.of(15, 15, 14, 16), List.of(list.select(cat("even")).size(), set.select(cat("even")).size(),
                listCopy.select(cat("even")).size(), setCopy.select(cat("even")).size()));
    }

    @Test
    void indexesKeepUpWithChangedKeysFiltersAndOrder() {
        ValueIndex<Item, String> byCat = new ValueIndex<>(Item::cat);
        // noCat has a null category and null span and box, so reindexing has to cope with a null
        // key.
        Item even = items(1).get(0), noCat = new Item(0, null, List.of(), 0, 0, null, null, "");
        byCat.indexObj(even);
        // Reindexing to the null-category row must remove the "even" entry, which the empty result
        // below checks.
        byCat.reindexObj(even, noCat);
        assertEquals(List.of(), byCat.filterWith(cat("even")));
        byCat.reindexObj(noCat, even);
        assertEquals(List.of(even), byCat.filterWith(cat("even")));

        // The filter selector keeps only even rows, so the geo query finds 0 and 2 but not 1.
        FilteringGeoIndex<Item> geo = new FilteringGeoIndex<>(Item::box, List.of(cat("even")));
        geo.indexAll(items(10));
        assertEquals(List.of(0, 2), ids(geo.filterWith(new GeoIntervalSelector<>("box", Item::box, new GeoOverlapRange(), new GeoSpan(-1, 2.5, -1, 2.5)))));

        // No key extractor is given, so each list itself is what the index holds.
        ContainsValueIndex<List<String>, String> lists = new ContainsValueIndex<>();
        lists.indexAll(List.of(List.of("a", "b"), List.of("b")));
        // "b" is in both lists, so both are found.
        assertEquals(2, lists.filterWith(new ContainsValueSelector<List<String>, String>("self", "b", l -> l)).size());

        // spans in ascending start order, as time-ordered data comes
        IntervalIndex<Item, Integer> spans = new IntervalIndex<>(Item::span);
        List<Item> many = items(50_000);
        spans.indexAll(many);
        spans.deindexObj(many.get(8));
        // Spans overlapping [10, 12] belong to 7 to 12, and the deindexed 8 must be missing.
        assertEquals(List.of(7, 9, 10, 11, 12), ids(spans.findOverlapping(new IntSpan(10, 12))));
    }

    @SuppressWarnings("unchecked")
    @Test
    void bucketedSizeIndexRebuildsAfterDeserialization() throws Exception {
        // The casts make each lambda Serializable as well, so the whole index can be written to
        // the stream.
        var index = new BucketedSizeIndex<Item>((ToDoubleFunction<Item> & Serializable) Item::size, (ToDoubleFunction<Item> & Serializable) Item::weight,
                4, (Supplier<RelateIndex<Item>> & Serializable) () -> new ValueIndex<>(Item::cat));
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) { out.writeObject(index); }
        // The index is read back from its own bytes before any rows are added, so the querying
        // below runs on the deserialized instance.
        index = (BucketedSizeIndex<Item>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        index.indexAll(items(30));
        // The result shows both bounds are inclusive. Item 10 has size 10 and item 2 has weight 2,
        // while the even items 4 (weight 4) and 8 (weight 3) fall outside.
        assertEquals(List.of(0, 2, 6, 10), ids(index.query(0, 10, 0, 2, cat("even"))));
    }

    @Test
    void md4GivesTheRfc1320Digests() {
        // The digests are of the empty string and of an 80-character string, compared as lowercase
        // hex.
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", HexFormat.of().formatHex(new Md4().md4("")));
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", HexFormat.of().formatHex(new Md4().md4("1234567890".repeat(8))));
    }

    @Test
    void comboSelectionKeyComparesComponentWise() {
        var ab = new ComboSelectionKey(new SelectionKey1("a"), new SelectionKey1("b"));
        var ac = new ComboSelectionKey(new SelectionKey1("a"), new SelectionKey1("c"));
        assertEquals(0, ab.compareTo(new ComboSelectionKey(new SelectionKey1("a"), new SelectionKey1("b"))));
        // The first components are equal, so the second components "b" and "c" decide the order in
        // both directions.
        assertTrue(ab.compareTo(ac) < 0 && ac.compareTo(ab) > 0);
    }
}
