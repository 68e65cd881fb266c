/*
 * Presents the chars from start to start + length as a CharacterIterator whose indices run from 0
 * to length, which hides the buffer offset from callers.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import java.text.CharacterIterator;

/**
 * CharacterIterator over a region of a char buffer.
 *
 */
public class BufferCharacterIterator implements CharacterIterator {

    /**
     * Relative to start; a value equal to length means past the end, where current returns DONE.
     */
    private int current; // 0-offset
    private char[] text;
    private int start;
    private int length;

    public BufferCharacterIterator(char[] text, int start, int length) {
        this.text = text;
        this.start = start;
        this.length = length;
    }

    @Override
    public BufferCharacterIterator clone() {
        try {
            BufferCharacterIterator clone = (BufferCharacterIterator) super.clone();
            // The clone gets its own copy of the whole array, not only of the region.
            clone.text = text.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public char current() {
        if (current >= length) {
            return DONE;
        }
        return text[current + start];
    }

    @Override
    public char first() {
        current = 0;
        return current();
    }

    @Override
    public int getBeginIndex() {
        return 0;
    }

    @Override
    public int getEndIndex() {
        return length;
    }

    @Override
    public int getIndex() {
        return current;
    }

    @Override
    public char last() {
        // For an empty region this leaves current at 0, which equals length, so DONE is returned.
        current = Math.max(0, length - 1);
        return current();
    }

    @Override
    public char next() {
        current++;
        // The index is clamped at length, so repeated next calls stay at the end.
        if (current >= length) {
            current = length;
            return DONE;
        }
        return current();
    }

    @Override
    public char previous() {
        // At the first position previous returns DONE and leaves the index unchanged.
        if (current == 0) {
            return DONE;
        }
        current--;
        return current();
    }

    @Override
    public char setIndex(int position) {
        // length itself is accepted as the end position.
        if (position < 0 || position > length) {
            throw new IllegalArgumentException();
        }
        current = position;
        return current();
    }
}
