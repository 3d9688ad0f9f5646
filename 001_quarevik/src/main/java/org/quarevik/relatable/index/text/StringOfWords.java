/*
 * Breaks a string into runs of letters and runs of digits, and hands each run out as an
 * IntIterator over its char codes, capped at five chars. indexableTreePathPermutations yields a
 * path from every letter or digit position, so each infix of up to five chars begins some path;
 * searchPaths yields one path per run. Each iterator is a single field reused on every pass, and
 * each path returned is the same StringToIntIterable reset in place, so a caller must finish
 * reading one path before asking for the next and run one traversal at a time.
 */
package org.quarevik.relatable.index.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.quarevik.core.collections.IntIterator;

public class StringOfWords {
    private String words;
    private StringToIntIterable stringToIntIterable = new StringToIntIterable();
    private WordsToPaths wordsToPaths = new WordsToPaths();
    private FullTextToPaths fullTextToPaths = new FullTextToPaths();

    public StringOfWords(String words) {
        this.words = words;
    }

    public String words() {
        return words;
    }

    private static boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    /**
     * Iterates the characters of a single word or number, up to a maximum length.
     */
    private class StringToIntIterable implements IntIterator {
        private String text;
        private int index = 0;
        /**
         * Decided on the first hasNext at the start position: a letter there makes the run
         * letters-only, and anything else makes it digits-only.
         */
        private boolean isWord = false;
        private int countReturned = 0;
        private int maxLength;
        private int start;

        /**
         * Rewinds to start with a fresh length budget and clears the kind of run, so the next
         * hasNext decides it again.
         */
        void setStringToIterate(String text, int start, int maxLength) {
            this.text = text;
            this.index = start;
            this.maxLength = maxLength;
            isWord = false;
            countReturned = 0;
            this.start = start;
        }

        @Override
        public boolean hasNext() {
            // Stops after maxLength chars, at the end of the text, or at the first char of the
            // other kind; for example "ab12" read from 0 with limit 5 yields 'a' and 'b'.
            if (countReturned >= maxLength)
                return false;
            if (index >= text.length())
                return false;
            char ch = text.charAt(index);
            if (index == start) {
                if (Character.isLetter(ch))
                    isWord = true;
            }
            if (isWord) {
                if (!Character.isLetter(ch))
                    return false;
            } else if (!isDigit(ch))
                return false;
            return (index < text.length());
        }

        @Override
        public int next() {
            // Assumes hasNext returned true, since it does no bounds or kind check of its own.
            countReturned++;
            return text.charAt(index++);
        }
    }


    /**
     * Yields one path per word or number in the string.
     */
    private class WordsToPaths implements Iterable<IntIterator>, Iterator<IntIterator> {
        private int index = 0;
        private int wordStart = 0;
        /**
         * Kind of the current run, set only by hasNext from the char at index, so hasNext must run
         * before each next.
         */
        private boolean isAlpha = true;

        @Override
        public Iterator<IntIterator> iterator() {
            // Restarts at the first letter or digit, so every call to iterator() rescans the same
            // string with this same object.
            index = 0;
            index = findWordStart();
            wordStart = index;
            return this;
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = (index < words.length());
            if (hasNext) {
                isAlpha = Character.isLetter(words.charAt(index));
            }
            return hasNext;
        }

        @Override
        public IntIterator next() {
            // Moves index past chars of the run's kind; at the first other char it returns the run
            // and skips ahead to the next run start, so "hello world42" gives "hello", "world",
            // "42", and "searching" is read as "searc" under the five-char limit.
            while (index < words.length()) {
                char c = words.charAt(index);
                boolean isCurrentCharAlpha = Character.isLetter(c);
                boolean isCurrentCharDigit = isDigit(c);
                if ((isAlpha && isCurrentCharAlpha) || (!isAlpha && isCurrentCharDigit)) {
                    index++;
                    continue;
                } else if (index > wordStart) {
                    stringToIntIterable.setStringToIterate(words, wordStart, 5);
                    IntIterator result = stringToIntIterable;
                    index = findWordStart();
                    wordStart = index;
                    return result;
                }
            }
            // The end of the text was reached with a run still pending, so it is returned; with
            // nothing pending, next was called past the end.
            if (index > wordStart) {
                stringToIntIterable.setStringToIterate(words, wordStart, 5);
                IntIterator result = stringToIntIterable;
                if (index < words.length()) {
                    index = findWordStart();
                    wordStart = index;
                }
                return result;
            }
            throw new NoSuchElementException();

        }

        /**
         * Skips chars that are neither letters nor digits and returns words.length() when none
         * remain.
         */
        private int findWordStart() {
            if (index >= words.length())
                return index;
            char ch = words.charAt(index);
            while ((!Character.isLetter(ch)) && (!isDigit(ch))) {
                index++;
                if (index >= words.length())
                    return index;
                ch = words.charAt(index);
            }
            return index;
        }
    }

    /**
     * Yields a path starting at every position inside words, so any infix is a path prefix.
     */
    private class FullTextToPaths implements Iterable<IntIterator>, Iterator<IntIterator> {
        private int index = 0;
        private int endOfWord = 0;

        @Override
        public Iterator<IntIterator> iterator() {
            index = 0;
            endOfWord = 0;
            return this;
        }

        @Override
        public boolean hasNext() {
            if (index >= words.length())
                return false;
            // Skips to the next letter or digit before each path; next sets endOfWord to index, so
            // this loop runs again on every call.
            while (endOfWord <= index) {
                char ch = words.charAt(index);
                while ((!Character.isLetter(ch)) && (!isDigit(ch))) {
                    index++;
                    if (index >= words.length())
                        return false;
                    ch = words.charAt(index);
                }
                findEndOfWord();
            }
            return (index < words.length());
        }

        @Override
        public IntIterator next() {
            // Starts a path at the current position and moves on by one, so "ab12" gives paths
            // from positions 0, 1, 2 and 3: "ab", "b", "12", "2".
            stringToIntIterable.setStringToIterate(words, index++, 5);
            endOfWord = index;
            return stringToIntIterable;
        }

        /**
         * Scans from index to the first char that is neither a letter nor a digit, or to the end
         * of the text.
         */
        private void findEndOfWord() {
            endOfWord = index;
            char ch = words.charAt(endOfWord);
            while ((Character.isLetter(ch)) || (isDigit(ch))) {
                endOfWord++;
                if (endOfWord >= words.length())
                    return;
                ch = words.charAt(endOfWord);
            }
        }

    }

    Iterable<IntIterator> indexableTreePathPermutations() {
        return fullTextToPaths;
    }
    Iterable<IntIterator> searchPaths() {
        return wordsToPaths;
    }
}
