/*
 * Configures a streaming annotator for Chinese. Whitespace separators become lookup skip
 * characters. A dictionary stack is assembled and combined into one set, and a ChineseSegmenter is
 * built over it and returned through getSegmenter. Tokens given a part of speech here get PUNCT
 * for punctuation text and U otherwise.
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

/**
 * Builds the Chinese dictionaries and segmenter for the streaming annotator. Runs in Hani
 * script count as native.
 */
class ChineseStreamingAnnotator extends XlaStreamingAnnotator<ChineseWordInfo, ChineseWordInfo.Entry, ChineseLexeme> {

    private final ChineseLanguageSupport languageSupport;
    private final ChineseSegmenter segmenter;

    ChineseStreamingAnnotator(Map<XlaOption, String> options, Path mainDictionary, List<UserDictionary> userDictionaries,
                              Annotator scriptRegionAnnotator,
                              Annotator latinTokenizationAnnotator,
                              Annotator sentenceBoundaryAnnotator,
                              ChineseReadingDictionary readingDictionary,
                              KeywordDictionary stopwords) throws RosetteException {
        super(options, scriptRegionAnnotator, latinTokenizationAnnotator, sentenceBoundaryAnnotator);

        // The separator set is turned into skip bytes and combined with the option mask in the
        // language support.
        final CharSet skips = new CharOpenHashSet();
        skips.addAll(LanguageSupport.WHITE_SPACE_SEPARATORS);
        final byte[] skipBytes = LookupOptions.skipBytesForSet(skips);
        this.languageSupport = new ChineseLanguageSupport(XlaOption.asMask(options), skipBytes);

        final List<Dictionary<ChineseWordInfo, ChineseWordInfo.Entry>> dictionaries = new ArrayList<>();
        // Ids follow insertion order: the algorithmic dictionary gets 0, the main dictionary 1,
        // and user dictionaries 2 onward in list order; only the user ones are built with the user
        // flag.
        int dictId = 0;
        dictionaries.add(new ChineseAlgorithmicDictionary(dictId++));
        dictionaries.add(ChineseTake5Dictionary.build(mainDictionary, dictId++, false));
        // A null list means no user dictionaries. An IOException while loading one is wrapped in
        // RosetteException and stops construction.
        if (userDictionaries != null) {
            for (UserDictionary userDictionary : userDictionaries) {
                try {
                    dictionaries.add(ChineseTake5Dictionary.build(userDictionary, dictId++, true));
                } catch (IOException e) {
                    throw new RosetteException(e);
                }
            }
        }

        final Dictionary<ChineseWordInfo, ChineseWordInfo.Entry> dictionarySet = new DictionarySet.Chinese(dictionaries);

        this.segmenter = new ChineseSegmenter(languageSupport, dictionarySet, readingDictionary, stopwords);
    }


    @Override
    protected boolean isNativeScript(ISO15924 script) {
        return script == ISO15924.Hani;
    }

    @Override
    protected String getPartOfSpeech(Token token) {
        return LanguageSupport.isPunctuation(token.getText()) ? "PUNCT" : "U";
    }

    @Override
    protected TagSet getTagSet() {
        return TagSet.BT_CHINESE;
    }

    @Override
    protected LanguageSupport languageSupport() {
        return languageSupport;
    }

    @Override
    protected Segmenter<ChineseWordInfo, ChineseWordInfo.Entry, ChineseLexeme> getSegmenter() {
        return this.segmenter;
    }
}
