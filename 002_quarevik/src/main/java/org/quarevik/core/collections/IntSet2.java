/*
 * A set of ints hashed into fixed-width buckets. Each row holds a fill count in column 0 and up to
 * two values in columns 1 and 2. Because emptiness is read from the fill count, 0 is an ordinary
 * value here. There is no load check: the table grows only when a value hashes to a full bucket,
 * and then every value is rehashed and the add retried.
 */
package org.quarevik.core.collections;

public class IntSet2 {

    private static int NULL_VALUE = Integer.MIN_VALUE + 1;
    /**
     * Column 0 plus two value columns, so each bucket holds at most two values.
     */
    private static final int VALUE_COUNT = 3;
    
    private static Float ratioMax = 0.95f;
    
    private int[][] values;

    /**
     * Counts distinct values, because duplicates return before it is raised.
     */
    private int count = 0;

    public IntSet2() {
        this(11);
    }

    public IntSet2(int initCapacity) {
        Primes.getNextHigherSparsePrime(initCapacity);
        values = new int[initCapacity][VALUE_COUNT];
    }

    void add(int value) {
        safeAdd(value);
    }

    private void safeAdd(int value) {
        // floorMod keeps negative values within the range of the bucket count.
        int hash = Math.floorMod(value, values.length);
        int numValuesAtHash = values[hash][0];
        if (numValuesAtHash == 0) {
            values[hash][0] = 1;
            values[hash][1] = value;
            count++;
            return;
        } else {
            int column;
            // On exit column is 1 + numValuesAtHash, the next free column if one remains.
            for (column = 1; column < 1+numValuesAtHash; column++) {
                if (value == values[hash][column]) {
                    // already stored exit
                    return;
                }
            }
            // Reached with column 3 when the bucket already holds two other values. With 11
            // buckets, adding 0, 11 and 22 fills bucket 0, and the third value triggers growth to
            // 31, where they land in buckets 0, 11 and 22.
            if (column < VALUE_COUNT) {
                values[hash][column] = value;
                values[hash][0]++;
                count++;
                return;
            } else {
                expand();
                // Retries against the larger table; if that bucket is full again, growth repeats.
                safeAdd(value);
            }
        }
    }

    boolean contains(int value) {
        int hash = Math.floorMod(value, values.length);
        int numValuesAtHash = values[hash][0];
        if (numValuesAtHash == 0) {
            return false;
        } else {
            // Only the filled columns are compared, so leftover zeros in unused columns cannot
            // match.
            for (int column = 1; column < 1+numValuesAtHash; column++) {
                if (value == values[hash][column]) {
                    return true;
                }
            }
            return false;
        }
    }

    int size() {
        return count;
    }

    /**
     * idx is the bucket and column the last column returned in it; once a bucket is used up, next()
     * skips to the following non-empty one.
     */
    IntIterator iterator() {
        return new IntIterator() {

            int idx = 0;
            int column = 0;
            
            int numReturned = 0;

            @Override
            public boolean hasNext() {
                return numReturned < count;
            }

            @Override
            public int next() {
                // Values remain in the current bucket, so column advances and the next one is
                // returned.
                if(column < values[idx][0]) {
                    numReturned++;
                    column++;
                    return values[idx][column];
                } else {
                    column = 0;
                    idx++;
                    // Skips empty buckets and relies on hasNext being true, so that a filled
                    // bucket remains ahead.
                    while(values[idx][0] == 0) {
                        idx++;
                    }
                    numReturned++;
                    column++;
                    return values[idx][column];
                }
            }

            
        };
    }

    private void expand() {
        int newCapacity = Primes.getNextHigherSparsePrime(values.length + 1);
        
        // Reports each growth on standard output.
        System.out.println("Capacity = " + newCapacity + " for count = " + count);
        
        int[][] newValues = new int[newCapacity][VALUE_COUNT];
        int[][] oldValues = values;
        values = newValues;
        int oldCount = count;
        for (int i = 0; i < oldValues.length; i++) {
            int[] valuesAtHash = oldValues[i];
            for(int h = 1; h < 1 + valuesAtHash[0]; h++) {
                // add raises count for each value it re-adds, so count is restored afterwards.
                add(valuesAtHash[h]);
            }
        }
        count = oldCount;
    }

}
