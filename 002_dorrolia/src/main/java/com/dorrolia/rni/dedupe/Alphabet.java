/*
 * Assigns dense, zero-based indices to the distinct characters of a string and to every ordered
 * pair of them, and maps indices back again through parallel maps and lists.
 */
package com.dorrolia.rni.dedupe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minor abstraction of a set of characters, plus pairs of characters,
 * and helper methods for converting to and from indices.
 */
class Alphabet {
    final Map<Character, Integer> characterToInteger = new HashMap<>();
    final List<Character> integerToCharacter = new ArrayList<>();

    final Map<String, Integer> bigramToInteger = new HashMap<>();
    final List<String> integerToBigram = new ArrayList<>();

    final int size;
    final int numberOfBigrams;

    /**
     * For input "ab" the characters become a=0, b=1 and the bigrams aa=0, ab=1, ba=2, bb=3;
     * repeated input characters are skipped, so with d distinct characters numberOfBigrams is d*d.
     */
    Alphabet(String alphabet) {
        char[] chars = alphabet.toCharArray();
        for (char ic: chars) {
            add(ic);
            for (char jc: chars) {
                add(new String(new char[] {ic, jc}));
            }
        }
        size = characterToInteger.size();
        numberOfBigrams = bigramToInteger.size();
    }

    private void add(char c) {
        Character co = c;
        if (!characterToInteger.containsKey(co)) {
            characterToInteger.put(co, characterToInteger.size());
            integerToCharacter.add(co);
        }
    }

    private void add(String s) {
        if (!bigramToInteger.containsKey(s)) {
            bigramToInteger.put(s, bigramToInteger.size());
            integerToBigram.add(s);
        }
    }

    /**
     * An unknown character makes get return null, and unboxing that null throws
     * NullPointerException.
     */
    int charToIndex(char c) {
        return characterToInteger.get(c);
    }

    char indexToChar(int i) {
        return integerToCharacter.get(i);
    }

    int bigramToIndex(String s) {
        return bigramToInteger.get(s);
    }

    String indexToBigram(int i) {
        return integerToBigram.get(i);
    }

}
