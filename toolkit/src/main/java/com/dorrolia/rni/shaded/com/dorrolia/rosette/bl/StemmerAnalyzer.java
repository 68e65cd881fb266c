/*
 * Attaches a Snowball stem to each token for one language. The constructor looks up the stemmer
 * class mapped to the language in LANGUAGES and creates one instance by reflection. An unmapped
 * language and a failed instantiation both end in RosetteUnsupportedLanguageException. Each
 * analyze call lowercases the token text and runs it through that single shared stemmer under a
 * lock. It then adds one analysis holding the resulting stem. Disambiguation is not offered, and
 * no string-to-tag table is provided.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Analyzers;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.google.common.collect.ImmutableMap;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.org.tartarus.snowball.SnowballStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.danishStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.dutchStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.englishStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.finnishStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.frenchStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.germanStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.hungarianStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.italianStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.norwegianStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.portugueseStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.romanianStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.russianStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.spanishStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.swedishStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.tamilStemmer;
import com.dorrolia.shaded.org.tartarus.snowball.ext.turkishStemmer;
import com.dorrolia.util.LanguageCode;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * An Analyzer implementation that uses Snowball stemmers.
 */
@Deprecated
public class StemmerAnalyzer implements Analyzer {
  // Maps each supported language to its Snowball stemmer class
  private static final EnumMap<LanguageCode, Class<? extends SnowballStemmer>> LANGUAGES = Maps.newEnumMap(new ImmutableMap.Builder<LanguageCode, Class<? extends SnowballStemmer>>()
          .put(LanguageCode.DANISH, danishStemmer.class)
          .put(LanguageCode.DUTCH, dutchStemmer.class)
          .put(LanguageCode.ENGLISH, englishStemmer.class)
          .put(LanguageCode.ENGLISH_UPPERCASE, englishStemmer.class)
          .put(LanguageCode.FINNISH, finnishStemmer.class)
          .put(LanguageCode.FRENCH, frenchStemmer.class)
          .put(LanguageCode.GERMAN, germanStemmer.class)
          .put(LanguageCode.HUNGARIAN, hungarianStemmer.class)
          .put(LanguageCode.ITALIAN, italianStemmer.class)
          .put(LanguageCode.NORWEGIAN, norwegianStemmer.class)
          .put(LanguageCode.NORWEGIAN_BOKMAL, norwegianStemmer.class)
          .put(LanguageCode.PORTUGUESE, portugueseStemmer.class)
          .put(LanguageCode.ROMANIAN, romanianStemmer.class)
          .put(LanguageCode.RUSSIAN, russianStemmer.class)
          .put(LanguageCode.SPANISH, spanishStemmer.class)
          .put(LanguageCode.SWEDISH, swedishStemmer.class)
          .put(LanguageCode.TAMIL, tamilStemmer.class)
          .put(LanguageCode.TURKISH, turkishStemmer.class)
          .build());

  /**
   * The code passed to the constructor, returned unchanged by language().
   */
  private final LanguageCode language;
  /**
   * One stemmer per analyzer. A Snowball stemmer keeps the current word as internal state across
   * setCurrent, stem and getCurrent, so every use goes through the synchronized block in
   * analyze(Token).
   */
  private final SnowballStemmer stemmer;

  /**
   * Several codes can share one class; ENGLISH and ENGLISH_UPPERCASE both map to englishStemmer,
   * yet each analyzer gets its own instance. EnumMap.get returns null for a null or unmapped code,
   * so both cases throw here.
   */
  public StemmerAnalyzer(LanguageCode language) {
    Class<? extends SnowballStemmer> stemmerClass = LANGUAGES.get(language);
    if (stemmerClass == null) {
      throw new RosetteUnsupportedLanguageException(language, "not supported.");
    }
    try {
      // Needs an accessible no-argument constructor. Any of the four reflective failures is
      // reported as an unsupported language, and the original cause is not kept.
      stemmer = stemmerClass.getDeclaredConstructor().newInstance();
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new RosetteUnsupportedLanguageException(language, "not supported.");
    }
    this.language = language;
  }

  /**
   * Final and empty: there is nothing to release, and subclasses cannot add finalization.
   */
  @SuppressWarnings("FinalizeDeclaration")
  @Override
  protected final void finalize() {
    // no resources.
  }

  /**
   * Tokens are handled one at a time in list order. An exception on one token stops the loop, and
   * earlier tokens keep their added analyses.
   */
  @Override
  public void analyze(List<Token> tokens)  {
    for (Token token : tokens) {
      analyze(token);
    }
  }

  @Override
  public void analyze(Token token) {
    // Locale.ROOT keeps lowercasing independent of the default locale, so "Running" becomes
    // "running" before stemming, whichever code was chosen.
    String term = token.toString().toLowerCase(Locale.ROOT);
    Analysis analysis = new AnalysisX();
    // The lock spans set, stem and read, so concurrent callers cannot replace the current word
    // between those steps.
    synchronized (stemmer) {
      stemmer.setCurrent(term);
      if (!stemmer.stem()) {
        // A failed stem is reported as an unchecked exception naming the lowercased term, and no
        // analysis is added for this token.
        throw new RuntimeException(String.format("Failed to stem token: %s", term));
      }
      analysis.setStem(stemmer.getCurrent());
    }
    Analyzers.addOneAnalysis(token, analysis);
  }

  /**
   * Throws unconditionally; supportsDisambiguation() returns false, so callers that check it first
   * never reach this.
   */
  @Override
  public void disambiguate(List<Token> tokens) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsDisambiguation() {
    return false;
  }

  @Override
  public LanguageCode language() {
    return language;
  }

  @Override
  public ImmutableStringToTag stringToTag() {
    // No tag table is provided for stem-only analyses.
    return null;
  }
}
