/*
 * Holds the results of analyzing one token: normalized form, lemma, stem, part of speech, tag set,
 * Semitic root, compound components with their surface forms, and readings. Setters are either
 * deprecated or package-private, and the public getters return the fields themselves, arrays
 * included. writeTraceData prints the set fields on one line. equals and hashCode give value
 * semantics limited to the exact same class. toStringHelper is protected so subclasses can extend
 * the string form, and getNullAnalysis supplies a one-element placeholder when no analysis exists.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Objects;

/**
 * An analysis of a token.
 */
public class Analysis implements Traceable {
    // The specified field is normalizedToken with no capitalization changes,
    // punctuation replaced by normalized punctuation, and various Unicode
    // oddities normalized.
    protected String normalizedToken;

    protected String lemma;
    protected String stem;
    protected String partOfSpeech;
    // For example: the Arabic bw/ tag set.
    protected TagSet tagSet;
    protected String semiticRoot;
    /**
     * Part of equals but left out of hashCode and toString; leaving it out of the hash still keeps
     * equal objects hashing alike.
     */
    protected String[] compoundComponentSurfaceForms;
    protected String[] compoundComponents;
    /**
     * Japanese kana reading, Korean Hangul reading, Chinese Pinyin.
     */
    protected String[] readings;

    /**
     * The no-argument constructor leaves every field null.
     */
    @Deprecated
    public Analysis() {
    }

    /**
     * @return The specified field is text with no capitalization changes, punctuation replaced by normalized
     *         punctuation, and various Unicode oddities normalized.
     */
    public String getNormalizedToken() {
        return normalizedToken;
    }

    @Deprecated
    public void setNormalizedToken(String normalizedToken) {
        this.normalizedToken = normalizedToken;
    }

    /**
     * @return lemma
     */
    public String getLemma() {
        return lemma;
    }

    @Deprecated
    public void setLemma(String lemma) {
        this.lemma = lemma;
    }

    /**
     * @return stem
     */
    public String getStem() {
        return stem;
    }

    @Deprecated
    public void setStem(String stem) {
        this.stem = stem;
    }

    /**
     * @return partOfSpeech
     */
    public String getPartOfSpeech() {
        return partOfSpeech;
    }

    @Deprecated
    public void setPartOfSpeech(String partOfSpeech) {
        this.partOfSpeech = partOfSpeech;
    }

    /**
     * @return The tag set will be null if it wasn't provided or is unknown.
     */
    public TagSet getTagSet() {
        return tagSet;
    }

    /**
     * Package-private, like the setter for compound surface forms, so only code in this package
     * assigns these two fields.
     */
    void setTagSet(TagSet tagSet) {
        this.tagSet = tagSet;
    }

    /**
     * @return semiticRoot
     */
    public String getSemiticRoot() {
        return semiticRoot;
    }

    @Deprecated
    public void setSemiticRoot(String semiticRoot) {
        this.semiticRoot = semiticRoot;
    }

    /**
     * @return compoundComponentSurfaceForms If given, each will align with a compoundComponent.
     */
    public String[] getCompoundComponentSurfaceForms() {
        return compoundComponentSurfaceForms;
    }

    void setCompoundComponentSurfaceForms(String[] compoundComponentSurfaceForms) {
        this.compoundComponentSurfaceForms = compoundComponentSurfaceForms;
    }

    /**
     * @return compoundComponents
     */
    public String[] getCompoundComponents() {
        return compoundComponents;
    }

    @Deprecated
    public void setCompoundComponents(String[] compoundComponents) {
        this.compoundComponents = compoundComponents;
    }

    /**
     * @return readings Japanese kana reading, Korean Hangul reading, Chinese Pinyin
     */
    public String[] getReadings() {
        return readings;
    }

    @Deprecated
    public void setReadings(String[] readings) {
        this.readings = readings;
    }

    /**
     * Use this when no analysis is available.
     *
     * @return an array with a single, safe, mostly empty, analysis.
     */
    public static Analysis[] getNullAnalysis() {
        // A new array and element are built on each call, so changing one result does not affect
        // another. The element is an AnalysisX whose part of speech is UNKNOWN, with every other
        // field left as constructed.
        Analysis[] result = new Analysis[1];
        Analysis nullAnalysis = new AnalysisX();
        nullAnalysis.setPartOfSpeech("UNKNOWN");
        result[0] = nullAnalysis;
        return result;
    }

    @Override
    public void writeTraceData(Writer writer) {
        PrintWriter printWriter = new PrintWriter(writer);
        // Each field is written only when set and non-empty, as a space, a label and the value;
        // for example, lemma "run" and part of speech "VERB" give " lemma run POS VERB". Arrays
        // are written as the label, then each element after a space, then a closing bracket, so
        // readings {"a","b"} give " readings[ a b]".
        if (normalizedToken != null && normalizedToken.length() != 0) {
            printWriter.printf(" norm %s", normalizedToken);
        }
        if (lemma != null && !lemma.isEmpty()) {
            printWriter.printf(" lemma %s", lemma);
        }
        if (stem != null && !stem.isEmpty()) {
            printWriter.printf(" stem %s", stem);
        }
        if (partOfSpeech != null && !partOfSpeech.isEmpty()) {
            printWriter.printf(" POS %s", partOfSpeech);
        }
        // The tag set has no emptiness check and is printed through its string form.
        if (tagSet != null) {
            printWriter.printf(" set %s", tagSet);
        }
        if (semiticRoot != null && !semiticRoot.isEmpty()) {
            printWriter.printf(" sroot %s", semiticRoot);
        }

        if (compoundComponentSurfaceForms != null && compoundComponentSurfaceForms.length != 0) {
            printWriter.print(" compsfs[");
            for (String surfaceForm : compoundComponentSurfaceForms) {
                printWriter.printf(" %s", surfaceForm);
            }
            printWriter.print("]");
        }

        if (compoundComponents != null && compoundComponents.length != 0) {
            printWriter.print(" comps[");
            for (String comp : compoundComponents) {
                printWriter.printf(" %s", comp);
            }
            printWriter.printf("]");
        }
        if (readings != null && readings.length != 0) {
            printWriter.print(" readings[");
            for (String reading : readings) {
                printWriter.printf(" %s", reading);
            }
            printWriter.printf("]");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an Analysis never equals a
        // subclass instance, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Analysis analysis = (Analysis) o;

        // The tag set is compared by reference, strings with null-safe equality, and arrays by
        // element content.
        return tagSet == analysis.tagSet
                && Objects.equals(normalizedToken, analysis.normalizedToken)
                && Objects.equals(lemma, analysis.lemma)
                && Objects.equals(stem, analysis.stem)
                && Objects.equals(partOfSpeech, analysis.partOfSpeech)
                && Objects.equals(semiticRoot, analysis.semiticRoot)
                && Arrays.equals(compoundComponentSurfaceForms, analysis.compoundComponentSurfaceForms)
                && Arrays.equals(compoundComponents, analysis.compoundComponents)
                && Arrays.equals(readings, analysis.readings);
    }

    @Override
    public int hashCode() {
        int result;
        // Folds each field into the result with the multiplier 31, using 0 for a null field.
        // Arrays.hashCode hashes by content, matching how equals compares the arrays.
        result = normalizedToken != null ? normalizedToken.hashCode() : 0;
        result = 31 * result + (lemma != null ? lemma.hashCode() : 0);
        result = 31 * result + (stem != null ? stem.hashCode() : 0);
        result = 31 * result + (partOfSpeech != null ? partOfSpeech.hashCode() : 0);
        result = 31 * result + (tagSet != null ? tagSet.hashCode() : 0);
        result = 31 * result + (semiticRoot != null ? semiticRoot.hashCode() : 0);
        result = 31 * result + (compoundComponents != null ? Arrays.hashCode(compoundComponents) : 0);
        result = 31 * result + (readings != null ? Arrays.hashCode(readings) : 0);
        return result;
    }

    protected MoreObjects.ToStringHelper toStringHelper() {
        // Null strings and a null tag set are omitted. The arrays go through Arrays.toString,
        // which turns a null array into the text "null", so they always appear. Compound surface
        // forms are not included.
        return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .add("normalizedToken", normalizedToken)
            .add("lemma", lemma)
            .add("stem", stem)
            .add("partOfSpeech", partOfSpeech)
            .add("tagSet", tagSet)
            .add("semiticRoot", semiticRoot)
            .add("compoundComponents", Arrays.toString(compoundComponents))
            .add("readings", Arrays.toString(readings));
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
}
