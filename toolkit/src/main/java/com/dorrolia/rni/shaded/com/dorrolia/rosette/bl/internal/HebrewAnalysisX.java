/*
 * Extends the Hebrew analysis with ordered prefix and suffix lists, which take part in equality,
 * hashing and the map view from getDelegate. Callers can read the lists only as immutable copies
 * and can change them only through addPrefix and addSuffix.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DelegatingMap;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.HebrewAnalysis;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An extension of HebrewAnalysis that carries prefixes and suffixes.
 */
public class HebrewAnalysisX extends HebrewAnalysis implements DelegatingMap {
    private List<String> prefixes = new ArrayList<>();
    private List<String> suffixes = new ArrayList<>();

    /**
     * No-arg constructor.
     */
    public HebrewAnalysisX() {
    }

    /**
     * Given a regular {@link Analysis} instance, and a string, create an HebrewAnalysisX based on it.
     * Each character of the string becomes one prefix.
     * @param analysis - the analysis to copy
     * @param prefix - a string prefix
     */
    public HebrewAnalysisX(Analysis analysis, String prefix) {
        super();
        // Each field takes whatever the source's getter returns, with no copying here.
        this.lemma = analysis.getLemma();
        this.partOfSpeech = analysis.getPartOfSpeech();
        this.compoundComponents = analysis.getCompoundComponents();
        this.compoundComponentSurfaceForms = analysis.getCompoundComponentSurfaceForms();
        this.normalizedToken = analysis.getNormalizedToken();
        this.readings = analysis.getReadings();
        this.semiticRoot = analysis.getSemiticRoot();
        this.stem = analysis.getStem();
        this.tagSet = analysis.getTagSet();
        this.prefixes = new ArrayList<>();
        // Splits by UTF-16 char, one prefix per char: "ab" gives ["a", "b"], and an empty string
        // gives no prefixes.
        for (int i = 0; i < prefix.length(); i++) {
            prefixes.add(prefix.substring(i, i + 1));
        }
        this.suffixes = new ArrayList<>();
    }

    @Override
    public List<String> getPrefixes() {
        // Makes a fresh immutable copy on each call, so the returned list can't be changed and
        // later addPrefix calls don't show in it. A null added through addPrefix makes this throw,
        // since ImmutableList rejects null elements.
        return ImmutableList.copyOf(prefixes);
    }

    @Override
    public List<String> getSuffixes() {
        return ImmutableList.copyOf(suffixes);
    }

    /**
     * Add a prefix.
     * @param prefix -
     */
    public void addPrefix(String prefix) {
        prefixes.add(prefix);
    }
    /**
     * Add a suffix.
     * @param suffix -
     */
    public void addSuffix(String suffix) {
        suffixes.add(suffix);
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash with both lists, so analyses that are equal under equals,
        // which also compares the lists, get the same hash.
        return 31 * super.hashCode() + Objects.hash(prefixes, suffixes);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        HebrewAnalysisX that = (HebrewAnalysisX) o;

        return Objects.equals(prefixes, that.prefixes) && Objects.equals(suffixes, that.suffixes);

    }

    @Override
    public Map<String, Object> getDelegate() {
        // Starts from the common map of AnalysisX.toMap, then puts lemma, semiticRoot and copies
        // of the prefix and suffix lists, replacing any entries toMap made under those keys.
        Map<String, Object> map = AnalysisX.toMap(this);
        map.put("lemma", lemma);
        map.put("semiticRoot", semiticRoot);
        map.put("prefixes", getPrefixes());
        map.put("suffixes", getSuffixes());
        return map;
    }
}
