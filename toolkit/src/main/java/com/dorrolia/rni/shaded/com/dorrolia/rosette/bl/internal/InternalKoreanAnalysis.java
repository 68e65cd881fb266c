/*
 * Holds one Korean morphological analysis as parallel morpheme and tag lists on top of the raw
 * analysis kept by FstAnalysis, plus a surface form, a guessed flag and integer tags used for
 * disambiguation. The constructor fills the fields, while the no-argument constructor and setters
 * let them be filled one by one. characteristicString builds the printed form from the two lists,
 * toString returns it, and getDelegate exposes the fields as a map. newNullAnalysis builds a fixed
 * placeholder instance.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DelegatingMap;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.FstAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.KoreanAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.KoreanDisambiguatableAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Like KoreanAnalysis but has some extra fields and toString() prints slightly
 * differently.
 */
public class InternalKoreanAnalysis extends FstAnalysis implements DelegatingMap, KoreanAnalysis, KoreanDisambiguatableAnalysis {
    /**
     * Marker removed from tags in the characteristic string.
     */
    private static final Pattern KR_NAME_PATTERN = Pattern.compile("\\^KrName");

    /**
     * Read index by index with tags in characteristicString, so tags needs at least as many
     * entries as morphemes.
     */
    private List<String> morphemes;
    private List<String> tags;
    private boolean guessed;
    private String surface;
    private String asString;
    /**
     * Returned by getIntTags and compared in equals but not part of hashCode.
     */
    private IntList intTags;
    /**
     * Not set by either constructor, so it stays null until setPartOfSpeechForDisambiguation is
     * called.
     */
    private String partOfSpeechForDisambiguation;

    /**
     * Leaves every list and string null, and characteristicString and hashCode dereference them,
     * so setters must run first.
     */
    public InternalKoreanAnalysis() {
    }

    public InternalKoreanAnalysis(String surface,
                                  String asString,
                                  List<String> morphemes,
                                  List<String> tags,
                                  String lemma,
                                  boolean guessed,
                                  ImmutableStringToTag stringToTag,
                                  int[] rawAnalysis,
                                  IntList disambigRawTags) {
        super(rawAnalysis, stringToTag);
        this.surface = surface;
        this.asString = asString;
        // Copies both lists so later changes to the caller's lists do not show here; the setters,
        // by contrast, keep the list they are given.
        this.morphemes = new ArrayList<>(morphemes);
        this.tags = new ArrayList<>(tags);
        // lemma is a field inherited from the superclass, set here after the super constructor has
        // run.
        this.lemma = lemma;
        this.guessed = guessed;
        this.intTags = disambigRawTags;
    }

    @Override
    public void writeTraceData(Writer writer) {
        // The superclass writes its trace first; the morpheme and tag lists are appended after it,
        // each preceded by a space.
        super.writeTraceData(writer);
        PrintWriter printWriter = new PrintWriter(writer);

        if (morphemes != null) {
            printWriter.write(' ');
            printWriter.write(morphemes.toString());
        }

        if (tags != null) {
            printWriter.write(' ');
            printWriter.write(tags.toString());
        }
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public List<String> getMorphemes() {
        return morphemes;
    }

    @Override
    public boolean isGuessed() {
        return guessed;
    }

    public String getSurface() {
        return surface;
    }

    public String getPartOfSpeechForDisambiguation() {
        return this.partOfSpeechForDisambiguation;
    }


    @Override
    public IntList getIntTags() {
        return intTags;
    }

    public void setMorphemes(List<String> morphemes) {
        this.morphemes = morphemes;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setGuessed(boolean guessed) {
        this.guessed = guessed;
    }

    public void setSurface(String surface) {
        this.surface = surface;
    }

    public void setIntTags(IntList intTags) {
        this.intTags = intTags;
    }

    public void setPartOfSpeechForDisambiguation(String partOfSpeechForDisambiguation) {
        this.partOfSpeechForDisambiguation = partOfSpeechForDisambiguation;
    }

    @Override
    public String characteristicString() {
        StringBuilder answer = new StringBuilder();

        // Joins the morpheme/tag pairs with '+', taking the tag at the same index. For example,
        // morphemes [A, B] with tags [X^KrName, Y] give "A/X+B/Y".
        for (int i = 0; i < morphemes.size(); i++) {
            if (i != 0) {
                answer.append('+');
            }
            String tag = tags.get(i);
            // Only the marker text is removed; the rest of the tag is kept as is.
            tag = KR_NAME_PATTERN.matcher(tag).replaceAll("");
            answer.append(morphemes.get(i)).append('/').append(tag);
        }
        return answer.toString();
    }

    @Override
    public String toString() {
        return characteristicString();
    }

    /**
     * Generate a null-op analysis that works as a placeholder for an analysis.
     * @return the placeholder analysis.
     */
    public static Analysis newNullAnalysis() {

        // A guessed analysis with a one-element raw analysis, no stringToTag and empty integer
        // tags.
        return new InternalKoreanAnalysis("\uE0E0", "--null-analysis--",
                                          Lists.newArrayList("--nullmorph--"),
                                          Lists.newArrayList("--nulltok--"),
                                          "--null-lemma--",
                                          true,
                                          null,
                                          new int[]{0},
                                          new IntArrayList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The cast below relies on super.equals having accepted o.
        if (!super.equals(o)) {
            return false;
        }

        InternalKoreanAnalysis that = (InternalKoreanAnalysis) o;

        return guessed == that.guessed
            && Objects.equals(surface, that.surface)
            && Objects.equals(asString, that.asString)
            && Objects.equals(partOfSpeechForDisambiguation, that.partOfSpeechForDisambiguation)
            && Objects.equals(morphemes, that.morphemes)
            && Objects.equals(tags, that.tags)
            && Objects.equals(intTags, that.intTags);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares; all four must be non-null here.
        int result = super.hashCode();
        result = 31 * result + morphemes.hashCode();
        result = 31 * result + tags.hashCode();
        result = 31 * result + surface.hashCode();
        result = 31 * result + asString.hashCode();
        return result;
    }

    @Override
    @SuppressWarnings("squid:S1452")
    public Map<String, Object> getDelegate() {
        // Starts from the generic map for this analysis; each put below replaces any entry toMap
        // made under the same key.
        Map<String, Object> map = AnalysisX.toMap(this);
        map.put("morphemes", getMorphemes());
        map.put("tags", getTags());
        map.put("guessed", isGuessed());
        map.put("surface", getSurface());
        return map;
    }
}
