/*
 * Runs four spoken-arithmetic phrases through TestAImplementation_Claude.calculate and throws on
 * the first wrong answer; finishing silently means all four matched.
 */
package org.quarevik.ai_test;

public class TestA {
    
    public static void main(String[] args) {
        
        TestAImplementation_Claude p = new TestAImplementation_Claude();
        
        if(p.calculate("thirty-eight plus four") != 42) throw new RuntimeException("Test Failure");
        if(p.calculate("one hundred twenty two divided by sixty-one") != 2) throw new RuntimeException("Test Failure");
        if(p.calculate("Eight minus Nine Hundred three") != -895) throw new RuntimeException("Test Failure");
        // The parser drops "and" and splits "twenty-eight" at the hyphen, so this is 228 times 14
        // = 3192.
        if(p.calculate("two hundred and twenty-eight times fourteen") != 3192) throw new RuntimeException("Test Failure");
    }    
}
