package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.util.LanguageCode;

import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Wraps up some information retrieved from the dictionary data. Used
 * by the classes that hide the data buffer representations.
 * Each entry is a series of categories; the POS list of each category is
 * terminated by a tag that is -3.
 * @param <POSTAGS> UPOS, PPOS or APOS.
 */
public class DictionaryEntry<POSTAGS> {
    private static final short DATA_SEP = -3;
    private static final short MAX_POS = 4;

    private ArrayList<CategoryInfo<POSTAGS>> infos;

    /**
     * @param buf buffer in which we will find the data
     * @param start where in the buffer the data for this entry starts
     * @param dt dictionary type
     * @param lang denotes which language we are building.
     */
    DictionaryEntry(ShortBuffer buf, int start, DictType dt, LanguageCode lang) {
        int pos = start;

        // The dictionary type goes into the highest two bits of each non-zero cookie;
        // the lower bits hold the offset.
        int dct = dt.getValue() << 30;

        // Get the number of category records
        int categoryCount = decodeShortInt(buf.get(pos++));

        // This list is reused for every category and never cleared. Each add inserts at
        // tempPosCount, which restarts at 0 for each category, so older entries are pushed behind.
        // The current category's entries therefore always fill the first tempPosCount slots, which
        // is exactly what setPosInfos copies.
        ArrayList<PosInfo<POSTAGS>> tempPosInfos = new ArrayList<>(4);
        this.infos = new ArrayList<>(categoryCount);

        // for each category
        for (int i = 0; i < categoryCount; i++) {
            short cat = decodeShortInt(buf.get(pos++)); // decode the category
            CategoryInfo<POSTAGS> ci = new CategoryInfo<>(cat); // No POS info yet
            int cookie;
            // extract the various cookies. Different dictionaries get different cookies.
            int[] cookies = new int[(lang == LanguageCode.ARABIC) ? 4 : 2];
            // Arabic entries carry four cookies (vocalization, gloss, lemma, root), other
            // languages carry two. Each cookie takes two shorts, hence pos += 2.
            for (int cookieIndex = 0; cookieIndex < cookies.length; cookieIndex++) {
                cookie = cookieBakery(buf, pos);
                // tag non-zero cookies with the dictionary type
                if (cookie != 0) {
                    // For example, a STEM cookie 0x10 becomes 0x40000010. Zero stays zero, so it
                    // still means no cookie.
                    cookie |= dct;
                }
                cookies[cookieIndex] = cookie;
                pos += 2;
            }
            ci.setVocalizationCookie(cookies[0]);
            ci.setGlossCookie(cookies[1]);
            if (lang == LanguageCode.ARABIC) {
                ci.setLemmaCookie(cookies[2]);
                ci.setRootCookie(cookies[3]);
            }

            int tempPosCount = 0;
            // Read (char count, POS) pairs up to the separator; only the first
            // MAX_POS pairs are kept.
            if (lang == LanguageCode.ARABIC) {
                // The separator is compared as the raw stored value, before the '0' offset is
                // removed.
                while (buf.get(pos) != DATA_SEP) { // stop at -3
                    short charCount = decodeShortInt(buf.get(pos++)); // get char count
                    APOS pOS = APOS.intToPOS(buf.get(pos++)); // get POS
                    // Pairs beyond MAX_POS are still read, so pos reaches the separator, but they
                    // are dropped.
                    if (tempPosCount < MAX_POS) {
                        tempPosInfos.add(tempPosCount++, new PosInfo(pOS, charCount));
                    }
                }
            } else if (lang == LanguageCode.PERSIAN || lang == LanguageCode.DARI || lang == LanguageCode.WESTERN_FARSI) {
                while (buf.get(pos) != DATA_SEP) { // stop at -3
                    short charCount = decodeShortInt(buf.get(pos++)); // get char count
                    PPOS pOS = PPOS.intToPOS(buf.get(pos++)); // get POS
                    if (tempPosCount < MAX_POS) {
                        tempPosInfos.add(tempPosCount++, new PosInfo(pOS, charCount));
                    }
                }
            } else if (lang == LanguageCode.URDU) {
                while (buf.get(pos) != DATA_SEP) { // stop at -3
                    short charCount = decodeShortInt(buf.get(pos++)); // get char count
                    UPOS pOS = UPOS.intToPOS(buf.get(pos++)); // get POS
                    if (tempPosCount < MAX_POS) {
                        tempPosInfos.add(tempPosCount++, new PosInfo(pOS, charCount));
                    }
                }
            }
            pos++; // was pointing at -3, advance pos
            ci.setPosInfos(tempPosInfos, tempPosCount);
            this.infos.add(i, ci);
        }
    }

    /**
     * Combines two encoded shorts into a cookie; the second one is the high part, shifted by 12 bits.
     * @param buf short buffer of cookies
     * @param start offset
     * @return cookie
     */
    private static int cookieBakery(ShortBuffer buf, int start) {
        short lo = decodeShortInt(buf.get(start++));
        short hi = decodeShortInt(buf.get(start));
        // For example, lo 5 and hi 2 give (2 << 12) | 5 = 8197. lo must stay below 4096 or it
        // overlaps the bits of hi.
        return (hi << 12) | lo;
    }

    private static short decodeShortInt(short value) {
        // Stored values are offset by the code of '0' (48), so a stored 53 decodes to 5 and a
        // stored 48 to 0.
        return (short) (value - '0');
    }

    /**
     * Count of categories.
     * @return count.
     */
    public int getCategoryCount() {
        return this.infos.size();
    }

    /**
     * Info about a category.
     * @param index category
     * @return category info
     */
    public CategoryInfo<POSTAGS> getCategoryInfo(int index) {
        return this.infos.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.getCategoryCount(); i++) {
            sb.append(this.infos.get(i)).append(';');
        }
        return sb.toString();
    }
}
