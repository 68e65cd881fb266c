/*
 * Maps each feature to its short code and the class that computes it. FeatureTemplate hashes the
 * code string to get each feature's base hash seed, so the code feeds into every parameter hash of
 * that feature. lookupByIdentifier turns a code read back from stored parameters into its
 * constant.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean.KoreanJamoSuffixFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean.KoreanPrefixFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean.KoreanSuffixFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean.KoreanSuffixWordBigramFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.thai.ThaiCharInterSegFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.thai.ThaiCharTypeInterSegFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.thai.ThaiWordCharTypesSegFeature;

/**
 * All of the features and their penfile encodings.  This enum links penfile
 * codings to the classes responsible for generating corresponding feature values.
 */
public enum FeatureEnum {

    /**
     * All codes in this list are distinct, so a lookup by code matches at most one constant.
     * Changing a code changes its base hash seed and so every hash of that feature's parameters.
     */
    CharBeforeWord("chbw", CharBeforeWordFeature.class),
    CharBigramInterSeg("cbes", CharBigramInterSegFeature.class),
    CharBigramIntraSeg("cbas", CharBigramIntraSegFeature.class),
    ConsecEndChars("cech", ConsecEndCharsFeature.class),
    ConsecStartChars("csch", ConsecStartCharsFeature.class),
    FirstLastChars("flch", FirstLastCharsFeature.class),
    FirstLength("flen", FirstLengthFeature.class),
    LastLength("llen", LastLengthFeature.class),
    SingleChar("sich", SingleCharFeature.class),
    WordBigram("wdbg", WordBigramFeature.class),
    Word("word", WordFeature.class),
    Number("num", NumberFeature.class),
    WordLengthAndNext("wlnx", WordLengthAndNextFeature.class),
    WordLengthAndPrevious("wlpr", WordLengthAndPreviousFeature.class),
    CharTypeBigramInterSeg("ctbs", CharTypeBigramInterSegFeature.class),
    CharSlidingWindow("cslw", CharSlidingWindowFeature.class),
    CharSlidingWindow2("csl2", CharSlidingWindow2Feature.class),
    HypTrigram("hypt", HypTrigramFeature.class),
    JapaneseInflectedWord("jpiw", JapaneseInflectedWordFeature.class),
    ChineseIdiom("zhoi", ChineseIdiomFeature.class),
    JapaneseAddress("jpaddr", JapaneseAddressFeature.class),
    WordClassBigram("wcbg", WordClassBigramFeature.class),
    ThaiWordCharTypes("twct", ThaiWordCharTypesSegFeature.class),
    ThaiCharTypeInterSeg("tctis", ThaiCharTypeInterSegFeature.class),
    ThaiCharInterSeg("tcis", ThaiCharInterSegFeature.class),
    KoreanPrefix("kpre", KoreanPrefixFeature.class),
    KoreanSuffix("ksuf", KoreanSuffixFeature.class),
    KoreanJamoSuffix("kjsu", KoreanJamoSuffixFeature.class),
    KoreanSuffixWordBigram("ksbg", KoreanSuffixWordBigramFeature.class),
    LengthBigram("lbgg", LengthBigramFeature.class),
    FirstChar("frch", FirstCharFeature.class),
/**
 * The lone semicolon closes the constant list before the fields and methods.
 */
;

    /*
     * Description - short encoding used in the rendered
     * parameters and in the penfile.
     */
    private String identifier;

    /*
     * Class that handles the feature.
     */
    private Class<? extends FeatureTemplate> clazz;

    /**
     * Each constant pairs its code with a class extending FeatureTemplate; the class's constructor
     * passes this constant back to FeatureTemplate.
     */
    private FeatureEnum(String identifier, Class<? extends FeatureTemplate> clazz) {
        this.identifier = identifier;
        this.clazz = clazz;
    }

    public Class<? extends FeatureTemplate> getFeatureTemplateClass() {
        return clazz;
    }

    public String identifier() {
        return identifier;
    }

    /**
     * Scans every constant in declaration order comparing codes exactly, case-sensitive. An
     * unknown code returns null, so callers must check it; a null id throws a
     * NullPointerException, because equals is called on it.
     */
    public static FeatureEnum lookupByIdentifier(String id) {
        for (FeatureEnum fe : FeatureEnum.values()) {
            if (id.equals(fe.identifier())) {
                return fe;
            }
        }
        return null;
    }
}
