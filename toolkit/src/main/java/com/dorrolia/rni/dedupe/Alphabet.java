/*
 * Gives each distinct character of the given string a dense index in first-seen order, and indexes
 * every two-character string built from those characters the same way. Repeated characters are
 * skipped, so the bigram count is always size squared. For example, "ab" yields a=0 and b=1, and
 * aa=0, ab=1, ba=2, bb=3.
 */
package com.dorrolia.rni.dedupe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assigns dense indices to the characters of a given alphabet and to
 * every bigram formed from two of those characters.
 */
class Alphabet {
    final Map<Character, Integer> characterToInteger = new HashMap<>();
    final List<Character> integerToCharacter = new ArrayList<>();
    final Map<String, Integer> bigramToInteger = new HashMap<>();
    final List<String> integerToBigram = new ArrayList<>();

    final int size;
    final int numberOfBigrams;

    Alphabet(String alphabet) {
        char[] chars = alphabet.toCharArray();
        for (char first : chars) {
            add(first);
            for (char second : chars) {
                add(new String(new char[]{first, second}));
            }
        }
        // Both sizes are read after the loops end, because both maps grow while the loops run.
        this.size = this.characterToInteger.size();
        this.numberOfBigrams = this.bigramToInteger.size();
    }

    private void add(char character) {
        if (!characterToInteger.containsKey(character)) {
            characterToInteger.put(character, characterToInteger.size());
            integerToCharacter.add(character);
        }
    }

    private void add(String bigram) {
        if (!bigramToInteger.containsKey(bigram)) {
            bigramToInteger.put(bigram, bigramToInteger.size());
            integerToBigram.add(bigram);
        }
    }

    int charToIndex(char c) {
        // A character outside the alphabet gets null from the map, and unboxing that null throws
        // NullPointerException. The same holds for bigramToIndex.
        return characterToInteger.get(c);
    }

    char indexToChar(int i) {
        return integerToCharacter.get(i);
    }

    int bigramToIndex(String bigram) {
        return bigramToInteger.get(bigram);
    }

    String indexToBigram(int i) {
        return integerToBigram.get(i);
    }
}
