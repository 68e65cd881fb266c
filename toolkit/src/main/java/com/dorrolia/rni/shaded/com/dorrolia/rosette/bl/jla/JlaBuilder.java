package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsOption;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.DefaultFragmentCandidateDetector;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionAnnotatorBuilder;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.SentenceBoundaryAnnotatorBuilder;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.StructuredRegionAnnotator;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.TokenStreamingAnnotator;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The builder class for a Japanese Linguistic Annotator.
 * The options which can be passed to this are specified in {@link XlaOption}.
 */
public class JlaBuilder implements XlaBuilder<JlaBuilder> {

    // Initialization-on-demand holder idiom.
    private static final class BuilderHolder {
        /**
         * The holder class is initialized only on first use. The shared builder is therefore
         * created lazily, and class initialization makes that thread-safe.
         */
        static final ScriptRegionAnnotatorBuilder SCRIPT_REGION_ANNOTATOR_BUILDER =
             new ScriptRegionAnnotatorBuilder();
    }

    private static ScriptRegionAnnotatorBuilder getScriptRegionAnnotatorBuilder() {
        return BuilderHolder.SCRIPT_REGION_ANNOTATOR_BUILDER;
    }

    /**
     * After options(map) this is the caller's own map. addOption then puts into it, so that map
     * must be mutable.
     */
    private Map<XlaOption, String> options;
    private String licenseString;
    private Path licenseFile;
    private Path mainDictionary;
    private List<UserDictionary> readingDictionaries;
    private Path stopwordFile;
    private List<UserDictionary> userDictionaries;
    private Annotator nonJapaneseTokenizationAnnotator;
    private boolean detectStructuredRegions;
    private String structuredRegionDelimiters;
    private int maxTokensForShortLine;

    /**
     * Creates a new JLA builder.
     */
    public JlaBuilder() {
        // options(map) replaces these defaults rather than merging, so any option missing from the
        // given map loses its default.
        options = XlaOption.defaultOptions();
        structuredRegionDelimiters = "";
        userDictionaries = new ArrayList<>();
        readingDictionaries = new ArrayList<>();
    }

    /**
     * Specifies a map of {@code XlaOption}s to their String values.
     *
     * @param options A map of configuration options
     * @return The JLA builder.
     */
    public JlaBuilder options(Map<XlaOption, String> options) {
        this.options = options;
        return this;
    }

    /**
     * Sets the Rosette license string.
     *
     * @param licenseString The license string.
     * @return The JLA builder.
     */
    public JlaBuilder licenseString(String licenseString) {
        this.licenseString = licenseString;
        return this;
    }

    /**
     * Sets the path to the Rosette license file.
     *
     * @param licenseFile The license path.
     * @return The JLA builder.
     */
    public JlaBuilder licenseFile(Path licenseFile) {
        this.licenseFile = licenseFile;
        return this;
    }

    /**
    * Adds a new user dictionary, placed ahead of previously added user dictionaries.
    *
    * @param dictionary The new user dictionary.
    * @return The JLA builder.
    */
    public JlaBuilder addUserDictionary(Path dictionary) {
        // Index 0 puts the most recently added dictionary first. This fails with
        // UnsupportedOperationException after userDictionaries() has installed an immutable list.
        userDictionaries.add(0, new UserDictionary(dictionary));
        return this;
    }

    /**
     * Resets the current set of user dictionaries to the given list.
     *
     * @param dictionaries The new list of user dictionaries.
     * @return The JLA builder.
     */
    public JlaBuilder userDictionaries(List<UserDictionary> dictionaries) {
        // ImmutableList.copyOf throws on null elements. After this call, addUserDictionary can no
        // longer add to the list.
        userDictionaries = ImmutableList.copyOf(dictionaries);
        return this;
    }

    /**
     * Sets the main base dictionary of JLA.
     *
     * @param mainDictionary The main base dictionary.
     * @return The JLA builder.
     */
    public JlaBuilder mainDictionary(Path mainDictionary) {
        this.mainDictionary = mainDictionary;
        return this;
    }

    /**
    * Adds a user dictionary for output of alternative readings, placed ahead of
    * previously added reading dictionaries.
    *
    * @param readingDictionary The new reading dictionary.
    * @return The JLA builder.
    */
    public JlaBuilder addReadingDictionary(UserDictionary readingDictionary) {
        // Most recently added first, the same ordering as addUserDictionary.
        readingDictionaries.add(0, readingDictionary);
        return this;
    }

    /**
     * Sets the file of keywords which should not appear in the output.
     *
     * @param stopwordFile The stopword file.
     * @return The JLA builder.
     */
    public JlaBuilder stopwordFile(Path stopwordFile) {
        this.stopwordFile = stopwordFile;
        return this;
    }

    /**
     * Sets the tokenization Annotator for tokenizing regions which are not Japanese. Can be used
     * to provide, for example, a RLP instance of an appropriate Annotator.
     * This option is ignored if consistent tokenization of Latin regions is disabled.
     *
     * @param nonJapaneseTokenizationAnnotator The annotator to use for tokenization of non-Japanese
     *                                         regions.
     * @return The JLA builder.
     */
    public JlaBuilder nonJapaneseTokenizationAnnotator(Annotator nonJapaneseTokenizationAnnotator) {
        this.nonJapaneseTokenizationAnnotator = nonJapaneseTokenizationAnnotator;
        return this;
    }

    /**
     * Sets whether to detect structured regions in the text.
     *
     * @param detect A boolean flag indicating whether to detect structured regions.
     * @return The JLA builder.
     */
    public JlaBuilder detectStructuredRegions(boolean detect) {
        detectStructuredRegions = detect;
        return this;
    }

    /**
     * Sets the list of field delimiters for detecting structured regions in the text.
     *
     * @param delimiters A string of delimiters.
     * @return The JLA builder.
     */
    public JlaBuilder structuredRegionDelimiters(String delimiters) {
        structuredRegionDelimiters = delimiters;
        return this;
    }

    /**
     * Sets the maximum number of tokens for a short line in structured region detection.
     *
     * @param tokens The maximum number of tokens for a short line.
     * @return The JLA builder.
     */
    public JlaBuilder maxTokensForShortLine(int tokens) {
        maxTokensForShortLine = tokens;
        return this;
    }

    @Override
    public JlaBuilder addOption(XlaOption option, String value) {
        options.put(option, value);
        return this;
    }

    // Build a streaming annotator out of the given settings.
    private JapaneseStreamingAnnotator buildStreamingAnnotator() throws RosetteException {
        // Stays null unless ConsistentLatinSegmentation is enabled.
        Annotator scriptRegionAnnotator = null;
        Annotator sentenceBoundaryAnnotator = new SentenceBoundaryAnnotatorBuilder()
          .language(LanguageCode.UNKNOWN).build();

        // parseBoolean is false for a missing option or any value other than "true" (ignoring
        // case).
        if (Boolean.parseBoolean(options.get(XlaOption.ConsistentLatinSegmentation))) {
            scriptRegionAnnotator = getScriptRegionAnnotatorBuilder().build();

            // A caller-supplied annotator is used as given. A default one is stored in the field,
            // so later builds reuse it instead of creating a new one.
            if (nonJapaneseTokenizationAnnotator == null) {
                BaseLinguisticsFactory blFactory = new BaseLinguisticsFactory();
                blFactory.setOption(BaseLinguisticsOption.analyze, "false");
                blFactory.setOption(BaseLinguisticsOption.language, LanguageCode.UNKNOWN.ISO639_3());

                // The license string and license file are each passed only when set, and both may
                // be passed together.
                if (licenseString != null) {
                    blFactory.setOption(BaseLinguisticsOption.licenseString, licenseString);
                }

                if (licenseFile != null) {
                    blFactory.setOption(BaseLinguisticsOption.licensePath, PathUtils.stringFromPath(licenseFile));
                }

                // Settings were applied to the factory above, so the map passed here is empty.
                nonJapaneseTokenizationAnnotator = blFactory.createSingleLanguageAnnotator(Maps.newEnumMap(BaseLinguisticsOption.class));
            }
        }

        JapaneseReadingDictionary readingDictionary = null;

        // When readings are off, the annotator receives a null reading dictionary.
        if (Boolean.parseBoolean(options.get(XlaOption.Readings))) {
            JapaneseReadingDictionaryBuilder readingDictionaryBuilder = new JapaneseReadingDictionaryBuilder();
            readingDictionaryBuilder.separateSyllables = Boolean.parseBoolean(options.get(XlaOption.ReadingsSeparateSyllables));
            readingDictionaryBuilder.byCharacter = Boolean.parseBoolean(options.get(XlaOption.ReadingByCharacter));

            // Dictionaries are handed over in list order, so the most recently added comes first.
            for (UserDictionary dictionary : readingDictionaries) {
                readingDictionaryBuilder.dictionary(dictionary);
            }

            readingDictionaryBuilder.separator('|');
            readingDictionary = readingDictionaryBuilder.build();
        }

        // A new KeywordDictionary is created on every build. A null stopword file gives an empty
        // one, and an unreadable file throws RosetteException.
        return new JapaneseStreamingAnnotator(options,
                                              mainDictionary,
                                              userDictionaries,
                                              scriptRegionAnnotator,
                                              nonJapaneseTokenizationAnnotator,
                                              sentenceBoundaryAnnotator,
                                              readingDictionary,
                                              new KeywordDictionary(stopwordFile));
    }

    /**
     * Creates a JLA Annotator corresponding to the settings specified in this builder.
     *
     * @return an instance of JLA
     * @throws RosetteException if the annotator cannot be built
     */
    public Annotator buildAnnotator() throws RosetteException {
        TokenStreamingAnnotator streamingAnnotator = buildStreamingAnnotator();

        // Only buildAnnotator applies structured region detection. buildTokenizer ignores these
        // settings.
        if (detectStructuredRegions) {
            streamingAnnotator = new StructuredRegionAnnotator(
                streamingAnnotator,
                new DefaultFragmentCandidateDetector(structuredRegionDelimiters),
                maxTokensForShortLine);
        }

        return new XlaAnnotator(streamingAnnotator);
    }

    /**
     * Creates a JLA Tokenizer corresponding to the settings specified in this builder.
     *
     * @return an instance of JLA Tokenizer
     * @throws RosetteException if the tokenizer cannot be built
     */
    public Tokenizer buildTokenizer() throws RosetteException {
        // Not wrapped in StructuredRegionAnnotator, so the structured region settings have no
        // effect here.
        return new XlaTokenizer(buildStreamingAnnotator());
    }
}
