package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import java.text.CharacterIterator;

/**
 * CharacterIterator around a region of a char[]. Indexes are relative to the start of the region.
 *
 * @deprecated
 */
@Deprecated
public class BufferCharacterIterator implements CharacterIterator {
    /**
     * Region-relative position, kept within 0..length; length itself is the end position, where
     * current() returns DONE.
     */
    private int current;
    private char[] text;
    private int start;
    private int length;

    /**
     * Use this to describe the region you want wrapped as a
     * CharacterIterator.
     *
     * @param text
     *            a character buffer
     * @param start
     *            where in the text to start.
     * @param length
     *            how many characters in the text to bring along
     */
    public BufferCharacterIterator(char[] text, int start, int length) {
        // Bounds are not checked here. A region running past the array fails with
        // ArrayIndexOutOfBoundsException only when current() reads it.
        this.text = text;
        this.start = start;
        this.length = length;
    }

    /* (non-Javadoc)
     * @see java.text.CharacterIterator#clone()
     */
    @Override
    public Object clone() {
        try {
            BufferCharacterIterator clone = (BufferCharacterIterator) super.clone();
            // The whole array is copied, not just the region, so start and length stay valid in
            // the clone and it does not see later writes to the caller's buffer. Position carries
            // over from super.clone().
            clone.text = this.text.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // CharacterIterator extends Cloneable, so super.clone() does not throw here.
            throw new RuntimeException(e);
        }
    }

    /** Returns the char this.current is pointing to, or DONE if we are
     * off the end.
     *
     * @see java.text.CharacterIterator#current()
     */
    @Override
    public char current() {
        if (this.current >= this.length) {
            return CharacterIterator.DONE;
        }
        // Maps region index to array index, e.g. start 5 and current 2 read text[7].
        return this.text[this.current + this.start];
    }

    /* (non-Javadoc)
     * @see java.text.CharacterIterator#first()
     */
    @Override
    public char first() {
        this.current = 0;
        return this.current();
    }

    /* (non-Javadoc)
     * @see java.text.CharacterIterator#getBeginIndex()
     */
    @Override
    public int getBeginIndex() {
        return 0;
    }

    /* (non-Javadoc)
     * @see java.text.CharacterIterator#getEndIndex()
     */
    @Override
    public int getEndIndex() {
        return this.length;
    }

    /* (non-Javadoc)
     * @see java.text.CharacterIterator#getIndex()
     */
    @Override
    public int getIndex() {
        return this.current;
    }

    /* (non-Javadoc)
     * @see java.text.CharacterIterator#last()
     */
    @Override
    public char last() {
        // an empty region has no last character; stay at the end index
        this.current = this.length > 0 ? this.length - 1 : this.length;
        return this.current();
    }

    /**
     * Move this.current forward, and return what's there, or
     * DONE if you are off the end.
     *
     * @see java.text.CharacterIterator#next()
     */
    @Override
    public char next() {
        this.current++;
        if (this.current >= this.length) {
            // Pinning at length leaves the iterator at the end index, so a following previous()
            // returns the last character.
            this.current = this.length; // don't creep past the end
            return CharacterIterator.DONE;
        }
        return this.current();
    }

    /** Move this.current back and return what's there, or DONE if we are already at the beginning.
     *
     * @see java.text.CharacterIterator#previous()
     */
    @Override
    public char previous() {
        // Position stays at 0; current never goes negative.
        if (this.current == 0) {
            return CharacterIterator.DONE;
        }
        this.current--;
        return this.current();
    }

    /**
     * Move the this.current position, and return what's there. Allowed range is 0 .. this.length Complain otherwise.
     *
     * @see java.text.CharacterIterator#setIndex(int)
     */
    @Override
    public char setIndex(int position) {
        // length is accepted as the end position, where the returned char is DONE.
        if (position < 0 || position > this.length) {
            throw new IllegalArgumentException();
        }
        this.current = position;
        return this.current();
    }

}
