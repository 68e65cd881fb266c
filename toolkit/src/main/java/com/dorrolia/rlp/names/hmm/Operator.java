/*
 * Loads a hidden Markov model for name matching from a text file and scores pairs of name tokens
 * with it. The constructor reads the file as sections separated by single-'#' lines and hands each
 * section to handleIndex by its position: training table paths, dictionary paths, cloud topology,
 * cloud specs (which create the transformer), then observation symbols. It then sizes the
 * probability tables from the cloud set, loads the trained binaries into them, and builds the
 * Scorer and Viterbi over one fully connected graph. intraScore compares two tokens by normalized
 * forward probability in one or both directions. interScore compares a source against the best
 * decoded source for the target. Both memoize results in a TokenCache under per-operator model
 * numbers, and clear that cache when Params reports changed scoring values.
 */
package com.dorrolia.rlp.names.hmm;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rlp.names.hmm.operations.Scorer;
import com.dorrolia.rlp.names.hmm.operations.Viterbi;
import com.dorrolia.rlp.names.hmm.probability.AlphaMatrix;
import com.dorrolia.rlp.names.hmm.probability.BetaMatrix;
import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;
import com.dorrolia.rlp.names.hmm.probability.ObsrLookupTable;
import com.dorrolia.rlp.names.hmm.probability.StateTransProbTable;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.RegExTransformer;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.AffixInfo;
import com.dorrolia.rni.match.internal.ScoredTokenData;
import com.dorrolia.rni.match.internal.TokenCache;
import com.dorrolia.rni.match.internal.TokenCacheKey;
import com.dorrolia.rni.match.internal.TokenCachePairKey;
import com.dorrolia.rosette.internal.take5.Take5Exception;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for operations related to HMMs
 *
 */
public class Operator {

    private static final Logger LOG = LoggerFactory.getLogger(Operator.class);

    /**
     * Minimum forward score to bother computing a reverse score.
     */
    private static final double HMM_SYMMETRIZE_MIN_THRESHOLD = 0.21;
    // OBSERVATIONS
    /**
     * Observations read from the symbol table of the model, each with its table index.
     */
    @Getter
    protected final List<HMMObservation> obvList;
    /**
     * Regular-expression transformations built from the model
     */
    @Getter
    protected RegExTransformer rxt;
    /**
     * Encapsulates state information from the HMM graph
     */
    @Getter
    protected final HMMCloudSet cloudset;
    /*
     * Observation lookup table: the probability of each state generating each observation.
     */

    @Getter
    protected ObsrLookupTable obsTable;
    /**
     * Transition probabilities between pairs of states.
     */
    @Getter
    protected StateTransProbTable transTable;
    /**
     * Transition probabilities between pairs of clouds.
     */
    @Getter
    protected CloudTransProbTable ctTable;
    /**
     * Collects the trimmed lines of the section being read. handleIndex clears it after sections 1
     * to 5.
     */
    protected String saved = ""; //for cached non-comment text
    /**
     * Training paths from section 1, made absolute. They are basenames: loadTrainedDataT5 appends
     * _LE.bin or _BE.bin to them.
     */
    protected String trainTrans;
    protected String trainObs;
    protected String trainCTrans;
    protected String dictBasename;
    protected String dictSource;

    /**
     * Built once over the fully connected graph. The copy constructor shares it rather than
     * rebuilding it.
     */
    protected Scorer scorer;
    protected final Viterbi viterbi;

    /**
     * Set only after all three trained tables have loaded.
     */
    protected boolean trained;

    /**
     * Cache model numbers obtained from distinct names for intra and inter scoring. Pair results
     * from intraScore and interScore for the same strings are therefore stored under different
     * keys.
     */
    private final int modelNumber;
    private final int interModelNumber;
    private final File model;
    private final Params param;

    /**
     * Uses the default profile, and any IOException while loading the trained binaries is
     * propagated.
     */
    public Operator(File model) throws IOException {
        this(ParameterProfile.defaultProfile(), model, false);
    }

    public Operator(ParameterProfile pf, File model) throws IOException {
        this(pf, model, false);
    }

    /**
     * With ignoreLoadtimeIOExceptions set, missing or unreadable trained binaries are only logged,
     * and the operator stays untrained.
     */
    protected Operator(File model, boolean ignoreLoadtimeIOExceptions) throws IOException {
        this(ParameterProfile.defaultProfile(), model, ignoreLoadtimeIOExceptions);
    }

    /**
     * Copies the model data of another operator, using the given parameter profile.
     */

    public Operator(ParameterProfile pf, Operator oper) {
        // These are reference assignments, so both operators share the same tables, transformer,
        // scorer and Viterbi. Only the parameter set and the cache model numbers come from pf.
        obvList = oper.obvList;
        rxt = oper.rxt;
        cloudset = oper.cloudset;
        obsTable = oper.obsTable;
        transTable = oper.transTable;
        ctTable = oper.ctTable;
        saved = oper.saved;
        trainTrans = oper.trainTrans;
        trainObs = oper.trainObs;
        trainCTrans = oper.trainCTrans;
        dictBasename = oper.dictBasename;
        dictSource = oper.dictSource;
        scorer = oper.scorer;
        viterbi = oper.viterbi;
        trained = oper.trained;
        model = oper.model;
        param = pf.getParameterSet(Params.class);
        // The profile name is combined with the model file name, so each profile over the same
        // model gets its own cache numbers.
        String modelName = pf.getName()+"_"+model.getName();
        modelNumber = TokenCacheKey.getModel("Operator "+modelName);
        interModelNumber = TokenCacheKey.getModel("Operator/inter "+modelName);
    }

    private Operator(ParameterProfile pf, File model, boolean ignoreLoadtimeIOExceptions) throws IOException {
        this.model = model;
        param = pf.getParameterSet(Params.class);
        String modelName = pf.getName()+"_"+model.getName();
        modelNumber = TokenCacheKey.getModel("Operator "+modelName);
        interModelNumber = TokenCacheKey.getModel("Operator/inter "+modelName);

        obvList = new ArrayList<>();
        cloudset = new HMMCloudSet();

        // Counts the single-'#' lines seen so far, and this count selects which section
        // handleIndex parses.
        int index = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(model), StandardCharsets.UTF_8))) {
            // quietly read and discard an initial utf-8 BOM if present.
            br.mark(1);
            if (br.read() != 0xfeff) {
                br.reset();
            }
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines starting with '##' are dropped entirely. They are neither saved nor
                // treated as section separators.
                if (line.startsWith("##")) continue;
                if (!line.isEmpty() && line.charAt(0) == '#') {
                    handleIndex(index, model);
                    index++;
                    continue;
                }
                saved += line + "\n";
            }
        }

        // Flushes the final section, which has no '#' line after it.
        handleIndex(index, model);


        // Table sizes come from the cloud set and obvList, so this must run after sections 3 to 5
        // have been handled.
        this.transTable = new StateTransProbTable(cloudset.getSymbolStrings().size(), cloudset.maxStateSize(), cloudset.getStatesNum());
        this.obsTable = new ObsrLookupTable(cloudset.getSymbolStrings().size(), cloudset.maxStateSize(), obvList);
        this.ctTable = new CloudTransProbTable(cloudset.getSymbolStrings().size(), cloudset.getSymbolStrings().size());

        // A missing binary surfaces as the FileNotFoundException thrown by loadTrainedDataT5, so
        // it falls under the ignore flag. A Take5Exception is always rethrown unchecked.
        try {
            loadTrainedDataT5();
        } catch (Take5Exception t5e) {
            throw new RuntimeException(t5e);
        } catch (IOException e) {
            if (ignoreLoadtimeIOExceptions) {
                LOG.info("This model has not been trained from dictionary.");
            } else {
                throw e;
            }
        }

        // Depends on rxt having been created by section 4.
        HMMGraph fullGraph = rxt.makeFullyConnectedGraph(ctTable);
        this.scorer = new Scorer(2, this, fullGraph);
        this.viterbi = new Viterbi(fullGraph, this, 1);
    }

    /** Change relative file path to absolute path based on model location */

    public static String constructAbsolutePath(String path, File model) {

        // A relative path is resolved against the canonical directory of the model file. For
        // example, model /m/x.hmm with path data/t gives /m/data/t. If canonicalization fails, the
        // error is logged and an empty string is returned.
        File tmpFile = new File(path);

        if (tmpFile.isAbsolute()) {
            return path;
        } else {
            String absolutePath = ""; //Should never occur.
            try {
                String modelDir = model.getAbsoluteFile().getParentFile().getCanonicalPath();
                absolutePath = new File(modelDir + File.separator + path).getCanonicalPath();
            }
            catch (IOException e) {
                LOG.error("Error converting relative to absolute path", e);
            }
            return absolutePath;
        }
    }

    /**
     * Parses the accumulated section text according to how many separators preceded it. Case 0 and
     * the default case return before saved is cleared, so any text before the first '#' line stays
     * at the head of section 1.
     */
    private void handleIndex(int index, File model) {
        String[] lines = saved.split("\n");
        switch (index) {
        case 0:
            return;
        case 1:
            // Section 1 needs at least three lines, holding the observation, state-transition and
            // cloud-transition bases in that order.
            trainTrans = constructAbsolutePath(lines[0], model);
            trainObs = constructAbsolutePath(lines[1], model);
            trainCTrans = constructAbsolutePath(lines[2], model);
            break;
        case 2:
            dictBasename = constructAbsolutePath(lines[0], model);
            dictSource = constructAbsolutePath(lines[1], model);
            break;
        case 3:
            cloudset.buildCloudTopology(saved);
            break;
        case 4:
            // The clouds built from the specs section seed the transformer that later turns
            // strings into graphs and observation lists.
            rxt = new RegExTransformer(cloudset.addCloudFromSpecs(saved), cloudset);
            break;
        case 5:
            int tableIndex = 0;
            List<String[]> regexes = new ArrayList<>();
            // Each line is tab-split. A single field is a literal observation, with "\s" standing
            // for a space, and only its first code point is kept. Only literals advance
            // tableIndex. Lines with more fields are regex specs. Blank lines are skipped.
            for (String s : lines) {
                if (s.isEmpty()) {
                    continue;
                }
                String[] split = s.split("\t");
                String sym = split[0];
                if ("\\s".equals(sym)) {
                    sym = " ";
                }
                if (split.length == 1) {
                    obvList.add(new HMMObservation(sym.codePointAt(0), tableIndex++));
                } else {
                    regexes.add(split);
                }
            }
            // Regex specs are registered only after every literal line has been added to obvList.
            rxt.addObsRXs(regexes, obvList);
            break;
        default:
            return;
        }

        // Resets the buffer so the next section starts empty.
        saved = "";
    }

    /**
     * The little-endian set is preferred. The code falls back to _BE.bin if any of the three _LE
     * files is missing, so all three tables always load with one shared suffix.
     */
    public void loadTrainedDataT5() throws IOException, Take5Exception {
        String bin = "_LE.bin";
        if (!new File(trainObs + bin).exists() || !new File(trainTrans + bin).exists() || !new File(trainCTrans + bin).exists()) {
            bin = "_BE.bin";
            if (!new File(trainObs + bin).exists() || !new File(trainTrans + bin).exists() || !new File(trainCTrans + bin).exists()) {
                throw new FileNotFoundException(String.format("Can't find _LE.bin or _BE.bin versions of:%n  %s,%n  %s, and%n  %s", trainObs, trainTrans, trainCTrans));
            }
        }
        obsTable.loadFromDictionary(trainObs + bin);
        transTable.loadFromDictionary(trainTrans + bin);
        ctTable.loadFromDictionary(trainCTrans + bin);
        // Reached only after all three loads succeed.
        trained = true;
    }

    /**
     * Builds a cached token for the string; with Viterbi rescaling enabled, the score of the best decoded source
     * replaces the self score when it is higher.
     */

    protected HMMCachedToken makeCachedToken(String tokenString) {
        // The token's own observation sequence. It serves as the target when the token is scored
        // against its own graph.
        List<HMMObservation> targVec = rxt.transformTarget(tokenString, obvList);

        //token scored against its own observations
        HMMCachedToken selfToken = makeCachedToken(tokenString, targVec);
        if (param.doViterbiRescaling) {
            HMMCachedToken viterbiToken = findOptimalSource(tokenString);
            if (viterbiToken.getScore() > selfToken.getScore()) {
                // Keeps the self graph and observations, but takes the higher Viterbi score and
                // records the decoded best source.
                return new HMMCachedToken(selfToken.getGraph(), selfToken.getObsArray(), viterbiToken.getScore(), tokenString, viterbiToken.getBestSource());
            }
        }
        return selfToken;
    }

    /** Support memoization of alpha matrices by taking optional pre-built targVec */

    protected HMMCachedToken makeCachedToken(String source, List<HMMObservation> targVec) {
        // The forward (alpha) probability of targVec through the graph built from source gives the
        // self score. No best source is recorded.
        HMMGraph graph = rxt.transformSource(source, ctTable);
        AlphaMatrix alphas = new AlphaMatrix(graph, targVec, obsTable, transTable);
        double score = alphas.getTotalProbToFinalCloud();
        return new HMMCachedToken(graph, targVec, score, source, null);
    }

    //String compare utility for commutative tokens
    int shouldSwapForCommutativity(String s, String t) {
        int compareSToT = s.compareTo(t);

        if (compareSToT == 0) {
            return 0; //the same
        }

        if (s.length() > t.length() || ((s.length() == t.length()) && (compareSToT < 0))) {
            return -1; //Don't swap
        }

        return 1;
    }

    /**
     * Score with symmetrization.
     * @param calcSuffix actually calculate the suffix bonus. False will return 1.0 for the suffix.
     *
     */
    public ScoredTokenData intraScore(String source, String target, TokenCache cachedTokens, boolean calcSuffix) {

        // Values changed by a profile update invalidate every cached score computed with the old
        // values.
        if (param.hasChanged) {
            clearCache(cachedTokens);
        }

        TokenCachePairKey pairKey = null;
        int shouldSwap = shouldSwapForCommutativity(source, target);
        if (shouldSwap == 0) {
            //the same for commutative
            return ScoredTokenData.EXACT_MATCH;
        }
        // From here on, source and target are in canonical order. Results are flipped back before
        // they are returned.
        if (shouldSwap > 0) {
            String temp = target;
            target = source;
            source = temp;
        }

        if (cachedTokens != null) {
            pairKey = new TokenCachePairKey(source, target, modelNumber);
            ScoredTokenData toReturn = cachedTokens.getIfPresent(pairKey,calcSuffix);
            if (toReturn != null) {
                // When the caller does not want suffix data and cache bonuses are off,
                // noCalcSuffix is applied to the cached entry.
                if (!calcSuffix && !param.allowCacheBonuses) toReturn = toReturn.noCalcSuffix();
                if (shouldSwap > 0) {
                    return ScoredTokenData.flip(toReturn);
                } else {
                    return toReturn;
                }
            }
        }
        HMMCachedToken cS = getOrMakeCachedToken(source, modelNumber, cachedTokens);
        HMMCachedToken cT = getOrMakeCachedToken(target, modelNumber, cachedTokens);
        // With a cache, getOrMakeCachedToken always supplies the token, so a null here means no
        // cache was given.
        if (cS == null) {
            assert cachedTokens == null;
            cS = makeCachedToken(source);
        }

        // Reuses the target observations held by the cached target token when there is one.
        List<HMMObservation> targVec = cT == null || cT.getObsArray() == null ? rxt.transformTarget(target, obvList) : cT.getObsArray();
        AlphaMatrix am = scorer.computeAlphaMatrix(cS.getGraph(), targVec);
        // Divides the cross probability by the source's self score. A zero self score leaves the
        // raw probability, which avoids dividing by zero.
        double scoreS = cS.getScore() == 0.0 ? am.getTotalProbToFinalCloud() : am.getTotalProbToFinalCloud() / cS.getScore();

        scoreS = norm(scoreS, cS.getGraph().getClouds().length, targVec.size());
        // The reverse direction is computed only when the forward score exceeds 0.21. Otherwise
        // the forward score stands alone.
        boolean symmetrize = scoreS > HMM_SYMMETRIZE_MIN_THRESHOLD;

        // When symmetrizing, prefixProbsI is left unset here and filled from the reverse matrix
        // below.
        AffixInfo affix = computeAffixInfo(source, target, am, cS.getGraph(), targVec, calcSuffix, symmetrize);

        double combinedScore = scoreS;

        if (symmetrize) {
            if (cT == null) {
                cT = makeCachedToken(target, targVec);
                if (cachedTokens != null) {
                    cachedTokens.put(new TokenCacheKey<>(HMMCachedToken.class, target, modelNumber), cT);
                }
            }
            // Reverse direction: the target's graph is run against the source's observations.
            AlphaMatrix am2 = scorer.computeAlphaMatrix(cT.getGraph(), cS.getObsArray());

            double scoreT = cT.getScore() == 0.0 ? am2.getTotalProbToFinalCloud() : am2.getTotalProbToFinalCloud() / cT.getScore();

            if (affix != null) {
                // In the reverse matrix the roles are swapped, so its J-side prefixes with the
                // target and source lengths give the source-side prefix probabilities.
                affix.setPrefixProbsI(am2.getPrefixProbsJ(this, target.length(), source.length()));
            }

            scoreT = norm(scoreT, cT.getGraph().getClouds().length, cS.getObsArray().size());

            // Averages the forward and reverse normalized scores.
            combinedScore += scoreT;
            combinedScore *= 0.5;
        }

        // Maps scores at or above 0.99 to a value below 1 that still grows with the score. For
        // example, 0.99 stays 0.99, and 1.49 becomes 0.99^(1/1.5), about 0.9933.
        if (combinedScore >= 0.99) {
            combinedScore =  StrictMath.pow(0.99, 1.0 / (combinedScore + 0.01));
        }

        ScoredTokenData toReturn = new ScoredTokenData(param.adjustScore(combinedScore), affix, calcSuffix, SpanMatch.Reason.HMM_MATCH);

        if (cachedTokens != null) {
            // Stored in canonical order, before any flip.
            cachedTokens.put(pairKey, toReturn, calcSuffix);
        }
        if (shouldSwap > 0) {
            return ScoredTokenData.flip(toReturn);
        } else {
            return toReturn;
        }
    }

    /**
     * On a miss, the token is computed with makeCachedToken and stored under its class, string and
     * model number. Without a cache the result is null.
     */
    private HMMCachedToken getOrMakeCachedToken(String source, int model, TokenCache cachedTokens) {
        if (cachedTokens == null) {
            return null;
        }
        return cachedTokens.get(new TokenCacheKey<>(HMMCachedToken.class, source, model),
                () -> makeCachedToken(source));
    }

    /**
     * Compares source to target and returns a score.
     *
     */
    public ScoredTokenData score(String source, String target) {
        // Uncached inter scoring with no suffix data.
        return interScore(source, target, null, false);
    }

    public ScoredTokenData interScore(String source, String target, TokenCache cachedTokens, boolean calcSuffix) {
        return interScore(source, target, cachedTokens, calcSuffix, new HashSet<>());
    }

    /**
     * Scores source against target relative to the best source decoded for the target, rather than
     * the target's self score.
     */
    public ScoredTokenData interScore(String source, String target, TokenCache cachedTokens, boolean calcSuffix, Set<String> targetTranslations) {
        if (param.hasChanged) {
            clearCache(cachedTokens);
        }

        TokenCachePairKey pairKey = null;
        TokenCacheKey<HMMCachedToken> cacheKey = null;
        HMMCachedToken cS = null;

        // Unlike intraScore there is no canonical swap, so (s,t) and (t,s) are cached separately.
        if (source.equals(target)) return ScoredTokenData.EXACT_MATCH;

        if (cachedTokens != null) {
            pairKey = new TokenCachePairKey(source, target, interModelNumber);
            ScoredTokenData toReturn = cachedTokens.getIfPresent(pairKey, calcSuffix);
            if (toReturn != null) {
                if (!calcSuffix && !param.allowCacheBonuses) toReturn = toReturn.noCalcSuffix();
                return toReturn;
            }
            // This key caches the optimal-source token of the target, shared by every source
            // scored against that target.
            cacheKey = new TokenCacheKey<>(HMMCachedToken.class, target, interModelNumber);
            cS = cachedTokens.getIfPresent(cacheKey);
        }
        if (cS == null) {
            cS = findOptimalSource(target, targetTranslations);
            // no scoring is possible.
            if (cS.getScore() == 0.0) {
                return ScoredTokenData.NONE;
            }
            if (cachedTokens != null) {
                cachedTokens.put(cacheKey, cS);
            }
        }

        List<HMMObservation> targVec = rxt.transformTarget(target, obvList);

        HMMGraph sGraph  = rxt.transformSource(source, ctTable);

        AlphaMatrix am = scorer.computeAlphaMatrix(sGraph, targVec);

        double scoreS = cS.getScore() == 0.0 ? am.getTotalProbToFinalCloud() : am.getTotalProbToFinalCloud() / cS.getScore();

        AffixInfo affix = computeAffixInfo(source, target, am, sGraph, targVec, calcSuffix, false);

        // Same compression above 0.99 as in intraScore.
        if (scoreS >= 0.99) {
            scoreS =  StrictMath.pow(0.99, 1.0 / (scoreS + 0.01));
        }

        // Taking the score to the power 2/(total length) gives a per-character geometric mean. For
        // example, lengths 4 and 6 give 0.2, and a score of 0.01 becomes about 0.398. The sum is
        // never zero here, because two empty strings return EXACT_MATCH earlier.
        double invAvgLen = 2.0 / (source.length() + target.length());

        ScoredTokenData toReturn = new ScoredTokenData(param.adjustScore(StrictMath.pow(scoreS, invAvgLen)), affix, calcSuffix, SpanMatch.Reason.HMM_MATCH);
        if (cachedTokens != null) {
            cachedTokens.put(pairKey, toReturn, calcSuffix);
        }
        return toReturn;
    }

    private Optional<String> quickHMMTranslate(String target) {
        // The single best Viterbi path for the target. The state strings of its clouds are
        // concatenated in history order to form a source string.
        Viterbi.VDecData best = viterbi.decode1(target);

        if (best == null || best.getScore() == 0.0) {
            return Optional.empty();
        }

        StringBuilder s = new StringBuilder();

        for (HMMCloud c : best.getHistory()) {
            s.append(cloudset.getStateString(c));
        }

        return Optional.of(s.toString());
    }

    /**
     * Useful helper for intrascoring and rescaling.
     */
    private HMMCachedToken findOptimalSource(String target) {
        return findOptimalSource(target, new HashSet<>());
    }

    /**
     * Candidates are the Viterbi translation plus the caller's translations, but the caller's are
     * added only when Viterbi yields a translation. The highest constrained score wins. If no
     * candidate scores above zero, the score is 0 and the best source stays the target itself.
     */
    private HMMCachedToken findOptimalSource(String target, Set<String> targetTranslations) {
        double bestScore = 0.0;
        String bestTranslation = target;

        Set<String> translationSet = new HashSet<>();
        quickHMMTranslate(target).ifPresent(targetTranslation -> {
            translationSet.add(targetTranslation);
            translationSet.addAll(targetTranslations);
        });

        for (String translation : translationSet) {
            double score = scorer.getFullConstrained(translation, target);
            if (score > bestScore) {
                bestScore = score;
                bestTranslation = translation;
            }
        }

        // Graph and observations are null. Callers use only the score and best source of this
        // token.
        return new HMMCachedToken(null, null, bestScore, target, bestTranslation);
    }

    /**
     * Suffix probabilities come from the backward (beta) matrix, which is built only when
     * calcSuffix is set. Source-side prefix probabilities come from the forward matrix only when
     * not symmetrizing, because intraScore then supplies them from the reverse matrix.
     */
    private AffixInfo computeAffixInfo(String source, String target, AlphaMatrix am,
        HMMGraph sGraph, List<HMMObservation> targVec, boolean calcSuffix, boolean symmetrize) {
        double[] prefixProbsI = null;
        double[] prefixProbsJ = null;
        double[] suffixProbsI = null;
        double[] suffixProbsJ = null;

        int sourceLen = source.length();
        int targetLen = target.length();

        if (calcSuffix) {
            BetaMatrix bm = new BetaMatrix(sGraph, targVec, obsTable, transTable);
            suffixProbsI = bm.getSuffixProbsI(this, sourceLen, targetLen);
            suffixProbsJ = bm.getSuffixProbsJ(this, sourceLen, targetLen);
        }
        if (!symmetrize) {
            prefixProbsI = am.getPrefixProbsI(this, sourceLen, targetLen);
        }
        prefixProbsJ = am.getPrefixProbsJ(this, sourceLen, targetLen);
        return AffixInfo.create(source, target, prefixProbsI, prefixProbsJ, suffixProbsI, suffixProbsJ);
    }

    /** Normalize HMM scores */

    public double norm(double score, int numClouds, int numObs) {
        // The exponent shrinks as the graph and observations grow, so longer inputs are not
        // penalized by their many multiplied probabilities. For example, with hmmNormBias 1, 5
        // clouds and 4 observations the exponent is 1/13, and 0.001 becomes about 0.588.
        return StrictMath.pow(score, param.hmmNormBias / (numClouds + 2 * numObs));
    }

    /**
     * The flag is reset only when a cache is given. Without one, hasChanged stays true and later
     * calls try again.
     */
    private void clearCache(TokenCache cache) {
        if (cache != null) {
            cache.invalidateCache();
            param.hasChanged = false;
        }
    }

    public boolean hasBeenTrained() {
        return trained;
    }

    /**
     * Scoring parameters read from a profile. hasChanged records that a value affecting cached
     * scores differs from the previous setUp call.
     */
    public static class Params extends ParameterSet {
        double hmmNormBias;
        double hmmScoreLimit;
        double hmmScoreBias;
        boolean allowCacheBonuses;
        boolean doViterbiRescaling;
        boolean hmmNormalizationAlternative;
        boolean hasChanged;
        boolean firstTime = true;

        @Override
        protected void setUp() {
            // Get parameter values from parameter profile
            double newHmmNormBias = getDouble("hmmNormBias", 0.0, 10.0);
            // The score limit is a 0 to 1 factor applied by adjustScore. The bias must be
            // positive.
            double newHmmScoreLimit = getDouble("hmmScoreLimit", 0.0, 1.0);
            double newHmmScoreBias = getDouble("hmmScoreBias", 1e-99, 1e99);
            boolean newDoViterbiRescaling = getBoolean("doViterbiRescaling");
            boolean newHmmNormalizationAlternative = getBoolean("hmmNormalizationAlternative");

            //allow cache bonuses to be turned on/off without polluting cache
            allowCacheBonuses = getBoolean("allowCacheBonuses");

            // Never set on the first setUp, since there are no earlier values to compare.
            if (!firstTime &&
                (newHmmNormBias != hmmNormBias ||
                 newHmmScoreLimit != hmmScoreLimit ||
                 newHmmScoreBias != hmmScoreBias ||
                 newDoViterbiRescaling != doViterbiRescaling ||
                 newHmmNormalizationAlternative != hmmNormalizationAlternative))
            {
                hasChanged = true;
            }

            // Assign values (hasChanged can be reset later)
            hmmNormBias = newHmmNormBias;
            hmmScoreLimit = newHmmScoreLimit;
            hmmScoreBias = newHmmScoreBias;
            doViterbiRescaling = newDoViterbiRescaling;
            hmmNormalizationAlternative = newHmmNormalizationAlternative;
            firstTime = false;
        }

        /**
         * Applies the bias first, then scales by hmmScoreLimit. For example, a biased score of 0.8
         * with limit 0.9 gives 0.72.
         */
        public double adjustScore(double score) {
            score = ParameterUtils.updateScoreWithBias(score, hmmScoreBias);
            return score * hmmScoreLimit;
        }
    }
}
