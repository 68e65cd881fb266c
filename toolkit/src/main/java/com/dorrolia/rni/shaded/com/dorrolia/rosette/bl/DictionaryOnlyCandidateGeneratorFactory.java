/*
 * Builds dictionary-based candidate generators for one language. The constructor sets up a shared
 * tag table and analysis parser, opens the main dictionary and the optional compound dictionary
 * under the language's ISO 639-3 subdirectory, and creates a guesser. Each generator consults user
 * dictionaries, newest first. Then, unless the language has no main dictionary, it runs the main,
 * compound and guesser chain. The tag table accepts new tags until the main dictionary is opened
 * or a user dictionary is added, and then it is frozen. Adding dictionaries and creating
 * generators are synchronized on the factory.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Guesser;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.GuesserFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.util.LanguageCode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Process the known dictionaries for lemma data.
 */
@Deprecated
public class DictionaryOnlyCandidateGeneratorFactory extends CandidateGeneratorFactory {
  /**
   * The main dictionary file is named from this stem plus an optional suffix, giving
   * "rlpj-morpho.bin" or "rlpj-morpho-lowercased.bin".
   */
  private static final String STANDARD_DICTIONARY_NAME = "rlpj-morpho";
  private static final String LOWERCASE_DICTIONARY = "-lowercased";
  private static final String STANDARD_COMPOUND_DICTIONARY_NAME = "rlpj-compound.bin";

  private final Path dictionaryDirectory;

  private final List<AnalysisDictionary> userDictionaries;

  private final DictionaryOnlyStringToTag stringToTag;

  private final AnalysisParser analysisParser;

  private final AnalysisDictionary mainDict;

  private final AnalysisDictionary compDict;

  private final Guesser guesser;

  public DictionaryOnlyCandidateGeneratorFactory(LanguageCode language, File dictionaryDirectory, boolean caseSensitive)
      throws RosetteException {
    this(language, dictionaryDirectory.toPath(), caseSensitive);
  }

  public DictionaryOnlyCandidateGeneratorFactory(LanguageCode language, Path dictionaryDirectory, boolean caseSensitive)
      throws RosetteException {
    // The public constructors pass a null tag set to the guesser and always enable compound
    // decomposition.
    this(language, null, dictionaryDirectory, caseSensitive, true);
  }

  DictionaryOnlyCandidateGeneratorFactory(LanguageCode language, TagSet tagSet,
      Path dictionaryDirectory, boolean caseSensitive, boolean decomposeCompounds)
      throws RosetteException {
    super(Configuration.getCanonicalLanguage(language));
    GuesserFactory guesserFactory = new GuesserFactory();
    userDictionaries = new ArrayList<>();
    stringToTag = new DictionaryOnlyStringToTag();
    // Interned first, so "+DUMMY" gets id 1, after the reserved id 0.
    stringToTag.internStringToTag("+DUMMY");
    if (Configuration.DICTIONARY_ONLY_LANGUAGES_WITH_POS.contains(this.language)) {
      analysisParser =
          new AnalysisParser(this.language, stringToTag, true, true, decomposeCompounds);
    } else {
      analysisParser =
          new NoPosAnalysisParser(this.language, stringToTag, decomposeCompounds);
    }
    Configuration.get(language);
    // Uses the ISO code of the language argument, not the canonical language passed to the
    // superclass.
    this.dictionaryDirectory = dictionaryDirectory.resolve(language.ISO639_3());
    // Both dictionaries are opened while the tag table can still grow. The table is frozen only
    // afterwards. For languages with no main dictionary, the table stays open until the first user
    // dictionary is added.
    mainDict = Configuration.DICTIONARY_LANGUAGES_NO_MAIN_DICTIONARY.contains(language) ? null : dictionary(caseSensitive);
    compDict = compoundDictionary(decomposeCompounds);
    if (!Configuration.DICTIONARY_LANGUAGES_NO_MAIN_DICTIONARY.contains(language)) {
      stringToTag.setImmutable();
    }
    // The guesser receives the tag set as given, which is null when the public constructors are
    // used.
    guesser = guesserFactory.create(language, tagSet);
  }

  @Override
  @SuppressWarnings("FinalizeDeclaration")
  protected final void finalize() {
    // This intentionally does nothing.
  }


  private AnalysisDictionary dictionary(boolean caseSensitive)
      throws RosetteException {
    boolean haveCaseSensitiveDictionary =
        Configuration.CASE_SENSITIVE_DICTIONARY_ONLY_LANGUAGES.contains(language);
    // The case-sensitive file is used only when the caller asks for it and the language has one.
    // For example, caseSensitive true with a language off the list still opens
    // "rlpj-morpho-lowercased.bin".
    String filename = STANDARD_DICTIONARY_NAME +
        (caseSensitive && haveCaseSensitiveDictionary ? "" : LOWERCASE_DICTIONARY) + ".bin";
    Path dictFile = dictionaryDirectory.resolve(filename);
    return new AnalysisDictionary(
        new Take5DictionaryX(MappedTake5Cache.getMappedTake5Dictionary(dictFile, "main")),
        analysisParser, stringToTag, dictFile);
  }

  private AnalysisDictionary compoundDictionary(boolean decomposeCompounds) throws RosetteException {
    String filename = STANDARD_COMPOUND_DICTIONARY_NAME;
    Path dictFile = dictionaryDirectory.resolve(filename);
    // A missing compound file is not an error; it simply leaves out the compound stage.
    if (!Files.exists(dictFile)) {
      return null;
    }

    return new CompoundDictionary(
        MappedTake5Cache.getMappedTake5Dictionary(dictFile, "main"),
        analysisParser, stringToTag, decomposeCompounds);
  }

  @Override
  synchronized void addDictionary(Path dictionary, String take5EntrypointName) throws RosetteException {
    Take5Dictionary mappedDictionary = MappedTake5Cache.getMappedTake5Dictionary(dictionary, take5EntrypointName);
    addDictionary(new Take5DictionaryX(mappedDictionary), dictionary);
  }

  @Override
  synchronized void addDictionary(ITake5Dictionary dictionary) throws RosetteException {
    addDictionary(dictionary, null);
  }

  private void addDictionary(ITake5Dictionary dictionary, Path dictionaryPath) throws RosetteException {
    // Index 0 makes the newest user dictionary win. Freezing the table afterwards means that any
    // later attempt to intern an unknown tag throws.
    userDictionaries.add(0, new AnalysisDictionary(dictionary, analysisParser, stringToTag, dictionaryPath));
    stringToTag.setImmutable();
  }

  @Override
  public synchronized CandidateGenerator newCandidateGenerator() {
    // user dictionaries come first, followed by the main dictionary generator
    List<CandidateGenerator> generators = new ArrayList<>(userDictionaries);
    // Generators hold a copy of the user dictionaries at creation time. For a language with no
    // main dictionary, only user dictionaries are consulted, and with none added the list is
    // empty.
    if (!Configuration.DICTIONARY_LANGUAGES_NO_MAIN_DICTIONARY.contains(language)) {
      generators.add(new DictionaryOnlyCandidateGenerator(mainDict, compDict, guesser, language));
    }
    return new ListCandidateGenerator(generators);
  }

  @Override
  ImmutableStringToTag getStringToTag() {
    // Exposes the shared tag table that the parser and all dictionaries of this factory use.
    return stringToTag;
  }

}
