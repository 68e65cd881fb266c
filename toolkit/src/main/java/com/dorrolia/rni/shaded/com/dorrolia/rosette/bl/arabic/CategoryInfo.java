package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about a category. Internal class.
 * @param <POSTAGS> UPOS, PPOS or APOS.
 */

public final class CategoryInfo<POSTAGS> {
    /**
     * Held as a short, so only numbers up to 32767 fit; getCategory widens it to int.
     */
    private short category;
    /**
     * Null until setPosInfos runs. Before then getPosCount, getPosCharCount, getPosCode and
     * toString throw NullPointerException, and getPosInfos returns null.
     */
    private ArrayList<PosInfo<POSTAGS>> poses;
    private int lemmaCookie; // Only for some dictionaries (like Arabic)
    private int rootCookie; // Only for some dictionaries (like Arabic)
    private int glossCookie;
    private int vocalizationCookie;

    /**
     * Every cookie starts at 0. DictionaryEntry also leaves a cookie at 0 when the data holds
     * none, so 0 reads as no cookie.
     */
    public CategoryInfo(short cat) {
        this.category = cat;
        this.setLemmaCookie(0);
        this.glossCookie = 0;
        this.rootCookie = 0;
        this.vocalizationCookie = 0;
    }

    /**
     * Returns category number.
     * @return category number
     */
    public int getCategory() {
        return this.category;
    }

    /**
     * @return lemmaCookie cookie. valid for some dictionaries (like Arabic)
     */
    public int getLemmaCookie() {
        return this.lemmaCookie;
    }

    /**
     * @return rootCookie: cookie. valid for some dictionaries (like Arabic)
     */
    public int getRootCookie() {
        return this.rootCookie;
    }

    /**
     * @return glossCookie: cookie.
     */
    public int getGlossCookie() {
        return this.glossCookie;
    }

    /**
     * @return vocalizationCookie: cookie.
     */
    public int getVocalizationCookie() {
        return this.vocalizationCookie;
    }

    /**
     * Returns the number of POS entries.
     * @return number of POS entries
     */
    public int getPosCount() {
        return this.poses.size();
    }

    /**
     * Returns the number of characters associated with the nth POS.
     * @param posIndex zero based
     * @return POS char count.
     */
    public int getPosCharCount(int posIndex) {
        return this.poses.get(posIndex).getCharCount();
    }

    /**
     * Returns the POS associated with the nth position.
     * @param posIndex zero based
     * @return POS code
     */
    public POSTAGS getPosCode(int posIndex) {
        return this.poses.get(posIndex).getPosCode();
    }

    /**
     * Returns a list of PosInfo objects.
     * See PosInfo class.
     * @return PosInfo as a list
     */
    public List<PosInfo<POSTAGS>> getPosInfos() {
        // Returns the internal list itself, so changes made through it change this object.
        return this.poses;
    }

    @Override
    public String toString() {
        return String.format("category: %d, lemmaCookie: 0x%08X, rootCookie 0x%08X, vocCookie 0x%08X, pos count %d",
                this.category, this.getLemmaCookie(), this.rootCookie, this.vocalizationCookie, this.poses.size());
    }

    /**
     * Internal use only.
     * @param tempPosInfos pos infos
     * @param posCount pos count
     */
    public void setPosInfos(List<PosInfo<POSTAGS>> tempPosInfos, int posCount) {
        // Copies only the first posCount entries, so the caller may keep reusing its own list. A
        // posCount larger than tempPosInfos.size() throws IndexOutOfBoundsException.
        this.poses = new ArrayList<>(posCount);
        for (int i = 0; i < posCount; i++) {
            this.poses.add(i, tempPosInfos.get(i));
        }
    }

    /**
     * Internal. Call this to set vocalization cookie.
     * @param cookie cookie
     */
    public void setVocalizationCookie(int cookie) {
        this.vocalizationCookie = cookie;
    }

    /**
     * Internal. Call this to set gloss cookie.
     * @param cookie cookie
     */
    public void setGlossCookie(int cookie) {
        this.glossCookie = cookie;
    }

    /**
     * Internal. Call this to set root cookie.
     * @param cookie cookie
     */
    public void setRootCookie(int cookie) {
        this.rootCookie = cookie;
    }

    /**
     * Internal. Call this to set lemma cookie.
     * @param cookie cookie
     */
    public void setLemmaCookie(int cookie) {
        this.lemmaCookie = cookie;
    }
}
