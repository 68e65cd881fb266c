package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rlp.names.classifier.TrieModel;
import com.dorrolia.rni.frequency.FrequencyScoreExplainInfo;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class UnigramService {
  /**
   * A single letter counts as an initial only in these scripts.
   */
  public static final Set<ISO15924> INITIALS_SCRIPTS =
      EnumSet.of(ISO15924.Arab, ISO15924.Cyrl, ISO15924.Grek, ISO15924.Latn, ISO15924.Hebr);
  /**
   * Matched exactly and case-sensitively, and only when the name's language is Hungarian.
   */
  public static final Set<String> HUN_MULTI_LETTER_INITIALS =
      new HashSet<>(Arrays.asList("cs", "dz", "dzs", "gy", "ly", "ny", "sz", "ty", "zs"));
  public static final int NOT_FOUND_COUNT = 0;

  /**
   * These caches are static and shared by all instances. The path is part of the key, so profiles
   * that point at different files do not share entries.
   */
  private static final Map<ModelKey,IUnigramModel> UNIGRAM_MODELS = new ConcurrentHashMap<>();
  private static final Map<ModelKey,TrieModel> TRIE_MODELS = new ConcurrentHashMap<>();
  private static final Map<ModelKey,Set<String>> LOW_WEIGHT_TOKENS = new ConcurrentHashMap<>();
  // Used to avoid repeated lookups of character language models that do not exist.
  private static final TrieModel NULL_TRIE_MODEL = new TrieModel(-17);

  // Used to avoid multiple lookups/loads of languages that have no overlay.
  private static final IUnigramModel MISSING = new IUnigramModel() {
    @Override
    public int get(String token) {
      return NOT_FOUND_COUNT;
    }

    @Override
    public boolean containsKey(String token) {
      return false;
    }
  };

  /**
   * The whole token must be numeric characters from any script; an empty token does not match.
   */
  private static final Pattern IS_NUMERIC = Pattern.compile("\\p{N}+");

  private final Params param;

  /**
   * Scorer Parameters.
   * These are primarily used to map out overlay-resident files and frequency rank limits.
   */
  public static class Params extends ParameterSet {
    /**
     * Unigram model path, relative to the overlay directory.
     */
    String unigramLMPath;

    /**
     * Low-Weighted-Token file path, relative to the overlay directory.
     */
    DataFileConfiguration lowWeightTokenConfig;

    /**
     * Initial frequency penalty value as a positive delta above maximum frequency (number of bins)
     */
    double initialFrequencyRank;

    /**
     * Low-weighted tokens frequency penalty value as a positive delta above maximum frequency (number of bins)
     */
    double lowWeightTokenFrequencyRank;

    /**
     * Numeric tokens frequency penalty value as a positive delta above maximum frequency (number of bins)
     */
    double numericTokenFrequencyRank;

    /**
     * True causes the use of both the unigram language model and the character-ngram
     * language model to determine the frequency score of a word. If False, only the unigram model
     * is used.
     */
    boolean useCharacterLM;

    /**
     * N-gram model path, relative to the overlay directory.
     */
    String ngramLMPath;

    /**
     * N-gram bin threshold path, relative to the overlay directory.
     */
    String ngramThresholdPath;

    @Override
    protected void setUp() {
      unigramLMPath = getString("unigramLMPath");
      lowWeightTokenConfig = DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(),
              getString("lowWeightTokenPath"));
      // The penalty ranks are added on top of the bin count and must not be negative.
      initialFrequencyRank = getDouble("initialFrequencyRank", 0.0, Double.MAX_VALUE);
      lowWeightTokenFrequencyRank = getDouble("lowWeightTokenFrequencyRank", 0.0, Double.MAX_VALUE);
      numericTokenFrequencyRank = getDouble("numericTokenFrequencyRank", 0.0, Double.MAX_VALUE);
      useCharacterLM = getBoolean("useCharacterLM");
      ngramLMPath = getString("ngramLMPath");
      ngramThresholdPath = getString("ngramThresholdPath");
    }
  }

  /**
   * Default constructor.
   */
  public UnigramService() {
    this(ParameterProfile.defaultProfile());
  }

  public UnigramService(ParameterProfile pf) {
    param = pf.getParameterSet(Params.class);
  }

  /**
   * Double-checked caching. A miss is stored as NULL_TRIE_MODEL so an absent model is not looked
   * up again. Load errors are not cached, so the next call tries the load again.
   */
  private TrieModel getTrieModel(Name context) {
    ModelKey key = new ModelKey(context, param.ngramLMPath);
    TrieModel model = TRIE_MODELS.get(key);
    if (model == null) {
      synchronized (TRIE_MODELS) {
        model = TRIE_MODELS.get(key);
        if (model == null) {
          try {
            model = TrieModel.lookupInstance(context, param.ngramLMPath, param.ngramThresholdPath, 3);
            if (model == null) {
              // In case this is a "true missing", use this special marker that indicates a previous miss.
              model = NULL_TRIE_MODEL;
            }
          } catch (IOException ioe) {
            throw new InitializationException("Error loading language model for " + context, ioe);
          }
          TRIE_MODELS.put(key, model);
          return model;
        }
      }
    }
    return model;
  }

  private IUnigramModel getUnigramModel(Name context) {
    // Double-checked caching like getTrieModel. A model with no file is stored as MISSING, so
    // every lookup for that context returns 0.
    ModelKey key = new ModelKey(context, param.unigramLMPath);
    IUnigramModel model = UNIGRAM_MODELS.get(key);
    if (model == null) {
      synchronized (UNIGRAM_MODELS) {
        model = UNIGRAM_MODELS.get(key);
        if (model == null) {
          try {
            model = UnigramModelT5.lookup(context, param.unigramLMPath);
            if (model == null) {
              // In case this is a "true missing", use this special marker that indicates a previous miss.
              model = MISSING;
            }
          } catch (Take5Exception | IOException e) {
            throw new InitializationException("Error loading language model for " + context, e);
          }
          UNIGRAM_MODELS.put(key, model);
          return model;
        }
      }
    }
    return model;
  }

  private Set<String> getLowWeightTokens(Name context) {
    // Keyed by the configuration path, not by the file it resolves to.
    ModelKey key = new ModelKey(context, param.lowWeightTokenConfig.getPath());
    Set<String> tokens = LOW_WEIGHT_TOKENS.get(key);
    if (tokens == null) {
      synchronized (LOW_WEIGHT_TOKENS) {
        tokens = LOW_WEIGHT_TOKENS.get(key);
        if (tokens == null) {
          File lowWeightTokenListPath = param.lowWeightTokenConfig.lookup(String.format("%s_%s",
                  context.getLanguage().ISO639_3(), NEConstants.toString(context.getEntityType())));
          if (lowWeightTokenListPath == null) {
            // An empty set is cached when no list exists, so the lookup is not repeated.
            tokens = Collections.emptySet();
          } else {
            tokens = new HashSet<>();
            try (Scanner scanner = new Scanner(lowWeightTokenListPath)) {
              while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Entries are trimmed and lowercased with Locale.ROOT, the same normalization
                // isLowWeightToken applies to the query.
                tokens.add(line.trim().toLowerCase(Locale.ROOT));
              }
            } catch (FileNotFoundException e) {
              throw new InitializationException(e.getMessage());
            }
          }
          LOW_WEIGHT_TOKENS.put(key, tokens);
          return tokens;
        }
      }
    }
    return tokens;
  }

  /**
   * Discrete lookup for tokens.
   * @param token the lookup token
   * @param context context of lookup
   * @return returns true iff the token is found; returns false if it is not found OR if there is no model.
   */
  public boolean containsKey(String token, Name context) {
    return getUnigramModel(context).containsKey(token);
  }

  public double get(String original, Name context) {
    return get(original, context, null);
  }

  /**
   * Main lookup for tokens.
   * @param original the lookup token
   * @param context the context of the lookup
   * @return return a token rank or count.
   */
  public double get(String original, Name context, FrequencyScoreExplainInfo frequencyScoreExplainInfo) {
    IUnigramModel unigramModel = getUnigramModel(context);
    // With no model, MISSING returns 0 here, so each penalty rank below equals its raw parameter
    // value.
    double maxBin = unigramModel.get("<NBINS>");
    addExplainInfoParameterIfNotNull(frequencyScoreExplainInfo, "maxBin", maxBin);
    double rv;
    // The checks run in order and the first one that matches wins. A one-letter Latin-script token
    // that is also on the low-weight list gets initialFrequencyRank.
    if (isInitial(original, context)) {
      rv = maxBin + param.initialFrequencyRank;
      addExplainInfoParameterIfNotNull(frequencyScoreExplainInfo, "maxBinPlusInitialFrequencyRank",
              maxBin + param.initialFrequencyRank);
    } else if (isLowWeightToken(original, context)) {
      rv = maxBin + param.lowWeightTokenFrequencyRank;
      addExplainInfoParameterIfNotNull(frequencyScoreExplainInfo, "maxBinPlusLowWeightTokenFrequencyRank",
              maxBin + param.lowWeightTokenFrequencyRank);
    } else if ((param.numericTokenFrequencyRank > 0) && isNumericToken(original)) {
      rv = maxBin + param.numericTokenFrequencyRank;
      addExplainInfoParameterIfNotNull(frequencyScoreExplainInfo, "maxBinPlusNumericTokenFrequencyRank",
              maxBin + param.numericTokenFrequencyRank);
    } else {
      double bin = unigramModel.get(original);
      addExplainInfoParameterIfNotNull(frequencyScoreExplainInfo, "frequencyFromLanguageModel", bin);
      // The trie model is loaded and cached even when useCharacterLM is false.
      TrieModel trieModel = getTrieModel(context);
      if (param.useCharacterLM && trieModel != NULL_TRIE_MODEL) {
        if (trieModel.getBinThresholds() == null) {
          throw new RuntimeException("Bin threshold file is not defined.");
        }
        double alternateBin = trieModel.evaluateBin(original);
        addExplainInfoParameterIfNotNull(frequencyScoreExplainInfo, "frequencyFromCharacterNgramLM", alternateBin);
        // Average the values from the character LM and the unigram LM.
        rv = 0.5 * (bin + alternateBin);
        addExplainInfoParameterIfNotNull(frequencyScoreExplainInfo,
            "averageFrequencyFromLanguageModelAndCharacterNgramLM", rv);
      } else {
        rv = bin;
      }
    }
    return rv;
  }

  private static void addExplainInfoParameterIfNotNull(FrequencyScoreExplainInfo frequencyScoreExplainInfo,
      String parameterName, double value) {
    if (frequencyScoreExplainInfo != null) {
      frequencyScoreExplainInfo.addParameter(parameterName, value);
    }
  }

  double getHighestBinNum(Name context) {
    IUnigramModel unigram = getUnigramModel(context);
    return unigram.get("<NBINS>");
  }

  public static boolean isInitial(String original, Name context) {
    // A character outside the BMP has length 2, so it is never treated as a single-letter initial.
    return (((original.length() == 1) && Character.isLetter(original.charAt(0))
        && INITIALS_SCRIPTS.contains(context.getScript())) || ((original.length() > 1)
        && (context.getLanguage() == LanguageCode.HUNGARIAN) && HUN_MULTI_LETTER_INITIALS.contains(original)));
  }

  public static boolean isPrefix(String original, Name context) {
    return "al".equals(original);
  }

  public static boolean possibleInitialism(String original, int start, int end) {
    return possibleInitialism(original, start, end, null);
  }

  // add separate path for Hebrew
  public static boolean possibleInitialism(String original, int start, int end, LanguageCode language) {
    if (end <= start) {
      return false;
    }
    if (LanguageCode.HEBREW == language) {
      String toCheck = original.substring(start, end);
      // In Hebrew, any gershayim mark or double-quote lookalike in the range is enough.
      return toCheck.contains("\"") || toCheck.contains("''") ||
              toCheck.contains("\u2018\u2018") || toCheck.contains("\u2019\u2019") ||
              toCheck.contains("\u201c") || toCheck.contains("\u201d") || toCheck.contains("\u05f4");
    }
    int upperCaseLetterCount = 0;
    for (int i = start; i < end; i++) {
      char c = original.charAt(i);
      // Any lowercase character rules the range out. Dots, digits and other non-letters neither
      // count nor disqualify.
      if (Character.isLowerCase(c)) {
        return false;
      } else if (Character.isUpperCase(c)) {
        upperCaseLetterCount++;
      }
    }
    if (upperCaseLetterCount < 2) {
      return false;
    }

    // More than half the characters must be uppercase. "U.S" passes (4 > 3), but "U.S." does not
    // (4 > 4 is false).
    return upperCaseLetterCount * 2 > (end - start);
  }

  boolean isLowWeightToken(String original, Name context) {
    return getLowWeightTokens(context).contains(original.trim().toLowerCase(Locale.ROOT));
  }

  boolean isNumericToken(String original) {
    return IS_NUMERIC.matcher(original).matches();
  }


  /**
   * Equality uses language, entity type and path only, so names that differ only in script share
   * one model. The path must not be null.
   */
  private static final class ModelKey {
    final LanguageCode lang;
    final int type;
    final String path;

    ModelKey(Name context, String path) {
      this.lang = context.getLanguage();
      this.type = context.getEntityType();
      this.path = path;
    }

    @Override
    public String toString() {
      return path + ":" + lang.ISO639_3() + "_" + NEConstants.toString(type);
    }

    @Override public boolean equals(Object o) {
      if (!(o instanceof ModelKey)) {
        return false;
      }
      ModelKey mk = (ModelKey) o;
      return (lang == mk.lang && type == mk.type && path.equals(mk.path));
    }

    @Override public int hashCode() {
      int prime = 92831;
      int result = prime + lang.hashCode();
      result = prime * result + type;
      result = prime * result + path.hashCode();
      return result;
    }
  }

}
