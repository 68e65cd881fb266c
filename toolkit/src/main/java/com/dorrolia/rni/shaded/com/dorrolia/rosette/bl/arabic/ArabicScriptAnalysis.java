/*
 * Represents one segmentation of an Arabic-script token into prefix, stem and suffix morphemes,
 * each paired with a part-of-speech tag of the generic type. An analysis is built either from
 * explicit morpheme and tag lists, which are padded to equal length, or from three CategoryInfo
 * objects whose per-tag character counts slice the analysand in order through the inner
 * CatDisgorger. Prefix and stem character totals are fixed at construction, and the suffix length
 * is derived from them. The characteristic string is either given or built lazily from the
 * categories. Equality and hashing cover the analysand and all six lists, and getDelegate exports
 * the same data as a map.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DelegatingMap;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.DisambiguatableAnalysis;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ArabicScriptAnalysis<POSTAGS> extends Analysis implements DelegatingMap, DisambiguatableAnalysis {
    /**
     * Placeholder analysand and stem for an analysis built from a single stem tag.
     */
    private static final String NULL_STEM = "\uE000--null";

    /**
     * Characteristic for an analysis built from a single stem tag.
     */
    private static final String DEFAULT_CHARA_STRING = "--null--";

    /**
     * Each morpheme list runs parallel to the tag list below it: after either constructor, index i
     * of a morpheme list is tagged by index i of its tag list, and the two lists have the same
     * size.
     */
    private final List<String> prefixes;
    protected final List<POSTAGS> prefixTags;
    private final List<String> stems;
    private final List<POSTAGS> stemTags;

    private final List<String> suffixes;
    private final List<POSTAGS> suffixTags;
    /**
     * Characteristic string; when null it is computed lazily from the POS tags of the categories.
     */
    protected String characteristic;
    private final String analysand;
    /**
     * These hold the summed character lengths of the prefix and stem morphemes, computed once at
     * construction; the suffix length is not stored.
     */
    private final int prefixLength;
    private final int stemLength;
    //Categories are null when the analysis is built from explicit lists.
    protected final CategoryInfo<POSTAGS> prefixCat;
    protected final CategoryInfo<POSTAGS> stemCat;
    protected final CategoryInfo<POSTAGS> suffixCat;

    /**
     * Builds an analysis from explicit morpheme and tag lists, padding the shorter list of each pair.
     *
     * @param surface      analysand
     * @param characteristic characteristic
     * @param prefixes     prefixes
     * @param prefixTags   prefix tags
     * @param stems        stems
     * @param stemTags     stem tags
     * @param suffixes     suffixes
     * @param suffixTags   suffix tags
     * @param noFuncTag    tag used to pad a short tag list
     */
    public ArabicScriptAnalysis(final String surface,
                                final String characteristic,
                                final List<String> prefixes,
                                final List<POSTAGS> prefixTags,
                                final List<String> stems,
                                final List<POSTAGS> stemTags,
                                final List<String> suffixes,
                                final List<POSTAGS> suffixTags,
                                final POSTAGS noFuncTag
    ) {
        //Pad for no_func if needed.
        List<POSTAGS> prTags = prefixTags.size() < prefixes.size()
                ? padList(prefixTags, prefixes, noFuncTag) : prefixTags;
        // Padding runs in both directions: tags are padded first, then morphemes are padded
        // against the possibly padded tags. For example, prefixes ["w", "b"] with tags [T] become
        // tags [T, noFuncTag], and prefixes ["w"] with tags [A, B] become prefixes ["w", ""]; an
        // empty-string pad adds nothing to the length sums. When the sizes already match, the
        // caller's lists are stored as given.
        List<String> prs = prefixes.size() < prTags.size() ? padList(prefixes, prTags, "") : prefixes;

        List<POSTAGS> stTags = stemTags.size() < stems.size()
                ? padList(stemTags, stems, noFuncTag) : stemTags;
        List<String> sts = stems.size() < stTags.size() ? padList(stems, stTags, "") : stems;

        List<POSTAGS> suTags = suffixTags.size() < suffixes.size()
                ? padList(suffixTags, suffixes, noFuncTag) : suffixTags;
        List<String> sus = suffixes.size() < suTags.size() ? padList(suffixes, suTags, "") : suffixes;

        this.analysand = surface;
        this.characteristic = characteristic;
        this.prefixes = prs;
        this.prefixTags = prTags;
        this.stems = sts;
        this.stemTags = stTags;
        this.suffixes = sus;
        this.suffixTags = suTags;
        prefixCat = null;
        stemCat = null;
        suffixCat = null;
        // Lengths come from the morpheme strings, not from surface, so getSuffixLength is
        // consistent only when surface is the prefixes, stems and suffixes joined in order.
        prefixLength = sumLengths(prs);
        stemLength = sumLengths(sts);
    }

    public ArabicScriptAnalysis(final POSTAGS stemTag) {
        // Both stem lists have one element, so no padding happens and the null noFuncTag is never
        // inserted. The result has empty prefix and suffix lists, a prefix length of zero, null
        // categories and the fixed characteristic.
        this(NULL_STEM, DEFAULT_CHARA_STRING,
            List.of(), List.of(),
            List.of(NULL_STEM), List.of(stemTag),
            List.of(), List.of(), null);
    }

    /**
     * For analysis.
     *
     * @param analysand analyzand
     * @param prefixCat prefixCat
     * @param stemCat   stemCat
     * @param suffixCat suffixCat
     */
    public ArabicScriptAnalysis(final String analysand,
                                final CategoryInfo<POSTAGS> prefixCat,
                                final CategoryInfo<POSTAGS> stemCat,
                                final CategoryInfo<POSTAGS> suffixCat) {
        this.analysand = analysand;
        this.prefixCat = prefixCat;
        this.stemCat = stemCat;
        this.suffixCat = suffixCat;
        // One disgorger serves all three categories because its running index carries over, so the
        // stem starts where the prefix ended. The calls must stay in prefix, stem, suffix order,
        // and each list pair must be read before the next disgorge replaces it.
        ArabicScriptAnalysis<POSTAGS>.CatDisgorger cD = new CatDisgorger(analysand);
        cD.disgorge(prefixCat);
        prefixes = cD.getMorphemes();
        prefixTags = cD.getTags();
        cD.disgorge(stemCat);
        stems = cD.getMorphemes();
        stemTags = cD.getTags();
        cD.disgorge(suffixCat);
        suffixes = cD.getMorphemes();
        suffixTags = cD.getTags();

        prefixLength = sumLengths(prefixes);
        stemLength = sumLengths(stems);
    }

    /**
     * Returns a new list holding the short list's elements, followed by one padding entry for each
     * element by which the long list exceeds it; if the long list is not longer, the result is a
     * plain copy.
     */
    private static <E> List<E> padList(final List<E> shortList, final List<?> longList, final E padding) {
        List<E> newList = new ArrayList<>(shortList);
        int i = longList.size() - shortList.size();
        while (i > 0) {
            newList.add(padding);
            i--;
        }
        return newList;
    }

    private static int sumLengths(final List<String> components) {
        int sum = 0;
        for (String component: components) {
            sum += component.length();
        }
        return sum;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public String getAnalysand() {
        return analysand;
    }

    public int getStemLength() {
        return stemLength;
    }

    public int getSuffixLength() {
        // The value is derived rather than summed: with an analysand of length 6, prefix length 2
        // and stem length 3, the suffix length is 1, whatever the suffix list holds.
        return analysand.length() - prefixLength - stemLength;
    }

    public List<PosInfo<POSTAGS>> getPrefixPoses() {
        // These three getters need the categories, which only the category constructor sets; the
        // list constructors leave the categories null.
        return prefixCat.getPosInfos();
    }

    public List<PosInfo<POSTAGS>> getStemPoses() {
        return stemCat.getPosInfos();
    }

    public List<PosInfo<POSTAGS>> getSuffixPoses() {
        return suffixCat.getPosInfos();
    }

    public CategoryInfo<POSTAGS> getPrefixCat() {
        return prefixCat;
    }

    public CategoryInfo<POSTAGS> getStemCat() {
        return stemCat;
    }

    public CategoryInfo<POSTAGS> getSuffixCat() {
        return suffixCat;
    }

    @Override
    public String toString() {
        // The suffix length is computed inline the same way as getSuffixLength, and lemma is the
        // inherited field.
        return String.format("w: %s: %s|%s|%s, lengths (%d,%d,%d) lemma %s .",
            analysand, getPrefixTags().toString(), getStemTags().toString(), getSuffixTags().toString(),
            prefixLength, stemLength, analysand.length() - prefixLength - stemLength, lemma);
    }

    public List<String> getPrefixes() {
        return prefixes;
    }

    public List<POSTAGS> getPrefixTags() {
        return prefixTags;
    }

    public List<String> getStems() {
        return stems;
    }

    public List<POSTAGS> getStemTags() {
        return stemTags;
    }

    public List<String> getSuffixes() {
        return suffixes;
    }

    public List<POSTAGS> getSuffixTags() {
        return suffixTags;
    }

    @Override
    public String characteristicString() {
        // A characteristic given to the list constructor is returned as is. When the field is null
        // and there are no categories, an empty string is returned without caching; otherwise the
        // tag string built from the categories is cached in the field on the first call.
        if (null == characteristic) {
            return null == stemCat ? "" : (characteristic = getFullPosListString());
        }
        return characteristic;
    }

    private String getFullPosListString() {
        StringBuilder sb = new StringBuilder();
        // One builder spans all three categories, so the single-space separator also falls between
        // categories.
        appendPosTags(prefixCat, sb);
        appendPosTags(stemCat, sb);
        appendPosTags(suffixCat, sb);
        return sb.toString();
    }

    /**
     * Append POS tag from each PosInfo in category.
     *
     * @param c  PosInfos to source tags from
     * @param sb StringBuilder
     */
    private static void appendPosTags(final CategoryInfo<?> c, final StringBuilder sb) {
        for (PosInfo<?> p: c.getPosInfos()) {
            Object ps = p.getPosCode();
            String partOfSpeech = ps.toString();
            //Leave out NO_FUNC.
            if ("NO_FUNC".equals(partOfSpeech)) {
                continue;
            }
            if (0 != sb.length()) {
                sb.append(' ');
            }
            sb.append(partOfSpeech);
        }
    }

    /**
     * Compare object values.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Superclass state is compared first. The characteristic and the three categories are not
        // compared, so analyses built from different categories but with the same morphemes and
        // tags are equal.
        if (!super.equals(o) || getClass() != o.getClass()) {
            return false;
        }
        ArabicScriptAnalysis that = (ArabicScriptAnalysis) o;
        return Objects.equals(analysand, that.analysand)
            && Objects.equals(prefixes, that.prefixes)
            && Objects.equals(prefixTags, that.prefixTags)
            && Objects.equals(stems, that.stems)
            && Objects.equals(stemTags, that.stemTags)
            && Objects.equals(suffixes, that.suffixes)
            && Objects.equals(suffixTags, that.suffixTags);
    }

    /**
     * Compare object values while ignoring suffix morphemes & tags.
     *
     * @param o object to compare against
     * @return true if equal but for suffixes
     */
    @SuppressWarnings("unchecked")
    public boolean equalsButForSuffix(final Object o) {
        if (this == o) {
            return true;
        }
        // Unlike equals, this does not consult super.equals, so superclass state is ignored along
        // with the suffixes.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArabicScriptAnalysis that = (ArabicScriptAnalysis) o;
        return Objects.equals(analysand, that.analysand)
            && Objects.equals(prefixes, that.prefixes)
            && Objects.equals(prefixTags, that.prefixTags)
            && Objects.equals(stems, that.stems)
            && Objects.equals(stemTags, that.stemTags);
    }

    @Override
    public int hashCode() {
        // Hashes the analysand and the six lists, the same fields that equals compares in this
        // class; the characteristic and the categories are left out to match.
        return Objects.hash(analysand, prefixes, prefixTags, stems, stemTags, suffixes, suffixTags);
    }

    @Override
    public void writeTraceData(final Writer writer) {
        super.writeTraceData(writer);
        final PrintWriter printWriter = new PrintWriter(writer);
        printWriter.print(" ");
        printWriter.append(String.format("w: %s: %s|%s|%s, lengths (%d,%d,%d) lemma %s .",
            analysand, getPrefixTags().toString(), getStemTags().toString(), getSuffixTags().toString(),
            prefixLength, stemLength, analysand.length() - prefixLength - stemLength, lemma));
    }

    @Override
    public Map<String, Object> getDelegate() {
        // Extends the base map from AnalysisX with the lengths, the converted categories and the
        // three tag lists; a null category converts to an empty map.
        Map<String, Object> map = AnalysisX.toMap(this);
        map.put("prefixLength", this.getPrefixLength());
        map.put("analysand", this.getAnalysand());
        map.put("stemLength", this.getStemLength());
        map.put("suffixLength", this.getSuffixLength());
        map.put("prefixCat", convert(prefixCat));
        map.put("stemCat", convert(stemCat));
        map.put("suffixCat", convert(suffixCat));
        map.put("prefixTags", prefixTags);
        map.put("stemTags", this.getStemTags());
        map.put("suffixTags", this.getSuffixTags());
        return map;
    }

    /**
     * Flattens a category into plain maps: its category value, each PosInfo as a posCode and
     * charCount pair, and its four cookie values.
     */
    private static <POSTAGS> Map<String, Object> convert(CategoryInfo<POSTAGS> cat) {
        Map<String, Object> map = new HashMap<>();
        if (cat != null) {
            map.put("category", cat.getCategory());
            List<Map<String, Object>> convertedPosInfos = new ArrayList<>();
            for (PosInfo<POSTAGS> posInfo : cat.getPosInfos()) {
                convertedPosInfos.add(convert(posInfo));
            }
            map.put("posInfos", convertedPosInfos);
            map.put("lemmaCookie", cat.getLemmaCookie());
            map.put("rootCookie", cat.getRootCookie());
            map.put("glossCookie", cat.getGlossCookie());
            map.put("vocalizationCookie", cat.getVocalizationCookie());
        }
        return map;
    }

    private static <POSTAGS> Map<String, Object> convert(PosInfo<POSTAGS> posInfo) {
        Map<String, Object> map = new HashMap<>();
        map.put("posCode", posInfo.getPosCode());
        map.put("charCount", posInfo.getCharCount());
        return map;
    }

    /**
     * Splits the analysand into morphemes and tags, one category after another.
     */
    private class CatDisgorger {
        /**
         * Index into the analysand where the next morpheme starts; it advances across all disgorge
         * calls and is never reset.
         */
        private int runningIndex;
        private final String s;
        /**
         * Target for disgorging.
         */
        private List<String> morphemes;
        /**
         * Target for disgorging.
         */
        private List<POSTAGS> tags;


        CatDisgorger(final String s) {
            this.s = s;
            runningIndex = 0;
        }

        void disgorge(final CategoryInfo<POSTAGS> c) {
            int n = c.getPosCount();
            // The value n only sizes the new lists; the loop itself follows getPosInfos, and each
            // call replaces the lists instead of appending to them.
            morphemes = new ArrayList<>(n);
            tags = new ArrayList<>(n);
            for (PosInfo<POSTAGS> p: c.getPosInfos()) {
                int cc = p.getCharCount();
                // With an analysand of length 6 and character counts of [1, 1] for the prefix, [3]
                // for the stem and [1] for the suffix, the pieces are s[0,1), s[1,2), s[2,5) and
                // s[5,6). Counts that run past the end of the analysand make substring throw
                // IndexOutOfBoundsException.
                morphemes.add(s.substring(runningIndex, runningIndex + cc));
                tags.add(p.getPosCode());
                runningIndex += cc;
            }
        }

        List<String> getMorphemes() {
            return morphemes;
        }

        List<POSTAGS> getTags() {
            return tags;
        }
    }
}
