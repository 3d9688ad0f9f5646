/*
 * simpleMethod always prints "Greater", since 5 + 10 exceeds 10, and adds 45 (the sum of 0 through
 * 9) to the count field on each call. getCounts labels each character of its input and records
 * every label it meets. The label for 'a' depends on count, so after two simpleMethod calls (count
 * 90, above 50) it changes from "Early Alphabet Start" to "Alphabet Start".
 */
package org.quarevik.core.code;

import java.util.HashMap;
import java.util.Map;

public class TestFile {
    private int count = 0;
    
    public void simpleMethod() {
        int x = 5;
        int y = 10;
        int sum = x + y;
        
        if (sum > 10) {
            System.out.println("Greater");
        }
        
        for (int i = 0; i < 10; i++) {
            count += i;
        }
    }
    
    public Map<String, Integer> getCounts(String chars) {
        String alphaStart = "Alphabet Start";
        // A null chars fails here, before the try, so the exception reaches the caller.
        char[] dst = new char[chars.length()];
        Map<String, Integer> counts = new HashMap<>();
        synchronized (this) {
            chars.getChars(0, chars.length(), dst, 0);
            try {
                for (char c : dst) {
                    String s;
                    switch (c) {
                        case 'a' -> {
                            if (count > 50) {
                                s = alphaStart;
                            } else {
                                s = "Early " + alphaStart;
                            }
                        }
                        case 'z' -> s = "Alphabet End";
                        default -> s = "Just Another Letter";
                    }
                    // The stored value is always 1, so it marks presence rather than counting:
                    // "aaz" with count 0 gives {"Early Alphabet Start"=1, "Alphabet End"=1}.
                    counts.computeIfAbsent(s, (k) -> {
                        return 1;
                    });
                }                
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                System.out.println("Bad arguments!");
            }
        }
        return counts;
    }
}
