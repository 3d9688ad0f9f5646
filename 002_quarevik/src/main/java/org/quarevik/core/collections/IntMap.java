/*
 * Maps int keys to values with open addressing and linear probing. Each row of keys holds a key
 * and the index of its value in the values list. A key of 0 marks an empty row, so key 0 is kept
 * apart: it is flagged by containsNullValue and reached through the extra row at index hashSize.
 * put grows the table before the load would reach one half, and expand rebuilds both the table and
 * the list.
 */
package org.quarevik.core.collections;

import java.util.ArrayList;
import java.util.List;

public class IntMap<T> {

    /**
     * Zero doubles as the empty-row marker, so a real key 0 never goes in a probed row.
     */
    private static int NULL_VALUE = 0;
    private static Float ratioMax = 0.5f;

    /**
     * Length is hashSize + 1: rows 0 to hashSize - 1 are probed, and row hashSize holds only the
     * value index of key 0.
     */
    private int[][] keys;
    /**
     * Its length always equals count, since new keys append and overwrites set in place.
     */
    private List<T> values;

    private int count = 0;
    private boolean containsNullValue = false;
    /**
     * Number of probed rows and the modulus for every hash.
     */
    private int hashSize;

    public IntMap() {
        this(11);
    }

    /**
     * The table gets initCapacity probed rows as passed, so the default gives 11.
     */
    public IntMap(int initCapacity) {
        Primes.getNextHigherSparsePrime(initCapacity);
        keys = new int[initCapacity + 1][2];
        values = new ArrayList<>();
        hashSize = initCapacity;
    }

    /**
     * Returns the replaced value, or null for a new key; key 0 bypasses both the table and the
     * load check.
     */
    public T put(int k, T v) {
        if (k == NULL_VALUE) {
            if (containsNullValue) {
                T previous = values.get(keys[hashSize][1]);
                values.set(keys[hashSize][1], v);
                return previous;
            }
            count++;
            containsNullValue = true;
            int idx = values.size();
            values.add(v);
            keys[hashSize][1] = idx;
            return null;
        }
        // Checked before knowing whether k is already present, so an overwrite can also trigger
        // growth. With 11 rows and count 5, 6/11 ≈ 0.55 reaches 0.5 and the table grows to 31
        // first.
        if (((float) (count + 1)) / hashSize >= ratioMax) {
            expand();
        }
        return safePut(k, v);
    }

    private T safePut(int k, T v) {
        // floorMod keeps negative keys in range: -3 with 11 rows lands in row 8.
        int hash = Math.floorMod(k, hashSize);
        int cv = keys[hash][0];
        if (cv == k) {
            T previous = values.get(keys[hash][1]);
            values.set(keys[hash][1], v);
            return previous;
        } else {
            // Probes forward, wrapping to row 0, until it finds a matching key or an empty row;
            // the load cap keeps empty rows, so the walk ends.
            while (cv != NULL_VALUE) {
                hash += 1;
                if (hash >= hashSize) {
                    hash = hash % hashSize;
                }
                cv = keys[hash][0];
                if (cv == k) {
                    T previous = values.get(keys[hash][1]);
                    values.set(keys[hash][1], v);
                    return previous;
                }
            }
            // A new key takes the first empty row reached and its value is appended, so the stored
            // index is the list's old length.
            keys[hash][0] = k;
            int idx = values.size();
            values.add(v);
            keys[hash][1] = idx;
            count++;
            return null;
        }
    }

    /**
     * Returns null both for an absent key and for a key mapped to null; containsKey tells the two
     * apart.
     */
    public T get(int k) {
        if (k == NULL_VALUE) {
            if (containsNullValue) {
                return values.get(keys[hashSize][1]);
            } else {
                return null;
            }
        }
        int hash = Math.floorMod(k, hashSize);
        int cv = keys[hash][0];

        if (cv == k) {
            // We got it on the first round
            return values.get(keys[hash][1]);
        }
        // Uses the same probe order as safePut, so reaching an empty row proves the key is absent.
        while (cv != NULL_VALUE) {
            hash++;
            if (hash >= hashSize) {
                hash = hash % hashSize;
            }
            cv = keys[hash][0];
            if (cv == k) {
                // We found it on a later round
                return values.get(keys[hash][1]);
            }
        }
        // The value's not here
        return null;
    }

    public boolean containsKey(int value) {
        if (value == NULL_VALUE) {
            if (containsNullValue) {
                return true;
            } else {
                return false;
            }
        }
        int hash = Math.floorMod(value, hashSize);
        int cv = keys[hash][0];

        if (cv == value) {
            // We got it on the first round
            return true;
        }
        while (cv != NULL_VALUE) {
            hash++;
            if (hash >= hashSize) {
                hash = hash % hashSize;
            }
            cv = keys[hash][0];
            if (cv == value) {
                // We found it on a later round
                return true;
            }
        }
        // The value's not here
        return false;
    }

    /**
     * Returns the live internal list in insertion order until an expand reorders it: key 0's value
     * first, then table row order.
     */
    public List<T> values() {
        return values;
    }
    
    /**
     * Used only while rebuilding: the old keys are distinct and nonzero, so it skips the match
     * check and leaves count alone.
     */
    private void expandingAdd(int k, T v) {
        int hash = Math.floorMod(k, hashSize);
        while (keys[hash][0] != NULL_VALUE) {
            hash = (hash + 1) % hashSize;
        }
        keys[hash][0] = k;
        keys[hash][1] = values.size();
        values.add(v);
    }

    public int size() {
        return count;
    }

    /**
     * count includes key 0, so hasNext stays true until key 0 and every table key have been
     * returned.
     */
    public IntIterator keysIterator() {
        return new IntIterator() {

            int idx = -1;

            int numReturned = 0;

            @Override
            public boolean hasNext() {
                return numReturned < count;
            }

            @Override
            public int next() {
                int v;
                // idx -1 means not started; key 0 is yielded first, then idx moves to row 0.
                if (idx == -1) {
                    if (containsNullValue) {
                        idx++;
                        numReturned++;
                        return 0;
                    }
                    idx++;
                }
                v = keys[idx][0];
                // Skips empty rows and relies on hasNext being true, so that a filled row remains
                // ahead.
                while(v == NULL_VALUE) {
                    idx++;
                    v = keys[idx][0];
                }
                numReturned++;
                idx++;
                return v;
            }
        };
    }

    private void expand() {
        // Takes the next sparse prime above the current size: 11 rows become 31, and 31 become 97.
        int newCapacity = Primes.getNextHigherSparsePrime(hashSize + 1);
        int oldHashSize = this.hashSize;
        // Set before reinserting so that expandingAdd hashes with the new modulus and key 0's row
        // moves to the new last index.
        this.hashSize = newCapacity;
        int[][] newKeys = new int[newCapacity + 1][2];
        List<T> newValues = new ArrayList<>();
        List<T> oldValues = values;
        int[][] oldKeys = keys;
        keys = newKeys;
        values = newValues;
        int oldCount = count;
        if (containsNullValue) {
            // The slot at index hashSize is reserved for the null key
            keys[hashSize][1] = 0;
            values.add(oldValues.get(oldKeys[oldHashSize][1]));
        }
        // Each key is reinserted with its value appended to the fresh list, so every stored index
        // points into the rebuilt list.
        for(int i = 0; i < oldHashSize; i += 1) {
            if (oldKeys[i][0] != NULL_VALUE) {
                expandingAdd(oldKeys[i][0], oldValues.get(oldKeys[i][1]));
            }
        }
        count = oldCount;
    }
}
