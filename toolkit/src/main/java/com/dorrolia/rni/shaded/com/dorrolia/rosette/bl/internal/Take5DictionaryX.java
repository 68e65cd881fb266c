/*
 * Adapts a Take5Dictionary to the ITake5Dictionary interface by forwarding each method, with the
 * same arguments, to one wrapped instance and returning its result untouched. The wrapper keeps no
 * state beyond that reference, so settings applied through the setters land on the wrapped
 * dictionary and are seen by every other holder of it. Checked Take5Exception from the wrapped
 * object propagates unchanged, and no argument is validated here.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5Walker;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

/**
 * Exposes a Take5Dictionary through {@link ITake5Dictionary}, delegating every call to it.
 */
public class Take5DictionaryX implements ITake5Dictionary {
    /**
     * The dictionary that we wrap.
     */
    protected Take5Dictionary dictionary;

    /**
     * Wrap a dictionary.
     * @param dictionary the dictionary.
     */
    public Take5DictionaryX(Take5Dictionary dictionary) {
        // The reference is stored as given, without a null check; a null dictionary would make
        // each later call throw NullPointerException.
        this.dictionary = dictionary;
    }

    @Override
    public String getCopyright() {
        return dictionary.getCopyright();
    }

    @Override
    public int getContentFlags() {
        return dictionary.getContentFlags();
    }

    @Override
    public int getMinimumContentVersion() {
        return dictionary.getMinimumContentVersion();
    }

    @Override
    public int getMaximumContentVersion() {
        return dictionary.getMaximumContentVersion();
    }

    @Override
    public int maximumMatchCount() {
        return dictionary.maximumMatchCount();
    }

    @Override
    public int maximumWordLength() {
        return dictionary.maximumWordLength();
    }

    @Override
    public char maximumCharacter() {
        return dictionary.maximumCharacter();
    }

    @Override
    public char minimumCharacter() {
        return dictionary.minimumCharacter();
    }

    @Override
    public int maximumValueSize() {
        return dictionary.maximumValueSize();
    }

    @Override
    public int wordCount() {
        return dictionary.wordCount();
    }

    @Override
    public int indexCount() {
        return dictionary.indexCount();
    }

    @Override
    public int fsaStateCount() {
        return dictionary.fsaStateCount();
    }

    @Override
    public int fsaAcceptStateCount() {
        return dictionary.fsaAcceptStateCount();
    }

    @Override
    public int fsaEdgeCount() {
        return dictionary.fsaEdgeCount();
    }

    @Override
    public int fsaAcceptEdgeCount() {
        return dictionary.fsaAcceptEdgeCount();
    }

    @Override
    public int perfectHashMaxHashFun() {
        return dictionary.perfectHashMaxHashFun();
    }

    @Override
    public int perfectHashMillionsTested() {
        return dictionary.perfectHashMillionsTested();
    }

    @Override
    public ByteBuffer getData() {
        // Hands back the buffer object the dictionary returns; no copy or duplicate is made here,
        // so position and limit changes by the caller act on that object.
        return dictionary.getData();
    }

    @Override
    public Date creationDate() {
        return dictionary.creationDate();
    }

    @Override
    public Map<String, String> getMetadata() {
        return dictionary.getMetadata();
    }

    @Override
    public byte[] setSkipBits(byte[] skipBits) {
        // The array reference is forwarded, not copied, and the returned array comes straight from
        // the dictionary.
        return dictionary.setSkipBits(skipBits);
    }

    @Override
    public boolean setSqueezeSpaces(boolean squeezeSpaces) {
        return dictionary.setSqueezeSpaces(squeezeSpaces);
    }

    @Override
    public void setEntryPoint(String base) throws Take5Exception {
        // The setting is applied to the wrapped dictionary, so it affects later matches made
        // through this wrapper and through any other code sharing that dictionary; a
        // Take5Exception it throws reaches the caller unwrapped.
        dictionary.setEntryPoint(base);
    }

    @Override
    public Take5Match matchExact(String data) {
        return dictionary.matchExact(data);
    }

    @Override
    public Take5Match matchExact(char[] data, int offset, int length) {
        return dictionary.matchExact(data, offset, length);
    }

    @Override
    public boolean matchExact(char[] data, int offset, int length, Take5Match result) {
        // Unlike the two overloads above, this one takes a caller-supplied Take5Match and returns
        // a boolean instead of a match object; both go to and come from the dictionary directly.
        return dictionary.matchExact(data, offset, length, result);
    }

    @Override
    public Take5Match matchLongest(String data) {
        return dictionary.matchLongest(data);
    }

    @Override
    public Take5Match matchLongest(char[] data, int offset, int length) {
        return dictionary.matchLongest(data, offset, length);
    }

    @Override
    public int matchMultiple(String data, Take5Match[] results) {
        return dictionary.matchMultiple(data, results);
    }

    @Override
    public int matchMultiple(char[] data, int offset, int length, Take5Match[] results) {
        // The offset and length are forwarded without range checks against data or results; any
        // bounds handling is left to the dictionary.
        return dictionary.matchMultiple(data, offset, length, results);
    }

    @Override
    public Take5Match advanceByChar(Take5Match prev, char c) throws Take5Exception {
        return dictionary.advanceByChar(prev, c);
    }

    @Override
    public Iterable<String> keyIterator() {
        // The Iterable is the dictionary's own; no wrapping or copying happens here.
        return dictionary.keyIterator();
    }

    @Override
    public void walk(Take5Walker w, Take5Match m, char[] buffer, int buflen) throws Take5Exception {
        dictionary.walk(w, m, buffer, buflen);
    }

    @Override
    public int edgeCount(int index) {
        return dictionary.edgeCount(index);
    }

    @Override
    public int take5SearchInternal(char[] data, int offset, int length,
                                   Take5Match info, Take5Match[] results, int startState, int startIndex) {
        // All seven arguments, including startState and startIndex, are forwarded in the same
        // order and unchecked.
        return dictionary.take5SearchInternal(data, offset, length, info, results, startState, startIndex);
    }

    @Override
    public int reverseLookup(int index, char[] buffer) throws Take5Exception {
        return dictionary.reverseLookup(index, buffer);
    }

    @Override
    public void walkInternal(Take5Walker w, Take5Match m, char[] buffer, int buflen, int state, int index,
                             int i) throws Take5Exception {
        // Forwards the walker, match, buffer and the three position arguments unchanged; any
        // Take5Exception raised during the walk propagates to the caller.
        dictionary.walkInternal(w, m, buffer, buflen, state, index, i);
    }
}
