/*
 * Holds a fixed table of sparse primes, each roughly three times the previous, built on first use.
 * getNextHigherSparsePrime returns the first entry strictly above its argument, and the int
 * collections use it to size their tables when they grow.
 */
package org.quarevik.core.collections;

public class Primes {
    
    private static int[] primes;
    private static int[] sparsePrimes;
    
    public static int[] primes() {
        if (primes == null) {
            init();
        }
        return primes;
    }
    
    private static void init() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public static int[] sparsePrimes() {
        if (sparsePrimes == null) {
            initSparsePrimes();
        }
        return sparsePrimes;
    }
    
    private static void initSparsePrimes() {
        sparsePrimes = new int[] {11, 31, 97, 281, 727, 2029, 6113, 18049, 54013, 162017, 486023, 1458011, 4374059, 13122191, 39366583, 118099757, 356299273, 1062897859};
    }
    
    /**
     * Strictly greater: 11 gives 31 and 10 gives 11, while any argument at or above 1062897859
     * throws.
     */
    public static int getNextHigherSparsePrime(int v) {
        int[] sp = sparsePrimes();
        for(int i = 0; i < sp.length; i++) {
            if (sp[i] > v) {
                return sp[i];
            }
        }
        throw new RuntimeException("No sparse integer primes higher than "+v);
    }
    
}
