/*
 * Chooses a lemma model file and a normalizer for each supported language, loads the model into a
 * dictionary, and builds generators that try user dictionaries first and the main dictionary last.
 * All user dictionaries share one analysis parser and one tag table seeded with "+DUMMY". The
 * parser reads part-of-speech tags only for languages on the configured list. Unsupported
 * languages are rejected in the constructor, before any file is read.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.PersianTransforms;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.IncompatibleDictionaryException;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LowerCaseTransforms;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Transforms;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.shaded.internal.util.MappedPathCache;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates a DictLemmatizerCandidateGenerator using the supplied dictionary.
 *
 */
@Deprecated
public class DictLemmatizerCandidateGeneratorFactory extends CandidateGeneratorFactory {

  private final Take5Dictionary dictionary;

  private final List<AnalysisDictionary> userDictionaries;

  private final AnalysisParser analysisParser;

  private final DictionaryOnlyStringToTag stringToTag;

  private final Transforms normalizer;

  public DictLemmatizerCandidateGeneratorFactory(LanguageCode language, Path modelDirectory) {
    // The superclass stores the canonical language. The switch below matches on the argument as
    // given, while later checks use the canonical this.language.
    super(Configuration.getCanonicalLanguage(language));

    Path modelPath;
    switch (language) {
      case CATALAN:
      case ESTONIAN:
      case LATVIAN:
      case SERBIAN:
      case SLOVAK:
        // For Catalan this resolves to <modelDirectory>/cat/ca-ud-train.downcased.mdl.
        modelPath = modelDirectory
          .resolve(language.ISO639_3())
          .resolve(language.ISO639_1() + "-ud-train.downcased.mdl");
        normalizer = new LowerCaseTransforms();
        break;
      case NORWEGIAN_BOKMAL:
      case NORWEGIAN_NYNORSK:
      case TAGALOG:
        modelPath = modelDirectory.resolve(language.ISO639_3()).resolve("lemma.mdl");
        normalizer = new LowerCaseTransforms();
        break;
      case PERSIAN:
      case WESTERN_FARSI:
      case DARI:
        // All three Persian variants read the same model from the Persian directory.
        modelPath = modelDirectory.resolve(LanguageCode.PERSIAN.ISO639_3()).resolve("posLemma.mdl");
        normalizer = new PersianTransforms();
        break;
      default:
        throw new RosetteUnsupportedLanguageException(language);
    }

    // The model is memory-mapped through a cache keyed by path.
    ByteBuffer buffer = MappedPathCache.get(modelPath);

    try {
      dictionary = new Take5DictionaryBuilder(buffer).build();
    } catch (Take5Exception e) {
      // A model that cannot be built becomes an unchecked exception, so the constructor declares
      // no checked one.
      throw new RosetteRuntimeException(e);
    }

    userDictionaries = new ArrayList<>();
    stringToTag = new DictionaryOnlyStringToTag();
    // "+DUMMY" is interned first, so it gets id 1; id 0 is reserved by the table itself.
    stringToTag.internStringToTag("+DUMMY");
    if (Configuration.DICTIONARY_ONLY_LANGUAGES_WITH_POS.contains(this.language)) {
      analysisParser =
          new AnalysisParser(this.language, stringToTag, true, true, true);
    } else {
      analysisParser = new NoPosAnalysisParser(this.language, stringToTag, true);
    }

  }

  @Override
  @SuppressWarnings("FinalizeDeclaration")
  protected final void finalize() {
    // This intentionally does nothing.
  }

  @Override
  void addDictionary(Path dictionary, String take5EntrypointName) throws RosetteException {
    Take5Dictionary mappedDictionary = MappedTake5Cache.getMappedTake5Dictionary(dictionary, take5EntrypointName);
    try {
      addDictionary(new Take5DictionaryX(mappedDictionary), dictionary);
    } catch (IncompatibleDictionaryException ide) {
      // Rethrows with the dictionary path in the message and keeps the original exception as the
      // cause.
      throw new IncompatibleDictionaryException(
          String.format("Dictionary %s uses unsupported tag", dictionary), ide);
    }
  }

  @Override
  void addDictionary(ITake5Dictionary dictionary) throws RosetteException {
    addDictionary(dictionary, null);
  }

  private void addDictionary(ITake5Dictionary dictionary, Path dictionaryPath) throws RosetteException {
    // Inserting at index 0 puts the most recently added user dictionary first, so it is consulted
    // before earlier ones.
    userDictionaries.add(0, new AnalysisDictionary(dictionary, analysisParser, stringToTag, dictionaryPath));
  }

  @Override
  CandidateGenerator newCandidateGenerator() {
    // user dictionaries come first, followed by the main dictionary
    List<CandidateGenerator> generators = new ArrayList<>(userDictionaries);
    // Generators get a copy of the user dictionary list, so dictionaries added later do not reach
    // generators already made. The last argument turns guessing off for Tagalog only, so unmatched
    // Tagalog words get a null lemma, while other languages fall back to the word itself.
    generators.add(new DictLemmatizerCandidateGenerator(
        dictionary, normalizer, Configuration.TAG_SETS.get(language), language != LanguageCode.TAGALOG));
    return new ListCandidateGenerator(generators);
  }

  // This factory exposes no shared tag table.
  @Override
  ImmutableStringToTag getStringToTag() {
    return null;
  }
}
