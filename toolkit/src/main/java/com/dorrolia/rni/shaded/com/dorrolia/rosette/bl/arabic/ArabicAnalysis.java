/*
 * Holds one Arabic word analysis made of prefix, stem and suffix categories, and derives from them
 * the values that callers read and compare. The three-category constructor moves casing suffix
 * codes into a single case slot and keeps the other suffix codes in a list. It then picks the
 * reported part of speech from the stem and suffix codes and derives two prefix flags. Equality,
 * hashing and the delegate map all add these derived fields to the ones the superclass handles.
 * The no-argument form is the null analysis that the disambiguator is given.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rosette.dm.TagSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ArabicAnalysis extends ArabicScriptAnalysis<APOS> {

    /**
     * Suffix codes that are not casing codes, in suffix order. The three-category constructor
     * never leaves this empty; it is null only for the null analysis.
     */
    private final List<APOS> suffixAPOSesNotCase;

    /**
     * Last casing code found among the suffix codes, or null if there is none.
     */
    private APOS caseAPOS;

    /**
     * True only when a casing code in the suffix covers at least one character.
     */
    private boolean nonNullCaseTag;
    private boolean prefixesStrippable;
    private boolean definiteArticle;

    /**
     * Null analysis: setFlags is never called, so both prefix flags stay false.
     */
    public ArabicAnalysis() {
        super(APOS.NO_FUNC);
        this.suffixAPOSesNotCase = null;
        this.caseAPOS = null;
        this.nonNullCaseTag = false;
    }

    /**
     * Treats the whole surface as a stem tagged stemTag; APOS.valueOf throws
     * IllegalArgumentException for a name that is not a constant. computePos is not called here,
     * so partOfSpeech is whatever the superclass set.
     */
    public ArabicAnalysis(String surface, String stemTag) {
        super(surface, null, List.of(""), List.of(APOS.NO_FUNC), List.of(surface), List.of(APOS.valueOf(stemTag)), List.of(""), List.of(APOS.NO_FUNC), APOS.NO_FUNC);
        this.suffixAPOSesNotCase = List.of(APOS.NO_FUNC);
        this.caseAPOS = null;
        this.nonNullCaseTag = false;
        setFlags(prefixTags);
    }

    public ArabicAnalysis(String analysand, CategoryInfo<APOS> prefixCat, CategoryInfo<APOS> stemCat, CategoryInfo<APOS> suffixCat) {
        super(analysand, prefixCat, stemCat, suffixCat);
        this.nonNullCaseTag = false;
        this.suffixAPOSesNotCase = new ArrayList<APOS>();
        for (PosInfo<APOS> x : suffixCat.getPosInfos()) {
            final APOS apos = x.getPosCode();
            if (apos.isCasing()) {
                // A casing code spanning zero characters is still recorded as the case, but it
                // does not set nonNullCaseTag.
                if (x.getCharCount() != 0) {
                    nonNullCaseTag = true;
                }
                // If several casing codes appear, the last one wins.
                this.caseAPOS = apos;
            } else {
                suffixAPOSesNotCase.add(apos);
            }
        }
        // NO_FUNC stands in for an empty list so that comparisons match the shape the two-string
        // constructor produces.
        if (suffixAPOSesNotCase.isEmpty()) {
            suffixAPOSesNotCase.add(APOS.NO_FUNC);
        }
        this.computePos();
        setFlags(prefixTags);
    }

    /**
     * prefixesStrippable stays true only while every prefix tag is DET, PREP or CONJ;
     * definiteArticle becomes true if any tag is DET. For example, [CONJ, DET] gives true and
     * true, while [CONJ, FUT] gives false and false. An empty list gives true and false.
     */
    private void setFlags(List<APOS> prefixTags) {
        this.prefixesStrippable = true;
        this.definiteArticle = false;
        for (APOS prefTag : prefixTags) {
            switch (prefTag) {
                case DET:
                    definiteArticle = true;
                   break;
                case PREP: case CONJ:
                    break;
                default:
                    prefixesStrippable = false;
            }
        }
    }

    /**
     * Needs non-empty stem and suffix code lists, because get(0) throws otherwise. For stem [PREP]
     * with first suffix PRON_3MS, the suffix code wins and setPartOfSpeech yields "PRONOUN". For
     * stem [SUB_CONJ, NOUN], the second stem code gives "NOUN". Any other combination uses the
     * first stem code.
     */
    public void computePos() {
        ArrayList<PosInfo<APOS>> stemPoses = new ArrayList<>(stemCat.getPosInfos());
        APOS sp0 = stemPoses.get(0).getPosCode();
        APOS apos;
        if (suffixCat.getPosInfos().get(0).getPosCode().isPronoun() && stemCat.getPosInfos().size() == 1 && (sp0 == APOS.PREP || sp0 == APOS.SUB_CONJ)) {
            apos = suffixCat.getPosInfos().get(0).getPosCode();
        } else if (stemPoses.size() > 1 && (sp0 == APOS.SUB_CONJ || sp0 == APOS.PREP)) {
            apos = stemPoses.get(1).getPosCode();
        } else {
            apos = sp0;
        }

        setPartOfSpeech(apos);
    }

    /**
     * Pronoun flags collapse to the two group tags; every other code is reported by its constant
     * name.
     */
    public void setPartOfSpeech(APOS stemPOS) {
        if (stemPOS.isDemonstrativePronoun()) {
            this.partOfSpeech = "DEM_PRON";
        } else  if (stemPOS.isPronoun()) {
            this.partOfSpeech = "PRONOUN";
        } else {
            this.partOfSpeech = stemPOS.name();
        }
        this.tagSet = TagSet.BT_ARABIC;
    }


    int getLemmaCookie() {
        return stemCat.getLemmaCookie();
    }

    int getRootCookie() {
        return stemCat.getRootCookie();
    }

    /**
     * Narrower than computePos: only PREP is looked through, not SUB_CONJ. A second stem code is
     * used only when there are exactly two, and the suffix is tested by the "PRON_" name prefix
     * rather than the pronoun flag. With three stem codes starting with PREP, this returns PREP.
     */
    public APOS getStemPos() {
        final List<PosInfo<APOS>> infos = stemCat.getPosInfos();
        APOS stemPos = infos.get(0).getPosCode();
        if (stemPos == APOS.PREP) {
            if (infos.size() == 2) {
                return infos.get(1).getPosCode();
            } else {
                if (suffixCat.getPosInfos().get(0).getPosCode().name().startsWith("PRON_")) {
                    return suffixCat.getPosInfos().get(0).getPosCode();
                }
            }
        }
        return stemPos;
    }

    public String getPrefixCatTag() {
        return CatTag.tag(prefixCat.getCategory());
    }

    public String getStemCatTag() {
        return CatTag.tag(stemCat.getCategory());
    }

    public String getSuffixCatTag() {
        return CatTag.tag(suffixCat.getCategory());
    }

    public APOS getCasing() {
        return caseAPOS;
    }

    public boolean getNnullCaseTag() {
        return nonNullCaseTag;
    }

    /**
     * Two analyses that differ only in their case code or nonNullCaseTag can match here, because
     * beyond the superclass check only the non-case suffix codes are compared.
     */
    public boolean equalsButForCase(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!equalsButForSuffix(o)) {
            return false;
        }
        ArabicAnalysis that = (ArabicAnalysis) o;
        return suffixAPOSesNotCase.equals(that.suffixAPOSesNotCase);
    }

    public boolean arePrefixesStrippable() {
        return prefixesStrippable;
    }

    public boolean hasDefiniteArticle() {
        return definiteArticle;
    }

    public static Analysis newNullAnalysis() {
        return new ArabicAnalysis();
    }

    @Override
    public int hashCode() {
        // Mixes in exactly the fields that equals compares, so equal analyses get equal hashes.
        return 31 * super.hashCode() + Objects.hash(caseAPOS, suffixAPOSesNotCase, nonNullCaseTag, prefixesStrippable, definiteArticle);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ArabicAnalysis that = (ArabicAnalysis) o;
        return Objects.equals(caseAPOS, that.caseAPOS) &&
                Objects.equals(suffixAPOSesNotCase, that.suffixAPOSesNotCase) &&
                Objects.equals(nonNullCaseTag, that.nonNullCaseTag) &&
                Objects.equals(prefixesStrippable, that.prefixesStrippable) &&
                Objects.equals(definiteArticle, that.definiteArticle);
    }

    @Override
    public Map<String,Object> getDelegate() {
        // The key "nnullCaseTag" follows the getter name rather than the field name.
        Map<String,Object> map =  super.getDelegate();
        map.put("casing", caseAPOS);
        map.put("suffixAPOSesNotCase", suffixAPOSesNotCase);
        map.put("nnullCaseTag", nonNullCaseTag);
        map.put("prefixesStrippable", prefixesStrippable);
        map.put("definiteArticle", definiteArticle);
        return map;
    }
}
