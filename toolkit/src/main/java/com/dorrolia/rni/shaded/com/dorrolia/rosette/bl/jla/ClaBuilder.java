/*
 * Collects settings for Chinese analysis through fluent setters and an option map, then assembles
 * a ChineseStreamingAnnotator from the main and user dictionaries, an optional reading dictionary,
 * a stopword list, sentence and optional script-region annotators, and an annotator for
 * non-Chinese text. buildAnnotator wraps that streaming annotator in an XlaAnnotator, optionally
 * behind structured-region detection, while buildTokenizer wraps it in an XlaTokenizer. The
 * setters only record state and options are read at build time, so the setters may be called in
 * any order before a build.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsOption;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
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
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a {@link Annotator} for analyzing Chinese text.
 */
public final class ClaBuilder implements XlaBuilder<ClaBuilder> {
  /**
   * Shared by all builders and used only when ConsistentLatinSegmentation is true.
   */
  private static final ScriptRegionAnnotatorBuilder SCRIPT_REGION_ANNOTATOR_BUILDER =
      new ScriptRegionAnnotatorBuilder();

  private Map<XlaOption, String> options;
  private String licenseString;
  private Path licenseFile;
  private Path mainDictionary;
  private Path readingDictionaryFile;
  private Path stopwordFile;

  private List<UserDictionary> userDictionaries;

  private Annotator nonChineseTokenizationAnnotator;
  private boolean detectStructuredRegions;
  private String structuredRegionDelimiters;
  /**
   * Passed to StructuredRegionAnnotator; it stays 0 unless set.
   */
  private int maxTokensForShortLine;

  public ClaBuilder() {
    // Starts from the default option set; addOption and removeOption edit this map in place.
    this.options = XlaOption.defaultOptions();
    this.userDictionaries = new ArrayList<>();
    structuredRegionDelimiters = "";
  }

  public ClaBuilder options(EnumMap<XlaOption, String> options) {
    // Cloned so that later edits by the caller and by addOption do not affect each other.
    this.options = options.clone();
    return this;
  }

  public ClaBuilder licenseString(String licenseString) {
    this.licenseString = licenseString;
    return this;
  }

  public ClaBuilder licenseFile(Path licenseFile) {
    this.licenseFile = licenseFile;
    return this;
  }

  public ClaBuilder addUserDictionary(Path dictionary) {
    // Throws UnsupportedOperationException once userDictionaries has installed an immutable copy.
    this.userDictionaries.add(new UserDictionary(dictionary));
    return this;
  }

  public ClaBuilder userDictionaries(List<UserDictionary> dictionaries) {
    // Stores an immutable copy, so later changes to the caller's list have no effect here, and
    // null elements are rejected.
    this.userDictionaries = ImmutableList.copyOf(dictionaries);
    return this;
  }

  public ClaBuilder mainDictionary(Path mainDictionary) {
    this.mainDictionary = mainDictionary;
    return this;
  }

  public ClaBuilder readingDictionary(Path readingDictionary) {
    this.readingDictionaryFile = readingDictionary;
    return this;
  }

  public ClaBuilder stopwordFile(Path stopwordFile) {
    this.stopwordFile = stopwordFile;
    return this;
  }

  public ClaBuilder nonChineseTokenizationAnnotator(Annotator nonChineseTokenizationAnnotator) {
    this.nonChineseTokenizationAnnotator = nonChineseTokenizationAnnotator;
    return this;
  }

  public ClaBuilder detectStructuredRegions(boolean detectStructuredRegions) {
    this.detectStructuredRegions = detectStructuredRegions;
    return this;
  }

  public ClaBuilder structuredRegionDelimiters(String structuredRegionDelimiters) {
    this.structuredRegionDelimiters = structuredRegionDelimiters;
    return this;
  }

  public ClaBuilder maxTokensForShortLine(int maxTokensForShortLine) {
    this.maxTokensForShortLine = maxTokensForShortLine;
    return this;
  }

  @Override
  public ClaBuilder addOption(XlaOption option, String value) {
    options.put(option, value);
    return this;
  }

  public ClaBuilder removeOption(XlaOption option) {
    options.remove(option);
    return this;
  }

  private ChineseStreamingAnnotator buildStreamingAnnotator() throws RosetteException {
    // The default annotator is created once and kept in the field, so later builds reuse it and
    // license changes made after the first build do not reach it.
    if (nonChineseTokenizationAnnotator == null) {
      BaseLinguisticsFactory blFactory = new BaseLinguisticsFactory();
      // A language-neutral factory with analysis turned off; the license settings are copied only
      // when they are set.
      blFactory.setOption(BaseLinguisticsOption.analyze, Boolean.toString(false));
      blFactory.setOption(BaseLinguisticsOption.language, LanguageCode.UNKNOWN.ISO639_3());
      if (licenseString != null) {
        blFactory.setOption(BaseLinguisticsOption.licenseString, this.licenseString);
      }
      if (licenseFile != null) {
        blFactory.setOption(BaseLinguisticsOption.licensePath, PathUtils.stringFromPath(licenseFile));
      }
      this.nonChineseTokenizationAnnotator =
          blFactory.createSingleLanguageAnnotator(Maps.newEnumMap(BaseLinguisticsOption.class));
    }
    String readingTypeString = this.options.get(XlaOption.ReadingType);
    ReadingType readingType;
    try {
      // A missing ReadingType option means TONE_MARKS, and a value such as "tone_marks" is
      // upper-cased with Locale.ROOT to match TONE_MARKS, while an unknown name becomes a
      // RosetteRuntimeException. This parsing runs even when readings are off, so an invalid value
      // fails the build either way.
      readingType = (readingTypeString != null)
          ? ReadingType.valueOf(readingTypeString.toUpperCase(Locale.ROOT))
          : ReadingType.TONE_MARKS;
    } catch (IllegalArgumentException e) {
      throw new RosetteRuntimeException("Invalid reading type " + readingTypeString, e);
    }
    // Boolean.parseBoolean treats a missing option, or anything other than "true" in any case, as
    // false, so readings and every flag below stay off unless set.
    ChineseReadingDictionary readingDictionary =
        Boolean.parseBoolean(this.options.get(XlaOption.Readings))
            ? new ChineseReadingDictionaryBuilder()
            .generateAll(Boolean.parseBoolean(this.options.get(XlaOption.GenerateAll)))
            .separateSyllables(Boolean.parseBoolean(this.options.get(XlaOption.ReadingsSeparateSyllables)))
            .converter(readingType.getConverter(Boolean.parseBoolean(this.options.get(XlaOption.UseVForUDiaeresis))))
            .byCharacter(Boolean.parseBoolean(this.options.get(XlaOption.ReadingByCharacter)))
            .dictionary(readingDictionaryFile)
            .separator('|')
            .build()
            : null;
    // Each call builds a new sentence boundary annotator and KeywordDictionary but shares the
    // cached non-Chinese annotator and the static script-region builder.
    return new ChineseStreamingAnnotator(this.options, mainDictionary, this.userDictionaries,
        Boolean.parseBoolean(this.options.get(XlaOption.ConsistentLatinSegmentation))
            ? SCRIPT_REGION_ANNOTATOR_BUILDER.build() : null,
        nonChineseTokenizationAnnotator,
        new SentenceBoundaryAnnotatorBuilder().language(LanguageCode.UNKNOWN).build(),
        readingDictionary,
        new KeywordDictionary(this.stopwordFile));
  }

  public Annotator buildAnnotator() throws RosetteException {
    TokenStreamingAnnotator annotator = buildStreamingAnnotator();
    // Structured-region detection applies only here; buildTokenizer never wraps its annotator this
    // way.
    if (detectStructuredRegions) {
      annotator = new StructuredRegionAnnotator(
          annotator,
          new DefaultFragmentCandidateDetector(structuredRegionDelimiters),
          maxTokensForShortLine);
    }
    return new XlaAnnotator(annotator);
  }

  public Tokenizer buildTokenizer() throws RosetteException {
    return new XlaTokenizer(buildStreamingAnnotator());
  }
}
