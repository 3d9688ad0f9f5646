package org.quarevik.core.databox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.quarevik.core.databox.best.BasicDataStream;
import org.quarevik.core.databox.best.BoxedList;
import org.quarevik.core.databox.best.BoxedListFactory;
import org.quarevik.core.databox.best.BoxedSetFactory;
import org.quarevik.core.databox.best.CalculatedDataBox;
import org.quarevik.core.databox.best.DebouncedReactor;
import org.quarevik.core.databox.best.ImmediateReactor;
import org.quarevik.core.databox.best.ImmediateStreamReactor;
import org.quarevik.core.databox.best.ValueDataBox;
import org.quarevik.core.databox.singlethread.StBoxedList;
import org.quarevik.core.databox.singlethread.StCalculatedDataBox;
import org.quarevik.core.databox.singlethread.StValueDataBox;

class DataBoxTest {

    private static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    void boxesRecalculateAndReactorsReact() throws Exception {
        ValueDataBox<Integer> a = new ValueDataBox<>(1);
        CalculatedDataBox<Integer> twice = new CalculatedDataBox<>(() -> a.get() * 2);
        assertEquals(2, twice.get());
        List<Integer> seen = new CopyOnWriteArrayList<>();
        ImmediateReactor reactor = ImmediateReactor.begin(() -> seen.add(twice.get()));
        await(() -> seen.size() == 1);
        a.set(5);
        assertEquals(List.of(2, 10), seen);
        assertEquals(10, twice.get());
        reactor.close();

        AtomicInteger debounced = new AtomicInteger();
        DebouncedReactor deb = DebouncedReactor.begin(10, () -> debounced.addAndGet(a.get()));
        await(() -> debounced.get() == 5);
        a.set(7);
        await(() -> debounced.get() == 12);
        deb.close();
    }

    @Test
    void closedDebouncedReactorNeverRunsAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        DebouncedReactor.begin(100, runs::incrementAndGet).close();
        Thread.sleep(400);
        assertEquals(0, runs.get());
    }

    @Test
    void untrackedReadsReturnTheValueWithoutSubscribing() throws Exception {
        ValueDataBox<String> box = new ValueDataBox<>("v");
        Boxed observer = new Boxed();
        assertEquals("v", Boxes.withObserver(observer, () -> Boxes.callUntracked(box::get)));
        assertEquals(0, box.numDependents());
    }

    @Test
    void streamReactorSeesEachNewItem() throws Exception {
        BasicDataStream<String> stream = new BasicDataStream<>();
        List<String> seen = new CopyOnWriteArrayList<>();
        AtomicInteger runs = new AtomicInteger();
        ImmediateStreamReactor reactor = ImmediateStreamReactor.begin(() -> {
            stream.get().forEach(seen::add);
            runs.incrementAndGet();
        });
        await(() -> runs.get() == 1);
        stream.add("x");
        stream.add("y");
        assertEquals(List.of("x", "y"), seen);
        reactor.close();
        stream.close();
    }

    @Test
    void boxedCollectionsDriveDerivedBoxes() {
        BoxedList<Integer> list = BoxedListFactory.createList(List.of(1, 2, 3));
        CalculatedDataBox<List<Integer>> doubled = BoxedListFactory.derivedList(list, x -> x * 2);
        assertEquals(List.of(2, 4, 6), doubled.get());
        list.add(4);
        assertEquals(List.of(2, 4, 6, 8), doubled.get());

        var set = BoxedSetFactory.createSet(List.of(1, 2, 3));
        CalculatedDataBox<Set<Integer>> odd = BoxedSetFactory.filteredSet(set, x -> x % 2 == 1);
        assertEquals(Set.of(1, 3), odd.get());
        set.add(5);
        assertEquals(Set.of(1, 3, 5), odd.get());
    }

    @Test
    void boxedListIteratesNullElements() {
        BoxedList<String> list = BoxedListFactory.createList(Arrays.asList("a", null, "b"));
        List<String> plain = Arrays.asList("a", null, "b");
        assertEquals(plain, list);
        assertEquals(list, plain);
        assertEquals(plain.hashCode(), list.hashCode());
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            if ("b".equals(it.next())) {
                it.remove();
            }
        }
        assertEquals(Arrays.asList("a", null), list);
    }

    @Test
    void boxedListReadersOfPositionsAndIndexesSeeChanges() {
        BoxedList<Integer> list = BoxedListFactory.createList(List.of(3, 1, 2, 4));
        CalculatedDataBox<Integer> second = new CalculatedDataBox<>(() -> list.get(1));
        CalculatedDataBox<Integer> indexOfTwo = new CalculatedDataBox<>(() -> list.indexOf(2));
        assertEquals(1, second.get());
        assertEquals(2, indexOfTwo.get());
        list.set(0, 2);
        assertEquals(0, indexOfTwo.get());
        list.remove(0);
        assertEquals(2, second.get());
        list.remove(Integer.valueOf(1));
        assertEquals(4, second.get());
        list.sort(Comparator.reverseOrder());
        assertEquals(2, second.get());
        CalculatedDataBox<Integer> size = new CalculatedDataBox<>(list::size);
        assertEquals(2, size.get());
        list.subList(0, 1).clear();
        assertEquals(1, size.get());
    }

    @Test
    void singleThreadListReadersSeeShiftsSortsAndSubListChanges() {
        StBoxedList<Integer> list = new StBoxedList<>();
        list.addAll(List.of(3, 1, 2));
        StCalculatedDataBox<Integer> third = new StCalculatedDataBox<>(() -> list.get(2));
        assertEquals(2, third.get());
        list.addAll(1, List.of(5, 6));
        assertEquals(6, third.get());
        list.remove(0);
        assertEquals(1, third.get());
        list.remove(Integer.valueOf(5));
        assertEquals(2, third.get());
        list.sort(null);
        assertEquals(Arrays.asList(1, 2, 6), list);
        assertEquals(6, third.get());
        StCalculatedDataBox<Integer> size = new StCalculatedDataBox<>(list::size);
        assertEquals(3, size.get());
        list.subList(0, 1).clear();
        assertEquals(2, size.get());

        list.add(0, null);
        Iterator<Integer> it = list.snapshotIterator();
        while (it.hasNext()) {
            if (it.next() != null) {
                it.remove();
            }
        }
        assertEquals(Arrays.asList((Integer) null), list);
        ListIterator<Integer> li = list.listIterator();
        li.add(7);
        li.next();
        li.set(8);
        assertEquals(Arrays.asList(7, 8), list);
    }

    @Test
    void unfrozenCalculatedBoxTellsDependentsOfChangesMadeWhileFrozen() {
        StValueDataBox<Integer> input = new StValueDataBox<>(1);
        StCalculatedDataBox<Integer> calc = new StCalculatedDataBox<>(input::get);
        StCalculatedDataBox<Integer> dependent = new StCalculatedDataBox<>(calc::get);
        assertEquals(1, dependent.get());
        calc.freeze();
        input.set(2);
        calc.unFreeze();
        assertEquals(2, dependent.get());
    }
}
