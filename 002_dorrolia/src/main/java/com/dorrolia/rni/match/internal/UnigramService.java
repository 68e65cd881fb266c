package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rlp.names.classifier.TrieModel;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Simple NLP service for (bloody) ad-hoc features.
 */
public class UnigramService {
    /**
     * The set of ISO15924 codes for initials.
     */
    public static final Set<ISO15924> INITIALS_SCRIPTS = EnumSet.of(ISO15924.Arab, ISO15924.Cyrl, ISO15924.Grek,
        ISO15924.Latn, ISO15924.Hebr);

    /**
     * The set of multi-letter Hungarian initials.
     */
    public static final Set<String> HUN_MULTI_LETTER_INITIALS = new HashSet<>(
        Arrays.asList("cs", "dz", "dzs", "gy", "ly", "ny", "sz", "ty", "zs"));

    static final int NOT_FOUND_COUNT = 0;

    /**
     * Static, so every UnigramService instance with the same path, language and entity type shares
     * one loaded model.
     */
    private static final Map<ModelKey, IUnigramModel> UNIGRAM_MODELS = new ConcurrentHashMap<>();
    private static final Map<ModelKey, TrieModel> TRIE_MODELS = new ConcurrentHashMap<>();
    private static final Map<ModelKey, Set<String>> LOW_WEIGHT_TOKENS = new ConcurrentHashMap<>();
    /**
     * Sentinel stored when no trie model is configured; get compares against it by identity to
     * skip the character-model average.
     */
    private static final TrieModel NULL_TRIE_MODEL = new TrieModel(-17);

    private static final IUnigramModel MISSING = new IUnigramModel() {

        @Override
        public int get(String key) {
            return NOT_FOUND_COUNT;
        }

        @Override
        public boolean containsKey(String key) {
            return false;
        }
    };

    /**
     * Matches only tokens made entirely of Unicode number characters, for example "42"; "4a" and
     * "" do not match.
     */
    private static final Pattern IS_NUMERIC = Pattern.compile("\\p{N}+");

    /**
     * NLP service parameters.
     */
    public static class Params extends ParameterSet {
        String unigramLMPath;
        DataFileConfiguration lowWeightTokenConfig;
        double initialFrequencyRank;
        double lowWeightTokenFrequencyRank;
        double numericTokenFrequencyRank;
        boolean useCharacterLM;
        String ngramLMPath;
        String ngramThresholdPath;

        @Override
        protected void setUp() {
            unigramLMPath = getString("unigramLMPath");
            lowWeightTokenConfig = DataFileConfiguration.getConfiguration(
                new Pathnames().getBTRootDirectory(), getString("lowWeightTokenPath"));
            // Each of the three ranks is read in the range 0 to Double.MAX_VALUE and gets added to
            // the model's bin count, giving a score past the top bin.
            initialFrequencyRank = getDouble("initialFrequencyRank", 0, Double.MAX_VALUE);
            lowWeightTokenFrequencyRank = getDouble("lowWeightTokenFrequencyRank", 0, Double.MAX_VALUE);
            numericTokenFrequencyRank = getDouble("numericTokenFrequencyRank", 0, Double.MAX_VALUE);
            useCharacterLM = getBoolean("useCharacterLM");
            ngramLMPath = getString("ngramLMPath");
            ngramThresholdPath = getString("ngramThresholdPath");
        }
    }

    private final Params param;

    /**
     * Default.
     */
    public UnigramService() {
        this(ParameterProfile.defaultProfile());
    }

    /**
     * Using an arbitrary profile.
     *
     * @param pf The profile.
     */
    public UnigramService(ParameterProfile pf) {
        param = pf.getParameterSet(Params.class);
    }

    private TrieModel getTrieModel(Name context) {
        // The key pairs the n-gram model path with the name's language and entity type, so
        // contexts that differ only in script share one trie model.
        ModelKey key = new ModelKey(context, param.ngramLMPath);
        TrieModel model = TRIE_MODELS.get(key);
        if (model == null) {
            synchronized (TRIE_MODELS) {
                model = TRIE_MODELS.get(key);
                if (model == null) {
                    try {
                        model = TrieModel.lookupInstance(
                            context, param.ngramLMPath, param.ngramThresholdPath, 3);
                        // Caching the sentinel rather than null means the lookup is not repeated
                        // for this key.
                        if (model == null) {
                            model = NULL_TRIE_MODEL;
                        }
                    } catch (IOException ioe) {
                        // A failed load is reported as an initialization error and nothing is
                        // cached, so the next call tries again.
                        throw new InitializationException(
                            "Error loading language model for " + context, ioe);
                    }
                    TRIE_MODELS.put(key, model);
                }
            }
        }

        return model;
    }

    private IUnigramModel getUnigramModel(Name context) {
        ModelKey key = new ModelKey(context, param.unigramLMPath);
        IUnigramModel model = UNIGRAM_MODELS.get(key);
        if (model == null) {
            synchronized (UNIGRAM_MODELS) {
                model = UNIGRAM_MODELS.get(key);
                if (model == null) {
                    try {
                        model = UnigramModelT5.lookup(context, param.unigramLMPath);
                        if (model == null) {
                            // we do not embrace nullness.
                            model = MISSING;
                        }
                    } catch (Take5Exception | IOException e) {
                        throw new InitializationException(
                            "Error loading language model for " + context, e);
                    }
                    UNIGRAM_MODELS.put(key, model);
                }
            }
        }

        return model;
    }

    private Set<String> getLowWeightTokens(Name context) {
        // Keyed by the low-weight configuration's path, so these entries never collide with model
        // entries that share the same language and type.
        ModelKey key = new ModelKey(context, param.lowWeightTokenConfig.getPath());
        Set<String> tokens = LOW_WEIGHT_TOKENS.get(key);
        if (tokens == null) {
            synchronized (LOW_WEIGHT_TOKENS) {
                tokens = LOW_WEIGHT_TOKENS.get(key);
                if (tokens == null) {
                    // The list file is chosen by language code and entity-type name in the same
                    // way as the unigram model file.
                    File lowWeightTokenListPath = param.lowWeightTokenConfig.lookup(String.format(
                        "%s_%s", context.getLanguage().ISO639_3(), NEConstants.toString(context.getEntityType())));
                    if (lowWeightTokenListPath == null) {
                        // An absent list is cached as an immutable empty set, so no token counts
                        // as low-weight for that context.
                        tokens = Collections.emptySet();
                    } else {
                        tokens = new HashSet<String>();
                        try (Scanner scanner = new Scanner(lowWeightTokenListPath)) {
                            while (scanner.hasNextLine()) {
                                String line = scanner.nextLine();
                                // Entries are trimmed and lowercased to match isLowWeightToken,
                                // which normalizes its input in the same way.
                                tokens.add(line.trim().toLowerCase());
                            }
                        } catch (FileNotFoundException e) {
                            throw new InitializationException(e.getMessage());
                        }
                    }
                    LOW_WEIGHT_TOKENS.put(key, tokens);
                }
            }
        }

        return tokens;
    }

    public boolean containsKey(String token, Name context) {
        return getUnigramModel(context).containsKey(token);
    }

    public double get(String original, Name context) {
        final IUnigramModel unigramModel = getUnigramModel(context);
        // When no model is loaded, maxBin is 0, so the special ranks below are used as they are,
        // for example an initial scores initialFrequencyRank.
        final double maxBin = unigramModel.get("<NBINS>");
        // If it's not found, we just get 0!
        final double rv;
        // The order of checks matters: a token that is both an initial and on the low-weight list
        // gets the initial rank. For example, with 10 bins and initialFrequencyRank 2, "J" in
        // Latin script scores 12.
        if (isInitial(original, context)) {
            rv  = maxBin + param.initialFrequencyRank;
        } else if (isLowWeightToken(original, context)) {
            rv  = maxBin + param.lowWeightTokenFrequencyRank;
        } else if (param.numericTokenFrequencyRank > 0.0 && isNumericToken(original)) {
            rv  = maxBin + param.numericTokenFrequencyRank;
        } else {
            double bin = unigramModel.get(original);
            final TrieModel trieModel = getTrieModel(context);
            if (!param.useCharacterLM || trieModel == NULL_TRIE_MODEL) {
                rv = bin;
            } else {
                // A trie model without thresholds cannot turn its score into a bin, so the call
                // fails rather than mixing incompatible values.
                if (trieModel.getBinThresholds() == null) {
                    throw new RuntimeException("Bin threshold file is not defined.");
                }
                double alternateBin = trieModel.evaluateBin(original);
                // Plain average of the two bins: a unigram bin of 4 and a character-model bin of 6
                // give 5.
                rv = 0.5 * (bin + alternateBin);
            }
        }

        return rv;
    }

    double getHighestBinNum(Name context) {
        IUnigramModel unigram = getUnigramModel(context);
        // The bin count is stored in the model under the reserved key "<NBINS>"; it is 0 when no
        // model is configured.
        return unigram.get("<NBINS>");
    }

    /**
     * A nice helper utility to wrap up all the fugly knowledge about initial letters
     * and prefixes.
     *
     * @param original The name.
     * @param context The context.
     * @return true if it looks like an initial.
     */
    public static boolean isInitial(String original, Name context) {
        // The && conditions bind before ||, so this is true for a single letter in one of
        // INITIALS_SCRIPTS, or for a Hungarian token in HUN_MULTI_LETTER_INITIALS. That set lookup
        // is case-sensitive, so "sz" matches and "Sz" does not.
        return original.length() == 1 && Character.isLetter(original.charAt(0))
            && INITIALS_SCRIPTS.contains(context.getScript())
            || (original.length() > 1 && context.getLanguage() == LanguageCode.HUNGARIAN
                && HUN_MULTI_LETTER_INITIALS.contains(original));
    }

    /**
     * A second, but sibling, member of the fugly-but-isolated.
     * @param original The token
     * @param context The context.
     * @return true if it looks like a prefix.
     */
    public static boolean isPrefix(String original, Name context) {
        // The context is ignored; only the exact lowercase token "al" counts.
        return "al".equals(original);
    }

    /**
     *
     * @param original - A name group containing multi-lingual tokens
     * @param start - Index at which the substring starts (inclusive)
     * @param end - Index at which substring ends (exclusive).
     * @return true if the substring is a possible acronym: it has no lowercase letters,
     * at least two uppercase letters, and uppercase letters make up more than half of it.
     * This only works for cased scripts such as Latin.
     */
    public static boolean possibleInitialism(String original, int start, int end) {
        return possibleInitialism(original, start, end, null);
    }

    public static boolean possibleInitialism(String original, int start, int end, LanguageCode language) {
        // An empty or reversed range is never an initialism.
        if (end <= start) {
            return false;
        }

        // Hebrew has no letter case, so it is tested for quote-mark sequences inside the range
        // instead of capital letters.
        if (LanguageCode.HEBREW == language) {
            String toCheck = original.substring(start, end);
            return toCheck.contains("\"")
                || toCheck.contains("''")
                || toCheck.contains("\u2018\u2018")
                || toCheck.contains("\u2019\u2019")
                || toCheck.contains("\u201c")
                || toCheck.contains("\u201d")
                || toCheck.contains("\u05f4");
        }

        int upperCaseLetterCount = 0;
        for (int i = start; i < end; i++) {
            char c = original.charAt(i);
            if (Character.isLowerCase(c)) {
                // A single lowercase character in the range rules out the whole range.
                return false;
            }
            if (Character.isUpperCase(c)) {
                upperCaseLetterCount++;
            }
        }
        if (upperCaseLetterCount < 2) {
            return false;
        }
        // Uppercase letters must be more than half of the range: "NATO" gives 8 > 4, which is
        // true, while "U.S." gives 4 > 4, which is false, because the dots count toward the
        // length.
        return (upperCaseLetterCount * 2) > (end - start);
    }

    boolean isLowWeightToken(String original, Name context) {
        return getLowWeightTokens(context).contains(original.trim().toLowerCase());
    }

    boolean isNumericToken(String original) {
        return IS_NUMERIC.matcher(original).matches();
    }

    /**
     * Cache key for the three static maps. Language is compared by identity, and the entity type
     * is an int code, so equal language, type and path always share one entry.
     */
    private static final class ModelKey {
        final LanguageCode lang;
        final int type;
        final String path;

        ModelKey(Name context, String path) {
            lang = context.getLanguage();
            type = context.getEntityType();
            this.path = path;
        }

        @Override
        public String toString() {
            return path + ":" + lang.ISO639_3() + "_" + NEConstants.toString(type);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ModelKey)) {
                return false;
            }
            ModelKey mk = (ModelKey) o;
            return lang == mk.lang && type == mk.type && path.equals(mk.path);
        }

        @Override
        public int hashCode() {
            final int prime = 92831;
            // Folds language, type and path into the hash in the same fields that equals compares,
            // so equal keys hash alike.
            int result = prime + lang.hashCode();
            result = prime * result + type;
            return prime * result + path.hashCode();
        }
    }
}
