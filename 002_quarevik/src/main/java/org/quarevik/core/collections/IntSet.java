/*
 * A set of ints using open addressing with linear probing, where 0 marks an empty slot and
 * membership of 0 itself is held in containsNullValue. add grows the array before the load reaches
 * one half. The iterator walks a snapshot of the array and can remove the last element returned,
 * repairing the probe cluster behind it.
 */
package org.quarevik.core.collections;

public class IntSet {

    /**
     * Zero marks an empty slot in values, so the value 0 is never stored there.
     */
    private static int NULL_VALUE = 0;
    private static Float ratioMax = 0.5f;
    
    private int[] values;

    /**
     * Includes the value 0 when containsNullValue is set, so it can exceed the number of filled
     * slots by one.
     */
    private int count = 0;
    private boolean containsNullValue = false;

    public IntSet() {
        this(11);
    }

    /**
     * The array holds initCapacity slots as passed; the default is 11.
     */
    public IntSet(int initCapacity) {
        Primes.getNextHigherSparsePrime(initCapacity);
        values = new int[initCapacity];
    }

    /**
     * Adding 0 only sets the flag, and adding any value a second time leaves count unchanged.
     */
    void add(int value) {
        if (value == NULL_VALUE) {
            if (containsNullValue) {
                // Already stored
            } else {
                count++;
                containsNullValue = true;
            }
            return;
        }
        // With 11 slots and count 5, (5 + 1) / 11 ≈ 0.55 reaches 0.5, so the array grows to 31
        // before the sixth value is placed; a duplicate add can also trigger this.
        if (((float) (count + 1)) / values.length >= ratioMax) {
            expand();
        }
        safeAdd(value);
    }

    private void safeAdd(int value) {
        // floorMod maps negatives into range: -1 with 11 slots hashes to 10.
        int hash = Math.floorMod(value, values.length);
        int cv = values[hash];
        if (cv == value) {
            // already stored exit
            return;
        } else {
            // Linear probe with wraparound that stops at a match or at the first empty slot, which
            // the load cap keeps available.
            while (cv != NULL_VALUE) {
                hash += 1;
                if (hash >= values.length) {
                    hash = hash % values.length;
                }
                cv = values[hash];
                if (cv == value) {
                    // already stored exit
                    return;
                }
            }
            values[hash] = value;
            count++;
        }
    }

    public boolean contains(int value) {
        if (value == NULL_VALUE) {
            if (containsNullValue) {
                return true;
            } else {
                return false;
            }
        }
        int hash = Math.floorMod(value, values.length);
        int cv = values[hash];

        if (cv == value) {
            // We got it on the first round
            return true;
        }
        // An empty slot ends the search, because safeAdd would have placed the value there or
        // earlier in the run.
        while (cv != NULL_VALUE) {
            hash++;
            if (hash >= values.length) {
                hash = hash % values.length;
            }
            cv = values[hash];
            if (cv == value) {
                // We found it on a later round
                return true;
            }
        }
        // The value's not here
        return false;
    }

    /**
     * Places a value already known to be absent and nonzero, skipping the match check and count;
     * used by expand and by remove's cluster repair.
     */
    private void expandingAdd(int value) {
        int hash = Math.floorMod(value, values.length);
        while (values[hash] != NULL_VALUE) {
            hash = (hash + 1) % values.length;
        }
        values[hash] = value;
    }

    int size() {
        return count;
    }

    /**
     * Yields 0 first when present, then the nonzero values in the snapshot's slot order.
     */
    public IntIterator iterator() {
        return new IntIterator() {

            int idx = -1;

            int numReturned = 0;

            // remove moves live slots, so the walk runs over a copy of the table.
            final int[] slots = values.clone();

            @Override
            public boolean hasNext() {
                return numReturned < count;
            }

            @Override
            public int next() {
                int v;
                if (idx == -1) {
                    if (containsNullValue) {
                        idx++;
                        numReturned++;
                        return 0;
                    }
                    idx++;
                }
                v = slots[idx];
                while(v == NULL_VALUE) {
                    idx++;
                    v = slots[idx];
                }
                numReturned++;
                idx++;
                return v;
            }

            @Override
            public void remove() {
                // idx already points past the value just returned, so prev is that value's slot in
                // the snapshot; prev -1 means the last value returned was 0. It must follow a
                // next() call.
                int prev = idx - 1;

                if (prev == -1) {
                    containsNullValue = false;
                    // numReturned goes from 1 to 0 as count drops by one, so the number left stays
                    // the same.
                    numReturned = 0;
                    count--;
                } else {
                    // Empties the value's slot and re-adds the run behind it, so later probes
                    // still reach values that had passed over that slot.
                    int hash = Math.floorMod(slots[prev], values.length);
                    // Finds the value's current slot in the live table, which can differ from its
                    // snapshot slot after earlier removals moved it.
                    while (values[hash] != slots[prev]) {
                        hash = (hash + 1) % values.length;
                    }
                    values[hash] = NULL_VALUE;
                    for (int i = (hash + 1) % values.length; values[i] != NULL_VALUE; i = (i + 1) % values.length) {
                        int moved = values[i];
                        values[i] = NULL_VALUE;
                        expandingAdd(moved);
                    }
                    count--;
                    // Lowering both counters keeps hasNext right: with 3 of 5 returned, the
                    // removal leaves 2 of 4, so the same 2 are still to come.
                    numReturned--;
                }
            }

        };
    }

    private void expand() {
        // Grows to the next sparse prime above the current length, for example 11 to 31, and
        // rehashes every nonzero value with the new length.
        int newCapacity = Primes.getNextHigherSparsePrime(values.length + 1);
        int[] newValues = new int[newCapacity];
        int[] oldValues = values;
        values = newValues;
        int oldCount = count;
        for (int i = 0; i < oldValues.length; i++) {
            if (oldValues[i] != NULL_VALUE) {
                expandingAdd(oldValues[i]);
            }
        }
        count = oldCount;
    }

    /**
     * Each Integer is unboxed, so a null element throws NullPointerException.
     */
    public void addAll(Iterable<Integer> payload) {
        for (int i : payload) {
            add(i);
        }
    }

}
