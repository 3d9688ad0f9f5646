/*
 * Evaluates an English arithmetic phrase such as "thirty-eight plus four" and returns the result
 * as an int. calculate lowercases the text and finds the first operator word with the shared
 * static regex. It then parses the text on each side with parseWordNumber, which looks words up in
 * the shared static map. Finally it applies the operator in long arithmetic and narrows the result
 * to int.
 */
package org.quarevik.ai_test;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestAImplementation_Claude {
    
    /**
     * Word-to-value table. "hundred" and every value of 1000 or more act as multipliers in
     * parseWordNumber rather than being added.
     */
    private static final Map<String, Long> WORD_TO_NUMBER = new HashMap<>();
    /**
     * The operator must have whitespace on both sides, so an operator spelled inside a longer word
     * does not match. The two-word operators need exactly one space between their words.
     */
    private static final Pattern OPERATION_PATTERN;
    
   
    static {
        // Initialize number word mappings
        WORD_TO_NUMBER.put("zero", 0L);
        WORD_TO_NUMBER.put("one", 1L);
        WORD_TO_NUMBER.put("two", 2L);
        WORD_TO_NUMBER.put("three", 3L);
        WORD_TO_NUMBER.put("four", 4L);
        WORD_TO_NUMBER.put("five", 5L);
        WORD_TO_NUMBER.put("six", 6L);
        WORD_TO_NUMBER.put("seven", 7L);
        WORD_TO_NUMBER.put("eight", 8L);
        WORD_TO_NUMBER.put("nine", 9L);
        WORD_TO_NUMBER.put("ten", 10L);
        WORD_TO_NUMBER.put("eleven", 11L);
        WORD_TO_NUMBER.put("twelve", 12L);
        WORD_TO_NUMBER.put("thirteen", 13L);
        WORD_TO_NUMBER.put("fourteen", 14L);
        WORD_TO_NUMBER.put("fifteen", 15L);
        WORD_TO_NUMBER.put("sixteen", 16L);
        WORD_TO_NUMBER.put("seventeen", 17L);
        WORD_TO_NUMBER.put("eighteen", 18L);
        WORD_TO_NUMBER.put("nineteen", 19L);
        WORD_TO_NUMBER.put("twenty", 20L);
        WORD_TO_NUMBER.put("thirty", 30L);
        WORD_TO_NUMBER.put("forty", 40L);
        WORD_TO_NUMBER.put("fifty", 50L);
        WORD_TO_NUMBER.put("sixty", 60L);
        WORD_TO_NUMBER.put("seventy", 70L);
        WORD_TO_NUMBER.put("eighty", 80L);
        WORD_TO_NUMBER.put("ninety", 90L);
        WORD_TO_NUMBER.put("hundred", 100L);
        WORD_TO_NUMBER.put("thousand", 1000L);
        WORD_TO_NUMBER.put("million", 1000000L);
        WORD_TO_NUMBER.put("billion", 1000000000L);
        WORD_TO_NUMBER.put("trillion", 1000000000000L);
        
        // Pattern to match operations (case insensitive)
        OPERATION_PATTERN = Pattern.compile("\\s+(plus|minus|times|multiplied by|divided by)\\s+", 
                                          Pattern.CASE_INSENSITIVE);
    }
    
    public int calculate(String expression) {
        expression = expression.toLowerCase().trim();
        
        // Find the operation
        Matcher matcher = OPERATION_PATTERN.matcher(expression);
        // Only the first operator is used. In "one plus two plus three" the right side becomes
        // "two plus three", and parsing it throws on the unknown word "plus".
        if (!matcher.find()) {
            throw new IllegalArgumentException("No valid operation found in: " + expression);
        }
        
        String operation = matcher.group(1).toLowerCase();
        
        // Split expression into left and right parts
        String leftPart = expression.substring(0, matcher.start()).trim();
        String rightPart = expression.substring(matcher.end()).trim();
        
        // Parse both numbers
        long left = parseWordNumber(leftPart);
        long right = parseWordNumber(rightPart);
        
        // Perform the operation
        long result = switch (operation) {
            case "plus" -> left + right;
            case "minus" -> left - right;
            case "times", "multiplied by" -> left * right;
            // Long division truncates toward zero; for example, 122 / 61 = 2. A right side of
            // "zero" throws ArithmeticException.
            case "divided by" -> left / right;  // Integer division
            default -> throw new IllegalArgumentException("Unknown operation: " + operation);
        };
        
        // The cast keeps the low 32 bits, so a result outside the int range wraps instead of
        // failing.
        return (int) result;
    }
    
    /**
     * Builds the value in two accumulators. current holds the group below the next
     * thousand-or-larger scale word, and result holds the groups already closed by such a word.
     */
    private long parseWordNumber(String words) {
        if (words == null || words.isEmpty()) {
            // An empty side counts as 0.
            return 0;
        }
        
        // Hyphens become spaces first, so "twenty-eight" yields the tokens twenty and eight. Then
        // " and " is removed, so "two hundred and twenty-eight" parses.
        words = words.toLowerCase().replace("-", " ").replace(" and ", " ").trim();
        String[] tokens = words.split("\\s+");
        
        long result = 0;
        long current = 0;
        
        for (String token : tokens) {
            if (token.isEmpty()) continue;
            
            Long value = WORD_TO_NUMBER.get(token);
            if (value == null) {
                throw new IllegalArgumentException("Unknown number word: " + token);
            }
            
            // value unboxes here, so this is a numeric comparison. "nine hundred three" goes 9,
            // then 9 × 100 = 900, then 900 + 3 = 903. A bare "hundred" starts from 1 and gives
            // 100.
            if (value == 100) {
                if (current == 0) {
                    current = 1;
                }
                current *= 100;
            } else if (value >= 1000) {
                if (current == 0) {
                    current = 1;
                }
                current *= value;
                result += current;
                current = 0;
            } else {
                // Units, teens and tens add into the open group, e.g. twenty then eight gives 28.
                current += value;
            }
        }
        
        // Adds the last group, which no scale word closed.
        result += current;
        return result;
    }
}
