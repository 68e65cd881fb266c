/*
 * Holds a Take5 dictionary that can gain entries at runtime and answers every ITake5Dictionary
 * call from it. Entries go through add into a UserDictionaryLineBuilder. Each add also drops the
 * built dictionary and clears every registered analysis cache, so results cached from the old
 * contents are not reused. Each lookup or property method first calls buildIfNeeded, which builds
 * a fresh dictionary from all entries held by the builder when none exists, then forwards the call
 * unchanged. A run of adds therefore costs one build, paid by the next call that needs the
 * dictionary.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisCache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.Failure;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.UserDictionaryLineBuilder;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5Walker;
import com.dorrolia.rosette.internal.take5build.Take5BuildException;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This abstraction adds a layer of indirection
 * so that we can put dynamic dictionaries under caching.
 */
public class DynamicTake5Dictionary implements DynamicUserDictionary, ITake5Dictionary {
    /**
     * Null until first use and again after each add; only buildIfNeeded sets it.
     */
    private Take5Dictionary dictionary;
    private final UserDictionaryLineBuilder builder;
    /*
     * Related analysis caches that need to be cleared when entries are added
     */
    private Set<AnalysisCache<?>> analysisCaches = new HashSet<>();

    /**
     * Wrap a builder.
     * @param builder builder
     */
    public DynamicTake5Dictionary(UserDictionaryLineBuilder builder) {
        this.builder = builder;
    }

    /**
     * Register an analysis cache to be cleared when entries are added.
     * @param analysisCache cache
     */
    public void addAnalysisCache(AnalysisCache<?> analysisCache) {
        this.analysisCaches.add(analysisCache);
    }

    @Override
    public void add(String key, String... values) {
        // The dictionary is dropped and the caches are cleared before the builder is called. So
        // even if builder.add throws, the next use rebuilds from whatever the builder holds.
        this.dictionary = null; // Rebuilt lazily on next use.
        for (AnalysisCache<?> analysisCache : analysisCaches) {
            analysisCache.clear();
        }
        try {
            this.builder.add(key, values);
        } catch (Failure failure) {
            // Failure is a checked exception and this add declares none, so it is wrapped in the
            // runtime exception.
            throw new RosetteRuntimeException(failure);
        }
    }

    /**
     * Turns the builder's lines into a buffer, builds a Take5DictionaryBuilder over it and keeps
     * the result. Any of the three checked build errors becomes a RosetteRuntimeException and
     * leaves the field null, so the next call tries again.
     */
    private void buildIfNeeded() {
        if (this.dictionary == null) {
            Take5DictionaryBuilder db;
            try {
                db = new Take5DictionaryBuilder(builder.build().buildBuffer());
                this.dictionary = db.build();
            } catch (Failure | Take5BuildException | Take5Exception failure) {
                throw new RosetteRuntimeException(failure);
            }
        }
    }

    @Override
    public String getCopyright() {
        buildIfNeeded();
        return this.dictionary.getCopyright();
    }

    @Override
    public int getContentFlags() {
        buildIfNeeded();
        return this.dictionary.getContentFlags();
    }

    @Override
    public int getMinimumContentVersion() {
        buildIfNeeded();
        return dictionary.getMinimumContentVersion();
    }

    @Override
    public int getMaximumContentVersion() {
        buildIfNeeded();
        return this.dictionary.getMaximumContentVersion();
    }

    @Override
    public int maximumMatchCount() {
        buildIfNeeded();
        return this.dictionary.maximumMatchCount();
    }

    @Override
    public int maximumWordLength() {
        buildIfNeeded();
        return this.dictionary.maximumWordLength();
    }

    @Override
    public char maximumCharacter() {
        buildIfNeeded();
        return this.dictionary.maximumCharacter();
    }

    @Override
    public char minimumCharacter() {
        buildIfNeeded();
        return this.dictionary.minimumCharacter();
    }

    @Override
    public int maximumValueSize() {
        buildIfNeeded();
        return this.dictionary.maximumValueSize();
    }

    @Override
    public int wordCount() {
        buildIfNeeded();
        return this.dictionary.wordCount();
    }

    @Override
    public int indexCount() {
        buildIfNeeded();
        return this.dictionary.indexCount();
    }

    @Override
    public int fsaStateCount() {
        buildIfNeeded();
        return this.dictionary.fsaStateCount();
    }

    @Override
    public int fsaAcceptStateCount() {
        buildIfNeeded();
        return this.dictionary.fsaAcceptStateCount();
    }

    @Override
    public int fsaEdgeCount() {
        buildIfNeeded();
        return this.dictionary.fsaEdgeCount();
    }

    @Override
    public int fsaAcceptEdgeCount() {
        buildIfNeeded();
        return this.dictionary.fsaAcceptEdgeCount();
    }

    @Override
    public int perfectHashMaxHashFun() {
        buildIfNeeded();
        return this.dictionary.perfectHashMaxHashFun();
    }

    @Override
    public int perfectHashMillionsTested() {
        buildIfNeeded();
        return this.dictionary.perfectHashMillionsTested();
    }

    @Override
    public ByteBuffer getData() {
        buildIfNeeded();
        return this.dictionary.getData();
    }

    @Override
    public Date creationDate() {
        buildIfNeeded();
        return this.dictionary.creationDate();
    }

    @Override
    public Map<String, String> getMetadata() {
        buildIfNeeded();
        return this.dictionary.getMetadata();
    }

    /**
     * Settings made through setSkipBits, setSqueezeSpaces and setEntryPoint apply only to the
     * dictionary built now. A later add discards it, and nothing here carries the settings over to
     * the rebuilt one, so callers must set them again after adding entries.
     */
    @Override
    public byte[] setSkipBits(byte[] skipBits) {
        buildIfNeeded();
        return this.dictionary.setSkipBits(skipBits);
    }

    @Override
    public boolean setSqueezeSpaces(boolean squeezeSpaces) {
        buildIfNeeded();
        return this.dictionary.setSqueezeSpaces(squeezeSpaces);
    }

    @Override
    public void setEntryPoint(String name) throws Take5Exception {
        buildIfNeeded();
        this.dictionary.setEntryPoint(name);
    }

    /**
     * Lookups run against the dictionary as of the latest add, and the first lookup after an add
     * pays for the whole rebuild.
     */
    @Override
    public Take5Match matchExact(String data) {
        buildIfNeeded();
        return this.dictionary.matchExact(data);
    }

    @Override
    public Take5Match matchExact(char[] data, int offset, int length) {
        buildIfNeeded();
        return this.dictionary.matchExact(data, offset, length);
    }

    @Override
    public boolean matchExact(char[] data, int offset, int length, Take5Match result) {
        buildIfNeeded();
        return this.dictionary.matchExact(data, offset, length, result);
    }

    @Override
    public Take5Match matchLongest(String data) {
        buildIfNeeded();
        return this.dictionary.matchLongest(data);
    }

    @Override
    public Take5Match matchLongest(char[] data, int offset, int length) {
        buildIfNeeded();
        return this.dictionary.matchLongest(data, offset, length);
    }

    @Override
    public int matchMultiple(String data, Take5Match[] matches) {
        buildIfNeeded();
        return this.dictionary.matchMultiple(data, matches);
    }

    @Override
    public int matchMultiple(char[] data, int offset, int length, Take5Match[] matches) {
        buildIfNeeded();
        return this.dictionary.matchMultiple(data, offset, length, matches);
    }

    @Override
    public Take5Match advanceByChar(Take5Match m, char c) throws Take5Exception {
        buildIfNeeded();
        return dictionary.advanceByChar(m, c);
    }

    /**
     * The returned iterable comes from the dictionary built at this call. An add afterwards does
     * not change which dictionary it came from, while later calls here use the rebuilt one.
     */
    @Override
    public Iterable<String> keyIterator() {
        buildIfNeeded();
        return this.dictionary.keyIterator();
    }

    @Override
    public void walk(Take5Walker walker, Take5Match start, char[] buffer, int buflen) throws Take5Exception {
        buildIfNeeded();
        dictionary.walk(walker, start, buffer, buflen);
    }

    @Override
    public int edgeCount(int state) {
        buildIfNeeded();
        return this.dictionary.edgeCount(state);
    }

    /**
     * Internal search and walk entry points are forwarded as they are. State and index values
     * obtained before an add came from the discarded dictionary, and nothing here maps them to the
     * rebuilt one.
     */
    @Override
    public int take5SearchInternal(char[] input, int offset, int length, Take5Match match, Take5Match[] matches, int startState, int startIndex) {
        buildIfNeeded();
        return dictionary.take5SearchInternal(input, offset, length, match, matches, startState, startIndex);
    }

    @Override
    public int reverseLookup(int index, char[] buffer) throws Take5Exception {
        buildIfNeeded();
        return dictionary.reverseLookup(index, buffer);
    }

    /**
     * Arguments pass by position to the built dictionary's walkInternal, so the parameter names
     * here need not match those in ITake5Dictionary.
     */
    @Override
    public void walkInternal(Take5Walker w, Take5Match m, char[] buffer, int buflen, int state, int index, int i) throws Take5Exception {
        buildIfNeeded();
        dictionary.walkInternal(w, m, buffer, buflen, state, index, i);
    }
}
