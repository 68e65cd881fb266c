package com.dorrolia.rlp;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * This interface for access to RosetteTextAnalysis "notices" provides
 * all of the definitions of standard notices. You should access results
 * using the strongly typed versions of these methods in the RosetteAPI class
 * rather than trying to attach these notices directly on the context.
 *
 *
 */
public abstract class AbstractResultAccess
{
    /**
     * Mapping from a token to a chain ID in other arrays describing
     * a chain of consecutive tokens matching a named entity. If blank,
     * no ID assigned to this named entity.
     * @return the chain id
     */
    public abstract int[] getNamedEntityChainId();

    /**
     * The confidence that a chain of tokens are accurately
     * considered a name (a percent of 0.0 to 100.0.)
     * This is assigned to each token in the sentence.
     * @return the token confidence
     */
    public abstract double[] getNamedEntityTokenConfidence();

    /**
     * The confidence that the matched chain is likely to
     * occur within this sentence, given the content of the document for
     * example. This is assigned to each named entity in the
     * sentence.
     * @return the sentence confidence
     */
    public abstract double[] getNamedEntitySentenceConfidence();

    /**
     * The flag describing the state of the named entity match
     * returned@see namedEntityMatchStateEnum class.
     * @return the named entity flags.
     */
    public abstract int[] getNamedEntityFlags();

    /**
     * ID of locator that provided named entity.
     * @return source of named entity.
     */
    public abstract int[] getNamedEntitySource();

    /** 
     * String form with name locator that provided named entity.
     * @return the named entity source name, as a string.
     */
    public abstract String[] getNamedEntitySourceString();

    /**
     * ID of tokenizer that provided the token source data.
     * @return the token source id.
     */
    public abstract int[] getTokenSourceId();

    /**
     * String form of name of tokenizer that provided the token source data.
     * @return the token source name.
     */
    public abstract String[] getTokenSourceName();

    /**
     * @return the mime type.
     */
    public abstract String getMimeType();

    /**
     * @return the pathname.
     */
    public abstract String getPathname();

    /**
     * Token-level flags pertaining to character set information
     * Get the flags list.
     *
     * This gets a series values, one per token.
     * @see tokenFlags for the flag mask values.
     * @return flags.
     */
    public abstract int[] getFlags();

    /**
     * Get the list of roots.
     *
     * In some languages, a token can contain both a prefix and
     * a base stem, or root (which can be separately looked up by
     * that name.) The new composite lemma, or stem, is retrieved
     * with getStems().
     *
     * This gets a list of values, one per token. If there
     * is no prefix, the root entry is null (even if there is
     * a stem.)
     * @return the roots.
     */
    public abstract String[] getRoots();

    /** This is the original offset in the data (before
     *  any character set conversion) of each token.
     * @return the location of token in text.
     */
    public abstract int[] getTextBoundaries();

    /**
     * List of language regions.
     *
     * The language code of the token at each offset in list.
     * The list value starts at a non-negative value, indicating
     * the start of the segment of the list with that language.
     * The segment has a length that depends ont he location of
     * the next segment or the end of the list, whichever comes
     * first.
     * @return the language regions.
     */
    public abstract int[] getLanguageRegion();

    /**
     * Script regions.
     *
     * The script type of a token at each offset in list.
     * The list value starts at a non-negative value, indicating
     * the start of the segment of the list with that script type.
     * The segment has a length that depends on the location of
     * the next segment or the end of the list, whichevr comes
     * first.
     * @return the script regions.
     */
    public abstract int[] getScriptRegion();


    /** A list of stopword indications, zero (not stopword) or
     * non-zero (stopword.) The non-zero values holds information
     * about where the stopword comes from, i.e., built in or user.
     * Get the list of stop word indicators.
     * @return the stop word list
     */
    public abstract int[] getStopword();

    /**
     * Returns all existing raw text (the document content) in the context.
     * Meant to be used only with {@link RLPContext#process} with a
     * filename as the first argument.
     * @return the document content as a character array
     */
    public abstract char[] getRawText();

    /**
     * Returns raw data from the original document, at the byte level.
     * DO NOT MODIFY the contents of this buffer unless you fully understand
     * how it is used.
     * @return Returns the document data
     *
     */
    public abstract byte[] getRawData();

    /**
     * A list of singleton tokens that are formed from multiple tokens.
     *
     * The element at a position contains the alternative representation
     * for a token. For example, if the tokenized text contains
     * Hré + mir in NFC, that is "Hréemir"
     * then the resulting value is fréemir and the offset indicates
     * the starting token containing Hré
     *
     * @return spanning token.
     */
    public abstract String[] getManyToOneNormalizedToken();


    /**
     * @return the token variations.
     */
    public abstract SparseStringArrayVector getTokenVariations();


    /**
     * DIFFERENT data for alternative analyses of the token.
     * @return alternative parts of speech
     */
    public abstract SparseStringArrayVector getAlternativePartsOfSpeech();


    /**
     * Similar in meaning to getAlternativeRoots
     * @return alternative stems
     */
    public abstract SparseStringArrayVector getAlternativeStems();

    /**
     * List of alternative roots. In many languages, a token has
     * multiple possible roots. This list represents the alternative
     * interpretations of the token. We put them into a vector of
     * arrays of strings since, after all, the alternative has to
     * make as much linguistic sense as the one we choose.
     * @return the alternate roots
     */
    public abstract SparseStringArrayVector getAlternativeRoots();

    /**
     * Alternative lemmas and special data show up in parallel lists,
     * with one alternative per list element. This is an alternative if
     * you are Hungarian, or Turk, but otherwise the combination of all the
     * alternative lemmas with the alternative special data
     * got to be too unwieldy.
     * @return the alternative lemmas
     */
    public abstract SparseStringArrayVector getAlternativeLemmas();

    /**
     * Alternative normalized forms of the tokens, returned in a sparse vector like the other
     * alternative lists.
     */
    public abstract SparseStringArrayVector getAlternativeNormalizedToken();
    /**
     * Readings of the tokens, returned in a sparse vector.
     */
    public abstract SparseStringArrayVector getReading();

    /** Alternative compounds.
     * Compound matches have their own data alternative compound
     * parts but that's another pkg entirely.
     * @return the alternative compounds
     */
    public abstract SparseStringArrayVector getAlternativeCompounds();


    /** This describes the compound component part(s) of each token.
     * This is the best guess analysis, an element, when split, produces the
     * component parts - the list is the join (\t) of the parts. The
     * alternative analyses are available through the compound array vector
     * member.
     * @return the compound parts
     */
    public abstract SparseStringArrayVector getCompound();

    /** Get the normalized token.
     * This gets the normalized form of the token, that is, the token
     * as it appeared in the document but normalized to the
     * canonical name for this form. This will include
     * character set and spelling normalizations. 
     * @return the normalized token list.
     */
    public abstract String[] getNormalizedToken();

    /** Gets the list of standardized stems.
     *
     * Standardized stems are the form you get if you
     * have alternate representations of the same text as
     * nouns and you try to normalize the form to one standard
     * representation. Not available in English.
     * @return the stems
     */
    public abstract String[] getStem();

    /**
     * Get the standardized, inflected form of the token.
     *
     * For instance, a verb might be stored in present tense
     * in the lemma. Not available in English. This list
     * parallels tokens.
     *
     * @see INLFRS#LEMMA
     * @return tokenized lemmas
     */
    public abstract String[] getLemma();

    /** Prefixes.
     * Returns the offset of the first
     * non-prefix character in each token.
     *
     * Information about the stem of a token. In some languages, a
     * token can have composite pieces, such as an article and noun
     * used together as one token. The first part (for languages where
     * that is "first") is the stem. Only Italian uses this feature.
      * @return the prefix lengths, one per token
     */
    public abstract int[] getTokenPrefixStemLength();

    /**
     * The index of the start of the token in text which was processed.
     * The offset is in terms of UTF-16 characters.
     * For example, in "The cat", the token cat would have an offset of
     * 4, and the length would 3.
     *
     * @return Gets character offsets of tokens in text
     *
     */
    public abstract int[] getTokenOffset();

    /**
     * Gets offsets of named entities in text provided to
     * {@link com.dorrolia.rlp.RLPContext#process(String data)}  or
     * {@link RLPContext#process(String filename)}.
     * @return the named entity offsets
     */
    public abstract int[] getNamedEntity();

    /**
     * Get the detected language.
     * @return the detected language code.
     */
    public abstract LanguageCode getDetectedLanguage();

    /**
     * Detected script corresponding to the detected language.
     * The detected script code is the enum value of
     * the detected script.
     * @see ScriptCode
     * @return detected script code.
     */
    public abstract ISO15924 getDetectedScript();

    /**
     * Gets the detected original encoding of the data,
     * whether it ended up in the data locator as a conversion or not.
     * Using the
     * @see #getMapOffsets()
     * mapping, you can produce the original text with markup and
     * annotations.
     * @return the detected encoding
     */
    public abstract String getDetectedEncoding();

    /** Gets offsets in original text for each token.
     * @return token offsets in terms of the original text.
     *
     * 
     */
    public abstract int[] getMapOffsets();

    /**
     * Get the offsets for the base noun phrases of the text.
     * @return offsets.
     */
    public abstract int[] getBaseNounPhrase();

    /**
     * Gets offsets of the sentence boundaries.
     * @return the sentence boundaries.
     */
    public abstract int[] getSentenceBoundaries();

    /**
     * Get part-of-speech for token.
     * @return a list, one entry per token.
     *
     * 
     */
    public abstract String[] getPartOfSpeech();

    /**
     * Gets tokens (i.e., the text elements formed
     * by analyzing input text).
     * For example, if "The Cat" is in the input
     * text, the tokens are "the" and "cat".
     * @return the token list, one entry per token.
     */
    public abstract String[] getTokens();

    /**
     * Returns the named entity type (as a string.)
     * 
     * @return the list of named entity types.
     */
    public abstract String[] getNamedEntityTypeString();

    /**
     * Returns the normalized named entity (as a string.)
     *
     * @return the normalized named entity.
     */
    public abstract String[] getNormalizedNamedEntity();

}
