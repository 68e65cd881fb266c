package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rosette.dm.TagSet;

import java.util.ArrayList;
import java.util.List;

/**
 * An analysis of a Persian word, made of prefix, stem and suffix categories
 * and a part of speech.
 */
public final class PersianAnalysis extends ArabicScriptAnalysis<PPOS> {

    /**
     * @param analysandPar
     *            the word that was analyzed
     */
    public PersianAnalysis(String analysandPar, CategoryInfo<PPOS> prefixCatPar,
                           CategoryInfo<PPOS> stemCatPar, CategoryInfo<PPOS> suffixCatPar) {
        // The super constructor must run first because computePos reads the stem category it
        // stores.
        super(analysandPar, prefixCatPar, stemCatPar, suffixCatPar);
        computePos();
    }

    /**
     * Compute the part of speech for this analysis. The word is ambiguous (UNK)
     * if the stem has more than one part of speech; otherwise the analysis
     * carries the stem's part of speech.
     */
    public void computePos() {
        // The stem category must hold at least one part of speech, since element 0 is read before
        // the size is checked. Two or more give UNK, and one gives that part of speech.
        List<PosInfo<PPOS>> stemPoses = new ArrayList<PosInfo<PPOS>>(stemCat.getPosInfos());
        PPOS ppos;
        PPOS sp0 = stemPoses.get(0).getPosCode();
        if (stemPoses.size() > 1) {
            ppos = PPOS.UNK;
        } else {
            ppos = sp0;
        }

        setPartOfSpeech(ppos);
    }

    public void setPartOfSpeech(PPOS stemPOS) {
        // The enum constant's name is stored, and the tag set is always BT_PERSIAN.
        partOfSpeech = stemPOS.name();
        tagSet = TagSet.BT_PERSIAN;
    }

    /**
     * Returns the stem's final part of speech.
     */
    public PPOS getStemPos() {
        List<PosInfo<PPOS>> infos = stemCat.getPosInfos();
        PPOS stemPos = infos.get(0).getPosCode();
        // For a PREP stem, use the second stem part of speech if there is one,
        // otherwise a pronoun suffix's part of speech.
        if (stemPos == PPOS.PREP) {
            // Only exactly two stem entries pick the second one. With one, or three or more, the
            // suffix is consulted, and it must hold at least one part of speech. A suffix whose
            // part of speech does not start with PRO leaves the result as PREP.
            if (infos.size() == 2) {
                stemPos = infos.get(1).getPosCode();
            } else {
                PosInfo<PPOS> suffixPos = suffixCat.getPosInfos().get(0);
                String spname = suffixPos.getPosCode().name();
                if (spname.startsWith("PRO")) {
                    return suffixCat.getPosInfos().get(0).getPosCode();
                }
            }
        }
        return stemPos;
    }

    public String getPrefixCatTag() {
        return PersianCatTag.tag(prefixCat.getCategory());
    }

    public String getStemCatTag() {
        return PersianCatTag.tag(stemCat.getCategory());
    }

    public String getSuffixCatTag() {
        return PersianCatTag.tag(suffixCat.getCategory());
    }
}
