package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rosette.dm.TagSet;

import java.util.ArrayList;
import java.util.List;

/**
 * This analysis contains information from the segment.
 *
 */

public final class UrduAnalysis extends ArabicScriptAnalysis<UPOS> {

    /**
     * the only constructor
     *
     * @param analysand the input string
     * @param prefixCat   is a CatInfo specifying the prefix
     * @param stemCat   is a CatInfo specifying the stem
     * @param suffixCat   is a CatInfo specifying the suffix
     */
    public UrduAnalysis(String analysand,
                        CategoryInfo<UPOS> prefixCat,
                        CategoryInfo<UPOS> stemCat, CategoryInfo<UPOS> suffixCat) {
        super(analysand, prefixCat, stemCat, suffixCat);
        computePos();
    }

    /**
     * Runs from the constructor. If exactly one stem POS is present it is used; if there are
     * several, the POS is UNK. An empty stem POS list throws at get(0).
     */
    public void computePos() {

        List<PosInfo<UPOS>> stemPoses = new ArrayList<>(stemCat.getPosInfos());
        UPOS sp0 = stemPoses.get(0).getPosCode();
        UPOS upos;
        if (stemPoses.size() > 1) {
            upos = UPOS.UNK;
        } else {
            upos = sp0;
        }
        setPartOfSpeech(upos);
    }

    /**
     * Set the part-of-speech code and the tag-set to show Urdu tags
     *
     * @param stemPOS the CatTag value representing the category to be set.
     */
    public void setPartOfSpeech(UPOS stemPOS) {
        // The stored part of speech is the enum constant's name, for example "NPROP", not its
        // numeric code.
        this.partOfSpeech = stemPOS.name();
        this.tagSet = TagSet.BT_URDU;
    }

    /**
     * For a PREP stem, prefer the second stem POS or a PRO suffix POS.
     *
     * @return the POS tag for the stem
     */

    public UPOS getStemPos() {
        List<PosInfo<UPOS>> infos = stemCat.getPosInfos();
        UPOS stemPos = infos.get(0).getPosCode();
        if (stemPos == UPOS.PREP) {
            if (infos.size() == 2) {
                return infos.get(1).getPosCode();
            } else if (suffixCat.getPosInfos().get(0).getPosCode().name().startsWith("PRO")) {
                return suffixCat.getPosInfos().get(0).getPosCode();
            }
        }
        return stemPos;
    }

    public String getPrefixCatTag() {
        return UrduCatTag.tag(prefixCat.getCategory());
    }

    public String getStemCatTag() {
        return UrduCatTag.tag(stemCat.getCategory());
    }

    public String getSuffixCatTag() {
        return UrduCatTag.tag(suffixCat.getCategory());
    }
}
