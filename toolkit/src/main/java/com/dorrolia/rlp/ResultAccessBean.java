/*
 * Holds one set of text-analysis results as plain mutable fields. It exposes them through the
 * getters that AbstractResultAccess declares, plus matching setters, so a result can be built up
 * piece by piece or captured from any other AbstractResultAccess implementation. The copy
 * constructor reads each getter of the source once and keeps the returned references, so the new
 * bean and its source may share the same arrays and vectors. toString, equals and hashCode walk
 * the same fields, treating arrays by content via java.util.Arrays and other fields by their own
 * equals and hashCode. Nothing here checks that arrays agree in length or that any field is set,
 * so every field may be null.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.Arrays;

/** A simple IO bean: no implementation.
 */
public class ResultAccessBean extends AbstractResultAccess {
    /**
     * Every field starts as null and stays so until a setter or the copy constructor fills it; no
     * field is final, so a bean can change after it has been hashed or compared.
     */
    private int[] namedEntityChainId;
    private double[] namedEntityTokenConfidence;
    private double[] namedEntitySentenceConfidence;
    private int[] namedEntityFlags;
    private int[] namedEntitySource;
    private String[] namedEntitySourceString;
    private int[] tokenSourceId;
    private String[] tokenSourceName;
    private String mimeType;
    private String pathname;
    private int[] flags;
    private String[] roots;
    private int[] textBoundaries;
    private int[] languageRegion;
    private int[] scriptRegion;
    private int[] stopword;
    /**
     * rawText keeps characters and rawData keeps bytes; toString, equals and hashCode visit both
     * element by element, so on large inputs those calls cost time in proportion to their length.
     */
    private char[] rawText;
    private byte[] rawData;
    private String[] manyToOneNormalizedToken;
    /**
     * The SparseStringArrayVector fields take part in equals and hashCode through that type's own
     * equals and hashCode, so whether two beans match on these fields depends on how that class
     * defines them.
     */
    private SparseStringArrayVector tokenVariations;
    private SparseStringArrayVector alternativePartsOfSpeech;
    private SparseStringArrayVector alternativeStems;
    private SparseStringArrayVector alternativeRoots;
    private SparseStringArrayVector alternativeLemmas;
    private SparseStringArrayVector alternativeNormalizedToken;
    private SparseStringArrayVector reading;
    private SparseStringArrayVector compound;
    private String[] normalizedToken;
    private String[] stem;
    private String[] lemma;
    private int[] tokenPrefixStemLength;
    private int[] tokenOffset;
    private int[] namedEntity;
    /**
     * detectedLanguage and detectedScript are compared by reference in equals rather than with
     * equals, so two beans match on these only when they hold the very same instance or both hold
     * null.
     */
    private LanguageCode detectedLanguage;
    private ISO15924 detectedScript;
    private String detectedEncoding;
    private int[] mapOffsets;
    private int[] baseNounPhrase;
    private int[] sentenceBoundaries;
    private String[] partOfSpeech;
    private String[] tokens;
    private String[] namedEntityTypeString;
    private String[] normalizedNamedEntity;
    private SparseStringArrayVector alternativeCompounds;

    /**
     * Package-private and empty: only code in com.dorrolia.rlp can make a blank bean, which it
     * then fills through the setters.
     */
    ResultAccessBean() { }

    /**
     * Calls each getter of that exactly once and stores the result as is; a null argument throws
     * NullPointerException on the first call. No array is copied here, so if a source getter
     * returns its own array, later writes through either object show in both and move both hash
     * codes.
     */
    public ResultAccessBean(AbstractResultAccess that) {
        this.namedEntityChainId = that.getNamedEntityChainId();
        this.namedEntityTokenConfidence = that.getNamedEntityTokenConfidence();
        this.namedEntitySentenceConfidence = that.getNamedEntitySentenceConfidence();
        this.namedEntityFlags = that.getNamedEntityFlags();
        this.namedEntitySource = that.getNamedEntitySource();
        this.namedEntitySourceString = that.getNamedEntitySourceString();
        this.tokenSourceId = that.getTokenSourceId();
        this.tokenSourceName = that.getTokenSourceName();
        this.mimeType = that.getMimeType();
        this.pathname = that.getPathname();
        this.flags = that.getFlags();
        this.roots = that.getRoots();
        this.textBoundaries = that.getTextBoundaries();
        this.languageRegion = that.getLanguageRegion();
        this.scriptRegion = that.getScriptRegion();
        this.stopword = that.getStopword();
        this.rawText = that.getRawText();
        this.rawData = that.getRawData();
        this.manyToOneNormalizedToken = that.getManyToOneNormalizedToken();
        this.tokenVariations = that.getTokenVariations();
        this.alternativePartsOfSpeech = that.getAlternativePartsOfSpeech();
        this.alternativeStems = that.getAlternativeStems();
        this.alternativeRoots = that.getAlternativeRoots();
        this.alternativeLemmas = that.getAlternativeLemmas();
        this.alternativeNormalizedToken = that.getAlternativeNormalizedToken();
        this.reading = that.getReading();
        this.compound = that.getCompound();
        this.normalizedToken = that.getNormalizedToken();
        this.stem = that.getStem();
        this.lemma = that.getLemma();
        this.tokenPrefixStemLength = that.getTokenPrefixStemLength();
        this.tokenOffset = that.getTokenOffset();
        this.namedEntity = that.getNamedEntity();
        this.detectedLanguage = that.getDetectedLanguage();
        this.detectedScript = that.getDetectedScript();
        this.detectedEncoding = that.getDetectedEncoding();
        this.mapOffsets = that.getMapOffsets();
        this.baseNounPhrase = that.getBaseNounPhrase();
        this.sentenceBoundaries = that.getSentenceBoundaries();
        this.partOfSpeech = that.getPartOfSpeech();
        this.tokens = that.getTokens();
        this.namedEntityTypeString = that.getNamedEntityTypeString();
        this.normalizedNamedEntity = that.getNormalizedNamedEntity();
        this.alternativeCompounds = that.getAlternativeCompounds();
    }

    /**
     * Getters hand back the stored reference itself, so a caller that writes into a returned array
     * changes this bean, including what equals, hashCode and toString see.
     */
    @Override
    public int[] getTextBoundaries() {
        return textBoundaries;
    }

    /**
     * Setters store the passed reference with no copy, no null check and no length check; changing
     * a bean while it is a key in a hash-based collection breaks lookups, because its hash code
     * moves with its fields.
     */
    public void setTextBoundaries(int[] textBoundaries) {
        this.textBoundaries = textBoundaries;
    }

    @Override
    public int[] getNamedEntityChainId() {
        return namedEntityChainId;
    }

    public void setNamedEntityChainId(int[] namedEntityChainId) {
        this.namedEntityChainId = namedEntityChainId;
    }

    @Override
    public double[] getNamedEntityTokenConfidence() {
        return namedEntityTokenConfidence;
    }

    public void setNamedEntityTokenConfidence(double[] namedEntityTokenConfidence) {
        this.namedEntityTokenConfidence = namedEntityTokenConfidence;
    }

    @Override
    public double[] getNamedEntitySentenceConfidence() {
        return namedEntitySentenceConfidence;
    }

    public void setNamedEntitySentenceConfidence(double[] namedEntitySentenceConfidence) {
        this.namedEntitySentenceConfidence = namedEntitySentenceConfidence;
    }

    @Override
    public int[] getNamedEntityFlags() {
        return namedEntityFlags;
    }

    public void setNamedEntityFlags(int[] namedEntityFlags) {
        this.namedEntityFlags = namedEntityFlags;
    }

    @Override
    public int[] getNamedEntitySource() {
        return namedEntitySource;
    }

    public void setNamedEntitySource(int[] namedEntitySource) {
        this.namedEntitySource = namedEntitySource;
    }

    @Override
    public String[] getNamedEntitySourceString() {
        return namedEntitySourceString;
    }

    public void setNamedEntitySourceString(String[] namedEntitySourceString) {
        this.namedEntitySourceString = namedEntitySourceString;
    }

    @Override
    public int[] getTokenSourceId() {
        return tokenSourceId;
    }

    public void setTokenSourceId(int[] tokenSourceId) {
        this.tokenSourceId = tokenSourceId;
    }

    @Override
    public String[] getTokenSourceName() {
        return tokenSourceName;
    }

    public void setTokenSourceName(String[] tokenSourceName) {
        this.tokenSourceName = tokenSourceName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    /**
     * A null mimeType is allowed; it hashes as 0, prints as 'null' and equals only another null.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getPathname() {
        return pathname;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    @Override
    public int[] getFlags() {
        return flags;
    }

    public void setFlags(int[] flags) {
        this.flags = flags;
    }

    @Override
    public String[] getRoots() {
        return roots;
    }

    public void setRoots(String[] roots) {
        this.roots = roots;
    }

    @Override
    public int[] getLanguageRegion() {
        return languageRegion;
    }

    public void setLanguageRegion(int[] languageRegion) {
        this.languageRegion = languageRegion;
    }

    @Override
    public int[] getScriptRegion() {
        return scriptRegion;
    }

    public void setScriptRegion(int[] scriptRegion) {
        this.scriptRegion = scriptRegion;
    }

    @Override
    public int[] getStopword() {
        return stopword;
    }

    public void setStopword(int[] stopword) {
        this.stopword = stopword;
    }

    @Override
    public char[] getRawText() {
        return rawText;
    }

    /**
     * The char array is kept as given; rawText and rawData are separate fields and nothing here
     * keeps one in step with the other.
     */
    public void setRawText(char[] rawText) {
        this.rawText = rawText;
    }

    @Override
    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    @Override
    public String[] getManyToOneNormalizedToken() {
        return manyToOneNormalizedToken;
    }

    public void setManyToOneNormalizedToken(String[] manyToOneNormalizedToken) {
        this.manyToOneNormalizedToken = manyToOneNormalizedToken;
    }

    /**
     * Returns the stored vector without copying, so changes made to it through any holder appear
     * here and in this bean's hash code.
     */
    @Override
    public SparseStringArrayVector getTokenVariations() {
        return tokenVariations;
    }

    public void setTokenVariations(SparseStringArrayVector tokenVariations) {
        this.tokenVariations = tokenVariations;
    }

    @Override
    public SparseStringArrayVector getAlternativePartsOfSpeech() {
        return alternativePartsOfSpeech;
    }

    public void setAlternativePartsOfSpeech(SparseStringArrayVector alternativePartsOfSpeech) {
        this.alternativePartsOfSpeech = alternativePartsOfSpeech;
    }

    @Override
    public SparseStringArrayVector getAlternativeStems() {
        return alternativeStems;
    }

    public void setAlternativeStems(SparseStringArrayVector alternativeStems) {
        this.alternativeStems = alternativeStems;
    }

    @Override
    public SparseStringArrayVector getAlternativeRoots() {
        return alternativeRoots;
    }

    public void setAlternativeRoots(SparseStringArrayVector alternativeRoots) {
        this.alternativeRoots = alternativeRoots;
    }

    @Override
    public SparseStringArrayVector getAlternativeLemmas() {
        return alternativeLemmas;
    }

    public void setAlternativeLemmas(SparseStringArrayVector alternativeLemmas) {
        this.alternativeLemmas = alternativeLemmas;
    }

    @Override
    public SparseStringArrayVector getAlternativeNormalizedToken() {
        return alternativeNormalizedToken;
    }

    public void setAlternativeNormalizedToken(SparseStringArrayVector alternativeNormalizedToken) {
        this.alternativeNormalizedToken = alternativeNormalizedToken;
    }

    @Override
    public SparseStringArrayVector getReading() {
        return reading;
    }

    public void setReading(SparseStringArrayVector reading) {
        this.reading = reading;
    }

    @Override
    public SparseStringArrayVector getCompound() {
        return compound;
    }

    public void setCompound(SparseStringArrayVector compound) {
        this.compound = compound;
    }

    @Override
    public String[] getNormalizedToken() {
        return normalizedToken;
    }

    public void setNormalizedToken(String[] normalizedToken) {
        this.normalizedToken = normalizedToken;
    }

    @Override
    public String[] getStem() {
        return stem;
    }

    public void setStem(String[] stem) {
        this.stem = stem;
    }

    @Override
    public String[] getLemma() {
        return lemma;
    }

    public void setLemma(String[] lemma) {
        this.lemma = lemma;
    }

    @Override
    public int[] getTokenPrefixStemLength() {
        return tokenPrefixStemLength;
    }

    public void setTokenPrefixStemLength(int[] tokenPrefixStemLength) {
        this.tokenPrefixStemLength = tokenPrefixStemLength;
    }

    @Override
    public int[] getTokenOffset() {
        return tokenOffset;
    }

    public void setTokenOffset(int[] tokenOffset) {
        this.tokenOffset = tokenOffset;
    }

    @Override
    public int[] getNamedEntity() {
        return namedEntity;
    }

    public void setNamedEntity(int[] namedEntity) {
        this.namedEntity = namedEntity;
    }

    /**
     * Any LanguageCode reference may be set here, including null; equals then requires the other
     * bean to hold that same reference.
     */
    @Override
    public LanguageCode getDetectedLanguage() {
        return detectedLanguage;
    }

    public void setDetectedLanguage(LanguageCode detectedLanguage) {
        this.detectedLanguage = detectedLanguage;
    }

    @Override
    public ISO15924 getDetectedScript() {
        return detectedScript;
    }

    public void setDetectedScript(ISO15924 detectedScript) {
        this.detectedScript = detectedScript;
    }

    @Override
    public String getDetectedEncoding() {
        return detectedEncoding;
    }

    /**
     * Stored as a plain String and later compared with String.equals, so two encodings that differ
     * only in letter case make beans unequal.
     */
    public void setDetectedEncoding(String detectedEncoding) {
        this.detectedEncoding = detectedEncoding;
    }

    @Override
    public int[] getMapOffsets() {
        return mapOffsets;
    }

    public void setMapOffsets(int[] mapOffsets) {
        this.mapOffsets = mapOffsets;
    }

    @Override
    public int[] getBaseNounPhrase() {
        return baseNounPhrase;
    }

    public void setBaseNounPhrase(int[] baseNounPhrase) {
        this.baseNounPhrase = baseNounPhrase;
    }

    @Override
    public int[] getSentenceBoundaries() {
        return sentenceBoundaries;
    }

    public void setSentenceBoundaries(int[] sentenceBoundaries) {
        this.sentenceBoundaries = sentenceBoundaries;
    }

    @Override
    public String[] getPartOfSpeech() {
        return partOfSpeech;
    }

    public void setPartOfSpeech(String[] partOfSpeech) {
        this.partOfSpeech = partOfSpeech;
    }

    @Override
    public String[] getTokens() {
        return tokens;
    }

    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }

    @Override
    public String[] getNamedEntityTypeString() {
        return namedEntityTypeString;
    }

    public void setNamedEntityTypeString(String[] namedEntityTypeString) {
        this.namedEntityTypeString = namedEntityTypeString;
    }

    @Override
    public String[] getNormalizedNamedEntity() {
        return normalizedNamedEntity;
    }

    public void setNormalizedNamedEntity(String[] normalizedNamedEntity) {
        this.normalizedNamedEntity = normalizedNamedEntity;
    }

    @Override
    public SparseStringArrayVector getAlternativeCompounds() {
        return alternativeCompounds;
    }

    public void setAlternativeCompounds(SparseStringArrayVector alternativeCompounds) {
        this.alternativeCompounds = alternativeCompounds;
    }


    /**
     * Builds one long line in field-declaration order. Arrays.toString and StringBuilder.append
     * both write a null field as the text null, so an empty bean prints every field as null rather
     * than failing.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ResultAccessBean{");
        sb.append("namedEntityChainId=").append(Arrays.toString(namedEntityChainId));
        sb.append(", namedEntityTokenConfidence=").append(Arrays.toString(namedEntityTokenConfidence));
        sb.append(", namedEntitySentenceConfidence=").append(Arrays.toString(namedEntitySentenceConfidence));
        sb.append(", namedEntityFlags=").append(Arrays.toString(namedEntityFlags));
        sb.append(", namedEntitySource=").append(Arrays.toString(namedEntitySource));
        sb.append(", namedEntitySourceString=").append(Arrays.toString(namedEntitySourceString));
        sb.append(", tokenSourceId=").append(Arrays.toString(tokenSourceId));
        sb.append(", tokenSourceName=").append(Arrays.toString(tokenSourceName));
        // The single quotes wrap the value even when it is null, giving 'null', which looks the
        // same as a string whose content is the word null.
        sb.append(", mimeType='").append(mimeType).append('\'');
        sb.append(", pathname='").append(pathname).append('\'');
        sb.append(", flags=").append(Arrays.toString(flags));
        sb.append(", roots=").append(Arrays.toString(roots));
        sb.append(", textBoundaries=").append(Arrays.toString(textBoundaries));
        sb.append(", languageRegion=").append(Arrays.toString(languageRegion));
        sb.append(", scriptRegion=").append(Arrays.toString(scriptRegion));
        sb.append(", stopword=").append(Arrays.toString(stopword));
        // Each character of rawText becomes its own list item, so a five-character text prints as
        // five comma-separated entries inside brackets.
        sb.append(", rawText=").append(Arrays.toString(rawText));
        // Bytes appear as signed decimal values from -128 to 127, so a byte with all bits set
        // prints as -1.
        sb.append(", rawData=").append(Arrays.toString(rawData));
        sb.append(", manyToOneNormalizedToken=").append(Arrays.toString(manyToOneNormalizedToken));
        // Vectors print through their own toString with no Arrays wrapper, and a null vector
        // prints as null.
        sb.append(", tokenVariations=").append(tokenVariations);
        sb.append(", alternativePartsOfSpeech=").append(alternativePartsOfSpeech);
        sb.append(", alternativeStems=").append(alternativeStems);
        sb.append(", alternativeRoots=").append(alternativeRoots);
        sb.append(", alternativeLemmas=").append(alternativeLemmas);
        sb.append(", alternativeNormalizedToken=").append(alternativeNormalizedToken);
        sb.append(", reading=").append(reading);
        sb.append(", compound=").append(compound);
        sb.append(", normalizedToken=").append(Arrays.toString(normalizedToken));
        sb.append(", stem=").append(Arrays.toString(stem));
        sb.append(", lemma=").append(Arrays.toString(lemma));
        sb.append(", tokenPrefixStemLength=").append(Arrays.toString(tokenPrefixStemLength));
        sb.append(", tokenOffset=").append(Arrays.toString(tokenOffset));
        sb.append(", namedEntity=").append(Arrays.toString(namedEntity));
        sb.append(", detectedLanguage=").append(detectedLanguage);
        sb.append(", detectedScript=").append(detectedScript);
        sb.append(", detectedEncoding='").append(detectedEncoding).append('\'');
        sb.append(", mapOffsets=").append(Arrays.toString(mapOffsets));
        sb.append(", baseNounPhrase=").append(Arrays.toString(baseNounPhrase));
        sb.append(", sentenceBoundaries=").append(Arrays.toString(sentenceBoundaries));
        sb.append(", partOfSpeech=").append(Arrays.toString(partOfSpeech));
        sb.append(", tokens=").append(Arrays.toString(tokens));
        sb.append(", namedEntityTypeString=").append(Arrays.toString(namedEntityTypeString));
        sb.append(", normalizedNamedEntity=").append(Arrays.toString(normalizedNamedEntity));
        sb.append(", alternativeCompounds=").append(alternativeCompounds);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Two beans are equal only when every field matches. The checks run in alphabetical order of
     * field names rather than declaration order, which affects only which mismatch ends the method
     * first, not the result.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means an instance of a subclass never equals a plain
        // ResultAccessBean, which keeps equals symmetric when a subclass adds fields.
        if (o == null || getClass() != o.getClass()) return false;

        ResultAccessBean that = (ResultAccessBean) o;

        // The ternary pattern treats two nulls as equal and one null as unequal, and otherwise
        // defers to the field's own equals.
        if (alternativeCompounds != null ? !alternativeCompounds.equals(that.alternativeCompounds) : that.alternativeCompounds != null)
            return false;
        if (alternativeLemmas != null ? !alternativeLemmas.equals(that.alternativeLemmas) : that.alternativeLemmas != null)
            return false;
        if (alternativeNormalizedToken != null ? !alternativeNormalizedToken.equals(that.alternativeNormalizedToken) : that.alternativeNormalizedToken != null)
            return false;
        if (alternativePartsOfSpeech != null ? !alternativePartsOfSpeech.equals(that.alternativePartsOfSpeech) : that.alternativePartsOfSpeech != null)
            return false;
        if (alternativeRoots != null ? !alternativeRoots.equals(that.alternativeRoots) : that.alternativeRoots != null)
            return false;
        if (alternativeStems != null ? !alternativeStems.equals(that.alternativeStems) : that.alternativeStems != null)
            return false;
        // Arrays.equals compares length and then each element, counting two null arrays as equal
        // and one null as unequal; for String arrays each element is compared with equals, and
        // null elements match only null.
        if (!Arrays.equals(baseNounPhrase, that.baseNounPhrase)) return false;
        if (compound != null ? !compound.equals(that.compound) : that.compound != null) return false;
        if (detectedEncoding != null ? !detectedEncoding.equals(that.detectedEncoding) : that.detectedEncoding != null)
            return false;
        // Reference comparison: true only when both beans point at the same object or both are
        // null.
        if (detectedLanguage != that.detectedLanguage) return false;
        if (detectedScript != that.detectedScript) return false;
        if (!Arrays.equals(flags, that.flags)) return false;
        if (!Arrays.equals(languageRegion, that.languageRegion)) return false;
        if (!Arrays.equals(lemma, that.lemma)) return false;
        if (!Arrays.equals(manyToOneNormalizedToken, that.manyToOneNormalizedToken)) return false;
        if (!Arrays.equals(mapOffsets, that.mapOffsets)) return false;
        if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null) return false;
        if (!Arrays.equals(namedEntity, that.namedEntity)) return false;
        if (!Arrays.equals(namedEntityChainId, that.namedEntityChainId)) return false;
        if (!Arrays.equals(namedEntityFlags, that.namedEntityFlags)) return false;
        // For double arrays, Arrays.equals compares elements as Double.equals does, so NaN matches
        // NaN but 0.0 does not match -0.0, unlike the == operator.
        if (!Arrays.equals(namedEntitySentenceConfidence, that.namedEntitySentenceConfidence)) return false;
        if (!Arrays.equals(namedEntitySource, that.namedEntitySource)) return false;
        if (!Arrays.equals(namedEntitySourceString, that.namedEntitySourceString)) return false;
        if (!Arrays.equals(namedEntityTokenConfidence, that.namedEntityTokenConfidence)) return false;
        if (!Arrays.equals(namedEntityTypeString, that.namedEntityTypeString)) return false;
        if (!Arrays.equals(normalizedNamedEntity, that.normalizedNamedEntity)) return false;
        if (!Arrays.equals(normalizedToken, that.normalizedToken)) return false;
        if (!Arrays.equals(partOfSpeech, that.partOfSpeech)) return false;
        if (pathname != null ? !pathname.equals(that.pathname) : that.pathname != null) return false;
        if (!Arrays.equals(rawData, that.rawData)) return false;
        if (!Arrays.equals(rawText, that.rawText)) return false;
        if (reading != null ? !reading.equals(that.reading) : that.reading != null) return false;
        if (!Arrays.equals(roots, that.roots)) return false;
        if (!Arrays.equals(scriptRegion, that.scriptRegion)) return false;
        if (!Arrays.equals(sentenceBoundaries, that.sentenceBoundaries)) return false;
        if (!Arrays.equals(stem, that.stem)) return false;
        if (!Arrays.equals(stopword, that.stopword)) return false;
        if (!Arrays.equals(textBoundaries, that.textBoundaries)) return false;
        if (!Arrays.equals(tokenOffset, that.tokenOffset)) return false;
        if (!Arrays.equals(tokenPrefixStemLength, that.tokenPrefixStemLength)) return false;
        if (!Arrays.equals(tokenSourceId, that.tokenSourceId)) return false;
        if (!Arrays.equals(tokenSourceName, that.tokenSourceName)) return false;
        if (tokenVariations != null ? !tokenVariations.equals(that.tokenVariations) : that.tokenVariations != null)
            return false;
        // tokens is the last field checked; any field added to the class must go here and into
        // hashCode together, or equal beans could end up with different hash codes.
        if (!Arrays.equals(tokens, that.tokens)) return false;

        return true;
    }

    /**
     * Combines the per-field hashes in declaration order with the multiply-by-31-and-add step; a
     * null field adds 0, and int overflow simply wraps, which leaves the hash usable.
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode of an int array is built the same way starting from 1, so a chain-id
        // array {1} hashes to 31*1+1 = 32 and an empty array to 1, while a null array gives 0
        // here.
        int result = namedEntityChainId != null ? Arrays.hashCode(namedEntityChainId) : 0;
        // With namedEntityChainId = {1} and this confidence array null, result becomes 31*32 + 0 =
        // 992 after this step; each later step multiplies the running value by 31 again before
        // adding that field's hash.
        result = 31 * result + (namedEntityTokenConfidence != null ? Arrays.hashCode(namedEntityTokenConfidence) : 0);
        result = 31 * result + (namedEntitySentenceConfidence != null ? Arrays.hashCode(namedEntitySentenceConfidence) : 0);
        result = 31 * result + (namedEntityFlags != null ? Arrays.hashCode(namedEntityFlags) : 0);
        result = 31 * result + (namedEntitySource != null ? Arrays.hashCode(namedEntitySource) : 0);
        result = 31 * result + (namedEntitySourceString != null ? Arrays.hashCode(namedEntitySourceString) : 0);
        result = 31 * result + (tokenSourceId != null ? Arrays.hashCode(tokenSourceId) : 0);
        result = 31 * result + (tokenSourceName != null ? Arrays.hashCode(tokenSourceName) : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (pathname != null ? pathname.hashCode() : 0);
        result = 31 * result + (flags != null ? Arrays.hashCode(flags) : 0);
        result = 31 * result + (roots != null ? Arrays.hashCode(roots) : 0);
        result = 31 * result + (textBoundaries != null ? Arrays.hashCode(textBoundaries) : 0);
        result = 31 * result + (languageRegion != null ? Arrays.hashCode(languageRegion) : 0);
        result = 31 * result + (scriptRegion != null ? Arrays.hashCode(scriptRegion) : 0);
        result = 31 * result + (stopword != null ? Arrays.hashCode(stopword) : 0);
        result = 31 * result + (rawText != null ? Arrays.hashCode(rawText) : 0);
        result = 31 * result + (rawData != null ? Arrays.hashCode(rawData) : 0);
        result = 31 * result + (manyToOneNormalizedToken != null ? Arrays.hashCode(manyToOneNormalizedToken) : 0);
        result = 31 * result + (tokenVariations != null ? tokenVariations.hashCode() : 0);
        result = 31 * result + (alternativePartsOfSpeech != null ? alternativePartsOfSpeech.hashCode() : 0);
        result = 31 * result + (alternativeStems != null ? alternativeStems.hashCode() : 0);
        result = 31 * result + (alternativeRoots != null ? alternativeRoots.hashCode() : 0);
        result = 31 * result + (alternativeLemmas != null ? alternativeLemmas.hashCode() : 0);
        result = 31 * result + (alternativeNormalizedToken != null ? alternativeNormalizedToken.hashCode() : 0);
        result = 31 * result + (reading != null ? reading.hashCode() : 0);
        result = 31 * result + (compound != null ? compound.hashCode() : 0);
        result = 31 * result + (normalizedToken != null ? Arrays.hashCode(normalizedToken) : 0);
        result = 31 * result + (stem != null ? Arrays.hashCode(stem) : 0);
        result = 31 * result + (lemma != null ? Arrays.hashCode(lemma) : 0);
        result = 31 * result + (tokenPrefixStemLength != null ? Arrays.hashCode(tokenPrefixStemLength) : 0);
        result = 31 * result + (tokenOffset != null ? Arrays.hashCode(tokenOffset) : 0);
        result = 31 * result + (namedEntity != null ? Arrays.hashCode(namedEntity) : 0);
        // detectedLanguage uses its own hashCode; since equals demands the same instance, equal
        // beans always share this part of the hash.
        result = 31 * result + (detectedLanguage != null ? detectedLanguage.hashCode() : 0);
        result = 31 * result + (detectedScript != null ? detectedScript.hashCode() : 0);
        result = 31 * result + (detectedEncoding != null ? detectedEncoding.hashCode() : 0);
        result = 31 * result + (mapOffsets != null ? Arrays.hashCode(mapOffsets) : 0);
        result = 31 * result + (baseNounPhrase != null ? Arrays.hashCode(baseNounPhrase) : 0);
        result = 31 * result + (sentenceBoundaries != null ? Arrays.hashCode(sentenceBoundaries) : 0);
        result = 31 * result + (partOfSpeech != null ? Arrays.hashCode(partOfSpeech) : 0);
        result = 31 * result + (tokens != null ? Arrays.hashCode(tokens) : 0);
        result = 31 * result + (namedEntityTypeString != null ? Arrays.hashCode(namedEntityTypeString) : 0);
        result = 31 * result + (normalizedNamedEntity != null ? Arrays.hashCode(normalizedNamedEntity) : 0);
        // Last field folded in; the bean's equals and hashCode agree only as far as
        // SparseStringArrayVector's hashCode agrees with its equals.
        result = 31 * result + (alternativeCompounds != null ? alternativeCompounds.hashCode() : 0);
        return result;
    }
}
