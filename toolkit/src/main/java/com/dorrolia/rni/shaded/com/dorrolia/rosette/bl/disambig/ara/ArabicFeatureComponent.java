package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.ara;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicScriptAnalysis;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An Arabic-specific class to represents the chunk of description that forms a feature activation.
 * Some are strings like {@code STRING} which extracts the analysand, some are APOS lists like
 * {@code STEM_TAG}.  In implementation it's composed of a function that configures the piece
 * of the feature and some other characteristics.
 */
public enum ArabicFeatureComponent {
    /**
     * A list of one or more prefix strings separated from the analysand.
     */
    PREFIX(ArabicScriptAnalysis::getPrefixes, true),
    /**
     * A list of one or more APOS prefix tags separated from the analysand.
     */
    PREFIX_TAG(ArabicScriptAnalysis::getPrefixTags, false),
    /**
     * A list of one or more APOS prefix tags separated from the previous analysand.
     */
    PREVIOUS_PREFIX_TAG(ArabicScriptAnalysis::getPrefixTags, false),
    /**
     * A list of one or more Strings stems separated from the analysand.
     */
    STEM(ArabicScriptAnalysis::getStems, true),
    /**
     * A list of one or more APOS stem tags separated from the analysand.
     */
    STEM_TAG(ArabicScriptAnalysis::getStemTags, false),
    /**
     * A list of one or more APOS stem tags separated from the previous analysand.
     */
    PREVIOUS_STEM_TAG(ArabicScriptAnalysis::getStemTags, false),
    /**
     * A list of one or more suffix strings separated from the analysand.
     */
    SUFFIX(ArabicScriptAnalysis::getSuffixes, true),
    /**
     * A list of one or more APOS suffix tags separated from the analysand.
     */
    SUFFIX_TAG(ArabicScriptAnalysis::getSuffixTags, false),
    /**
     * A list of one or more APOS suffix tags separated from the previous analysand.
     */
    PREVIOUS_SUFFIX_TAG(ArabicScriptAnalysis::getSuffixTags, false),
    /**
     * The analysand.
     */
    STRING(analysis -> List.of(analysis.getAnalysand()), true);

    /**
     * The subset of features that will be accessed only using information from the previous token.
     */
    public static final List<ArabicFeatureComponent> PREVIOUS_FEATURES =
            ImmutableList.of(ArabicFeatureComponent.PREVIOUS_PREFIX_TAG,
                    ArabicFeatureComponent.PREVIOUS_STEM_TAG,
                    ArabicFeatureComponent.PREVIOUS_SUFFIX_TAG);

    /**
     * The subset of features that will be accessed only using information from the current token.
     */
    public static final List<ArabicFeatureComponent> CURRENT_FEATURES =
            ImmutableList.of(ArabicFeatureComponent.PREFIX_TAG,
                    ArabicFeatureComponent.PREFIX,
                    ArabicFeatureComponent.STEM_TAG,
                    ArabicFeatureComponent.STEM,
                    ArabicFeatureComponent.SUFFIX_TAG,
                    ArabicFeatureComponent.SUFFIX,
                    ArabicFeatureComponent.STRING);

    /**
     * The tag features of the current token.
     */
    public static final List<ArabicFeatureComponent> TAG_FEATURES =
            ImmutableList.of(ArabicFeatureComponent.PREFIX_TAG,
                    ArabicFeatureComponent.STEM_TAG,
                    ArabicFeatureComponent.SUFFIX_TAG);

    /**
     * The base for the hash code values.
     */
    public static final int FEATURE_COMPONENT_HASH_BASE = 2048;

    /**
     * The value is ordinal plus 2048, for example PREFIX 2048 and STRING 2057. Reordering or
     * inserting constants changes every ArabicActivation hash. The PREVIOUS_* constants share
     * extractors with the current ones and differ only in this code and in which analysis they are
     * applied to.
     */
    private int basisHashCode;
    private ArabicFeatureComponent.Extractor extractor; //lambda to extract a list from a given Analysis
    /**
     * OriginalArabicFeature.cross casts the first list to List<String> based on this flag, so it
     * must match the extractor's element type.
     */
    private boolean string; //whether the list contains Strings or APOSs

    /**
     * The extractor does what it says it does.
     */
    public interface Extractor {
        /**
         * @param a the analysis to munge
         * @return an appropriate list
         */
        List<?> extract(ArabicAnalysis a);
    }

    /**
     * For things that can return a hash code base value.
     */
    public interface BasisHashCode {
        /**
         * Return the hash code.
         *
         * @return The hash code.
         */
        int getBasisHashCode();

        /**
         * Return the base hash seed.
         *
         * @return The base hash seed.
         */
        int getBasisHashCodeBase();
    }

    /**
     * Construct from a function that pulls a list of the right kind out of an analysis.
     * @param extractor the extractor function
     * @param isString whether the list is a list of Strings or APOSs
     */
    ArabicFeatureComponent(ArabicFeatureComponent.Extractor extractor, boolean isString) {
        this.extractor = extractor;
        string = isString;

        // ordinal() is already fixed while the constructor runs, so the code is set once per
        // constant.
        basisHashCode = ordinal() + FEATURE_COMPONENT_HASH_BASE;
    }

    /**
     * Return a list of the appropriate kind of components from the given analysis:
     * Strings or APOSs, see {@link #isString()}.
     *
     * @param an a morphological analysis
     * @return a list
     */
    public List<?> extract(ArabicAnalysis an) {
        // The list comes straight from the analysis getter or a one-element List.of, and no copy
        // is made here.
        return extractor.extract(an);
    }

    /**
     * The basis hash code: the ordinal plus {@link #FEATURE_COMPONENT_HASH_BASE}.
     *
     * @return the basis hash code
     */
    public int getBasisHashCode() {
        return basisHashCode;
    }

    /**
     * Getter for the basis hash base.
     * @return  {@link #FEATURE_COMPONENT_HASH_BASE}
     */
    public static int getBasisHashBase() {
        // The same value as FEATURE_COMPONENT_HASH_BASE; per-constant codes start here.
        return FEATURE_COMPONENT_HASH_BASE;
    }

    /**
     * @return If the extracted list contains {@link String}s.
     */
    public boolean isString() {
        return string;
    }
}
