/*
 * Looks up a word in a Take5 dictionary and decodes its stored entry into Analysis objects. The
 * constructor reads the dictionary metadata to learn the language, the first tag character, the
 * tag names and the size of disambiguation blocks, and it interns each tag name into a symbol.
 * generate finds the word's entry in the dictionary data buffer and collects one int sequence per
 * analysis. It passes each sequence, with any disambiguation block, to the AnalysisParser.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.PerLanguageConfig;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.StringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Candidate generator that looks up analyses in a tagged Take5 dictionary.
 */
class AnalysisDictionary implements CandidateGenerator {
    protected static final char ANALYSIS_DATA_BREAK = '\uE100';
    protected static final char ANALYSIS_ENTRY_DELIMITER = (char) 0;
    protected static final String DISAMBIGUATION_DATA_SIZE_METADATA_KEY = "!DISAMBIGUATION_DATA_FIELD_SIZE";
    private static final Logger LOG = LoggerFactory.getLogger(AnalysisDictionary.class);
    protected final LanguageCode language;
    protected final String[] tags;
    protected final int[] tagSymbols;
    protected final char tagStart;
    protected final char tagEnd;
    protected final PerLanguageConfig perLanguageConfig;
    protected final ImmutableStringToTag stringToTag;
    protected final AnalysisParser analysisParser;
    protected final ITake5Dictionary dictionary;
    protected final int disambiguationDataLength;

    /**
     * @throws RosetteException when the dictionary lacks a language tag
     */
    AnalysisDictionary(ITake5Dictionary dictionary, AnalysisParser analysisParser, StringToTag stringToTag, Path dictionaryPath)
            throws RosetteException {
        this.dictionary = dictionary;
        this.analysisParser = analysisParser;

        Map<String, String> metadata = dictionary.getMetadata();

        // Unless the system property IGNORE_DICT_TYPE parses as true, a dictionary loaded from a
        // path without a !TAGS entry is checked. One marked !SEGMENTATION is rejected; any other
        // only draws a warning and continues with no tags.
        if (!Boolean.parseBoolean(System.getProperty("IGNORE_DICT_TYPE"))
                && metadata.get("!TAGS") == null && dictionaryPath != null) {
            if (metadata.get("!SEGMENTATION") != null) {
                throw new RosetteRuntimeException("The dictionary path "
                        + dictionaryPath
                        + " points to a segmentation dictionary, but was used to initialize a lemma dictionary.");
            }
            LOG.warn("Please update the dictionary binary at {} using the rbl-build-user-dictionary tool.",
                    dictionaryPath);
        }


        String lang = metadata.get("!LANG");
        if (lang == null) {
            throw new RosetteException("Invalid user dictionary lacks !LANG tag.");
        }

        this.language = LanguageCode.lookupByISO639(lang);
        this.perLanguageConfig = Configuration.get(this.language);

        String tagStartString = metadata.get("!TAG_START");
        assert tagStartString != null;
        assert "0x".equals(tagStartString.substring(0, 2));
        // The tag start is stored as hexadecimal text after a "0x" prefix, so "0xE000" gives the
        // character U+E000. The asserts only run when assertions are enabled.
        this.tagStart = (char) Integer.parseInt(tagStartString.substring(2), 16);

        String encodedTags = metadata.get("!TAGS");
        this.tags = encodedTags == null ? new String[0] : encodedTags.split(" ");
        int tagsLength = this.tags.length;
        // Tags take one character each from tagStart upward, so with tagStart U+E000 and three
        // tags, U+E000 to U+E002 are tags and tagEnd is the exclusive bound U+E003.
        this.tagEnd = (char) (this.tagStart + tagsLength);
        this.stringToTag = analysisParser.getStringToTag();
        this.tagSymbols = new int[this.tags.length];

        String fieldLenStr = metadata.get(DISAMBIGUATION_DATA_SIZE_METADATA_KEY);
        // A value of -1 means the dictionary declares no disambiguation blocks, and meeting a
        // block marker during lookup then fails.
        this.disambiguationDataLength = fieldLenStr == null ? -1 : Integer.parseInt(fieldLenStr);

        for (int x = 0; x < this.tags.length; x++) {
            String tag = this.tags[x];
            // Interned through the constructor's stringToTag argument, while the stringToTag field
            // comes from the parser; tagSymbols[x] holds the symbol for tags[x].
            int symbol = stringToTag.internStringToTag(tag);
            this.tagSymbols[x] = symbol;
        }
    }

    /**
     * Declared final and empty, so subclasses cannot add finalization.
     */
    @Override
    protected final void finalize() {
        //There is nothing to do here.
    }

    @Override
    public List<Analysis> generate(String inputWord) {
        try {
            return generateInternal(inputWord);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public List<Analysis> generate(String inputWord, boolean isStartOfSentence) {
        return generate(inputWord);
    }

    private List<Analysis> generateInternal(String inputWord) throws Take5Exception {
        char curChar = ' ';
        Take5Match t5result = this.dictionary.matchExact(inputWord);
        if (t5result == null) {
            // A word absent from the dictionary yields null, not an empty list.
            return null;
        }

        int dataOffset = t5result.getOffsetValue();
        ByteBuffer data = this.dictionary.getData();
        // point the buffer at the entry, but leave it free to read the length first.
        data.position(dataOffset);
        data.limit(data.capacity());

        IntList syms = new IntArrayList();
        ByteBuffer extraData = null;
        // entry length, in chars.
        int length = data.getChar();
        // The 'real' end of the entry.
        data.limit(dataOffset + length * 2);

        List<Analysis> results = new ArrayList<Analysis>();

        while (data.hasRemaining()) {
            curChar = data.getChar();

            // end of a single analysis.
            if (curChar == ANALYSIS_ENTRY_DELIMITER) {
                if (syms.size() == 0) {
                    // A delimiter with nothing collected, such as two delimiters in a row, ends
                    // the entry early.
                    break;
                }
                results.add(this.analysisParser.parse(inputWord, syms.toIntArray(), extraData));
                syms.clear();
                extraData = null; // start fresh.
                continue;
            }

            // escape marking a block of disambiguation data of fixed length.
            if (curChar == ANALYSIS_DATA_BREAK) {
                if (this.disambiguationDataLength == -1) {
                    throw new RosetteRuntimeException("Dictionary contains escape bytes without appropriate metadata");
                }

                // The block is a read-only view of the next disambiguationDataLength bytes in the
                // same byte order, and the main buffer skips past it. The view is attached to the
                // analysis being collected and is reset after each delimiter.
                extraData = data.asReadOnlyBuffer().order(data.order());
                extraData.limit(data.position() + this.disambiguationDataLength);
                data.position(data.position() + this.disambiguationDataLength);
                continue;
            }

            // tags are stored as their negated interned symbols.
            if (!isTag(curChar)) {
                syms.add(curChar);
                continue;
            }

            // For example, with tagStart U+E000 the char U+E002 gives index 2 and adds the
            // negation of tagSymbols[2].
            int tagIndex = curChar - this.tagStart;
            syms.add(-this.tagSymbols[tagIndex]);
        }

        // The last analysis need not end with a delimiter, so anything still collected is parsed
        // here.
        if (syms.size() != 0) {
            results.add(this.analysisParser.parse(inputWord, syms.toIntArray(), extraData));
        }

        return results;
    }

    protected boolean isTag(char c) {
        return c >= this.tagStart && c < this.tagEnd;
    }

    char getTagStart() {
        return this.tagStart;
    }

    String[] getTags() {
        return this.tags;
    }
}
