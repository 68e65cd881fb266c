/*
 * Japanese annotator that plugs Japanese language support, dictionaries and a segmenter into the
 * shared streaming annotator pipeline. The constructor derives lookup skip characters from the
 * options. It then stacks the algorithmic, main and user dictionaries into one dictionary set.
 * That set goes, with the reading dictionary and stopwords, to the segmenter that getSegmenter
 * returns.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharSet;
import com.dorrolia.util.ISO15924;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JapaneseStreamingAnnotator extends XlaStreamingAnnotator<JapaneseWordInfo, JapaneseWordInfo.Entry, JapaneseLexeme> {
    private final JapaneseLanguageSupport languageSupport;
    private final JapaneseSegmenter segmenter;

    JapaneseStreamingAnnotator(Map<XlaOption,String> options, Path mainDictionary, List<UserDictionary> userDictionaries,
            Annotator scriptRegionAnnotator, Annotator latinTokenizationAnnotator, Annotator sentenceBoundaryAnnotator,
            JapaneseReadingDictionary readingDictionary, KeywordDictionary stopwords) throws RosetteException {
        super(options, scriptRegionAnnotator, latinTokenizationAnnotator, sentenceBoundaryAnnotator);

        // Middle dots are always skipped during lookup, and white space only when IgnoreSeparators
        // is on.
        CharSet skips = new CharOpenHashSet();
        skips.addAll(LanguageSupport.MIDDLE_DOT_SEPARATORS);
        // The caller's options map is changed here: WhitespaceTokenization switches
        // IgnoreSeparators off. This happens before the mask is built, so the language support
        // sees the change too.
        if (Boolean.parseBoolean(options.get(XlaOption.WhitespaceTokenization))) {
            options.remove(XlaOption.IgnoreSeparators);
        }
        if (Boolean.parseBoolean(options.get(XlaOption.IgnoreSeparators))) {
            skips.addAll(LanguageSupport.WHITE_SPACE_SEPARATORS);
        }
        byte[] skipBytes = LookupOptions.skipBytesForSet(skips);
        languageSupport = new JapaneseLanguageSupport(XlaOption.asMask(options), skipBytes);

        List<Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry>> dictionaries = new ArrayList<>();
        // Ids follow insertion order: 0 for the algorithmic dictionary, 1 for the main one, then 2
        // onward for each user dictionary in list order.
        int dictId = 0;
        dictionaries.add(new JapaneseAlgorithmicDictionary(dictId++));
        dictionaries.add(JapaneseTake5Dictionary.build(mainDictionary, dictId++, false));
        if (userDictionaries != null) {
            for (UserDictionary userDictionary : userDictionaries) {
                try {
                    dictionaries.add(JapaneseTake5Dictionary.build(userDictionary, dictId++, true));
                } catch (IOException e) {
                    throw new RosetteException(e);
                }
            }
        }
        Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry> dictionarySet = new DictionarySet.Japanese(dictionaries);

        this.segmenter = new JapaneseSegmenter(languageSupport, dictionarySet, readingDictionary, stopwords);
    }

    @Override
    protected LanguageSupport languageSupport() {
        return languageSupport;
    }

    @Override
    protected Segmenter<JapaneseWordInfo, JapaneseWordInfo.Entry, JapaneseLexeme> getSegmenter() {
        return segmenter;
    }

    @Override
    protected boolean isNativeScript(ISO15924 script) {
        // Han, Katakana, Hiragana and the combined kana script count as native.
        return script == ISO15924.Hani || script == ISO15924.Kana || script == ISO15924.Hira || script == ISO15924.Hrkt;
    }

    @Override
    protected String getPartOfSpeech(Token token) {
        // Tokens are tagged only as PUNCT or O.
        return LanguageSupport.isPunctuation(token.getText()) ? "PUNCT" : "O";
    }

    @Override
    protected TagSet getTagSet() {
        return TagSet.BT_JAPANESE;
    }
}
