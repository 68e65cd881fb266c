/*
 * Declares the Take5 dictionary operations that callers use, so code written against it can be
 * handed a DynamicTake5Dictionary, which forwards each call to a Take5Dictionary it rebuilds after
 * entries are added. The methods fall into properties of the built data, settings, lookups, and
 * low-level search and walk entry points.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5Walker;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

/**
 * Duplicates the parts of Take5Dictionary that we use or that we use under caching.
 *
 */
public interface ITake5Dictionary {
    String getCopyright();

    int getContentFlags();

    int getMinimumContentVersion();

    int getMaximumContentVersion();

    int maximumMatchCount();

    int maximumWordLength();

    char maximumCharacter();

    char minimumCharacter();

    int maximumValueSize();

    int wordCount();

    int indexCount();

    int fsaStateCount();

    int fsaAcceptStateCount();

    int fsaEdgeCount();

    int fsaAcceptEdgeCount();

    int perfectHashMaxHashFun();

    int perfectHashMillionsTested();

    ByteBuffer getData();

    Date creationDate();

    Map<String, String> getMetadata();

    /**
     * Setters act on the instance they are called on. On DynamicTake5Dictionary that is the
     * dictionary built now, which an add replaces.
     */
    byte[] setSkipBits(byte[] skipBits);

    boolean setSqueezeSpaces(boolean squeezeSpaces);

    void setEntryPoint(String name) throws Take5Exception;

    Take5Match matchExact(String data);

    Take5Match matchExact(char[] data, int offset, int length);

    boolean matchExact(char[] data, int offset, int length, Take5Match result);

    Take5Match matchLongest(String data);

    Take5Match matchLongest(char[] data, int offset, int length);

    int matchMultiple(String data, Take5Match[] matches);

    int matchMultiple(char[] data, int offset, int length, Take5Match[] matches);

    Take5Match advanceByChar(Take5Match m, char c) throws Take5Exception;

    Iterable<String> keyIterator();

    void walk(Take5Walker walker, Take5Match start, char[] buffer, int buflen) throws Take5Exception;

    int edgeCount(int state);

    int take5SearchInternal(char[] input, int offset, int length, Take5Match match, Take5Match[] matches, int startState, int startIndex);

    int reverseLookup(int index, char[] buffer) throws Take5Exception;
    /**
     * These parameter names differ from those in DynamicTake5Dictionary's implementation; only the
     * order of the arguments carries meaning.
     */
    void walkInternal(Take5Walker w, Take5Match m,
                      char[] eBuf, int eBufPos, int start, int eBufLength,
                      int forLength) throws Take5Exception;
}
