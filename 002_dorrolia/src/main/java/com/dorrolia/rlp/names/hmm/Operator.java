package com.dorrolia.rlp.names.hmm;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@code Operator} ties its subsidiary lookup tables together into an
 * operational unit that can compute simil and simil* measures.
 *
 */
public class Operator {

    private static final Logger LOG = LoggerFactory.getLogger(Operator.class);

    /**
     * Below this normalized one-way score the reverse direction is not computed, which saves a
     * second alpha pass on poor matches.
     */
    private static final double HMM_SYMMETRIZE_MIN_THRESHOLD = 0.21;

    /**
     * Filled in order while reading section 5 of the model; an observation's position here matches
     * its table index.
     */
    protected final List<HMMObservation> obvList;
    protected RegExTransformer rxt;
    protected final HMMCloudSet cloudset;

    protected ObsrLookupTable obsTable; // emission probs
    protected StateTransProbTable transTable; // state transition probs
    protected CloudTransProbTable ctTable;

    /**
     * Accumulates the lines of the current model section until the next single-# header hands them
     * to handleIndex.
     */
    protected String saved = "";
    
    protected String trainTrans, trainObs, trainCTrans, dictBasename, dictSource;
    
    protected Scorer scorer;
    protected final Viterbi viterbi;
    
    protected boolean trained;
    
    private final int modelNumber;
    private final int interModelNumber;

    private final File model;
    
    private final Params param;
    
    /**
     * Parameters.
     */
    public static class Params extends ParameterSet {
        double hmmNormBias;
        double hmmScoreLimit;
        double hmmScoreBias;
        boolean allowCacheBonuses;
        boolean doViterbiRescaling;
        
        /**
         * Set when a scoring parameter changes, so that cached scores get invalidated.
         */
        boolean hasChanged;

        @Override
        protected void setUp() {
            double newHmmNormBias = getDouble("hmmNormBias", 0, 10);
            double newHmmScoreLimit = getDouble("hmmScoreLimit", 0, 1);
            double newHmmScoreBias = getDouble("hmmScoreBias", 1e-99, 1e99);
            boolean newDoViterbiRescaling = getBoolean("doViterbiRescaling");
            this.allowCacheBonuses = getBoolean("allowCacheBonuses");
            
            // Compared before assignment so that only a real change in a scoring value marks
            // cached scores stale; allowCacheBonuses is left out because it does not alter stored
            // scores.
            if (newHmmNormBias != hmmNormBias ||
                    newHmmScoreLimit != hmmScoreLimit ||
                    newHmmScoreBias != hmmScoreBias ||
                    newDoViterbiRescaling != doViterbiRescaling) {
                hasChanged = true;
            }
            
            hmmNormBias = newHmmNormBias;
            hmmScoreLimit = newHmmScoreLimit;
            hmmScoreBias = newHmmScoreBias;
            doViterbiRescaling = newDoViterbiRescaling;
        }
        
        /**
         * @param score
         * @return the score, biased by hmmScoreBias and scaled by hmmScoreLimit
         */
        public double adjustScore(double score) {
            // A Bayes-style odds bias that keeps 0 at 0 and 1 at 1; with bias 2, 0.5 becomes
            // 2*0.5/(1+0.5) = 0.667, before scaling by the limit.
            score = hmmScoreBias * score / (1 + score * (hmmScoreBias - 1));
            return score * hmmScoreLimit;
        }
    }
    
    /**
     * @param model
     * @throws IOException
     */
    public Operator(File model) throws IOException {
        this(ParameterProfile.defaultProfile(), model, false);
    }

    /**
     * @param pf model paramaters
     * @param model
     * @throws IOException
     */
    public Operator(ParameterProfile pf, File model) throws IOException {
        this(pf, model, false);
    }

    /**
     * @param model the model to use.
     * @param ignoreLoadtimeIOExceptions Take5 model load problems are ignored if this flag is true.
     * @throws IOException if they occur
     */
    protected Operator(File model, boolean ignoreLoadtimeIOExceptions) throws IOException {
        this(ParameterProfile.defaultProfile(), model, ignoreLoadtimeIOExceptions);
    }

    /**
     * Copy an {@link Operator}, though with different parameters.
     *
     * @param pf parameters
     * @param oper operator upon which to base this one
     */
    public Operator(final ParameterProfile pf, Operator oper) {
        // Tables, graph and decoder are shared with the source operator, not copied, so loading or
        // training one affects both.
        this.obvList = oper.obvList;
        this. rxt = oper.rxt;
        this.cloudset = oper.cloudset;
        this.obsTable = oper.obsTable;
        this.transTable = oper.transTable;
        this.ctTable = oper.ctTable;
        this.saved = oper.saved;
        this.trainTrans = oper.trainTrans;
        this.trainObs = oper.trainObs;
        this.trainCTrans = oper.trainCTrans;
        this.dictBasename = oper.dictBasename;
        this.dictSource = oper.dictSource;
        this.scorer = oper.scorer;
        this.viterbi = oper.viterbi;
        this.trained = oper.trained;
        this.model = oper.model;
        this.param = pf.getParameterSet(Params.class);
        // The cache model numbers include the profile name, so operators with different parameters
        // never share cache entries.
        String modelName = pf.getName() + '_' + model.getName();
        this.modelNumber = TokenCacheKey.getModel("Operator " + modelName);
        this.interModelNumber = TokenCacheKey.getModel("Operator/inter " + modelName);
    }

    private Operator(ParameterProfile pf, File model, boolean ignoreLoadtimeIOExceptions) throws IOException {
        this.model = model;
        this.param = pf.getParameterSet(Params.class);
        String modelName = pf.getName() + '_' + model.getName();
        modelNumber = TokenCacheKey.getModel("Operator " + modelName);
        interModelNumber = TokenCacheKey.getModel("Operator/inter " + modelName);
        
        obvList = new ArrayList<>();
        cloudset = new HMMCloudSet();

        // The reader is closed once the model text has been read.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(model), StandardCharsets.UTF_8))) {
        int index = 0;

        // make sure the BufferedReader handles a byte order mark properly. It *really* shouldn't be like this for
        // an input stream, but strip it if it's present.
        br.mark(1);
        // Only a leading U+FEFF is dropped; any other first character is pushed back by reset.
        if (br.read() != '\uFEFF') {
            br.reset();
        }
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // A "##" line is a comment; a single "#" line ends the previous section, and blank
            // lines are also kept in saved.
            if (line.startsWith("##")) {
                continue;
            } else if ((line.length() > 0) && (line.charAt(0) == '#')) {
                handleIndex(index, model);
                index++;
            } else {
                saved = saved + line + '\n';
            }
        }
        // The last section has no closing header, so it is flushed after the loop.
        handleIndex(index, model);
        }
        // Tables are sized from the topology, so sections 3 and 4 must have been read before this
        // point.
        transTable = new StateTransProbTable(cloudset.getSymbolStrings().size(), cloudset.maxStateSize(),
                cloudset.getStatesNum());
        obsTable = new ObsrLookupTable(cloudset.getSymbolStrings().size(), cloudset.maxStateSize(), this.obvList);
        ctTable = new CloudTransProbTable(cloudset.getSymbolStrings().size(), cloudset.getSymbolStrings().size());
        try {
            loadTrainedDataT5();
        } catch (Take5Exception t5e) {
            // Take5 problems are never ignored; only missing or unreadable files may be, when the
            // flag is set.
            throw new RuntimeException(t5e);
        } catch (IOException e) {
            if (ignoreLoadtimeIOExceptions) {
                LOG.info("This model has not been trained from dictionary.");
            } else {
                throw e;
            }
        } 
        // Requires section 4 to have created rxt; a model file without it fails here with a null
        // reference.
        HMMGraph fullGraph = rxt.makeFullyConnectedGraph(ctTable);
        scorer = new Scorer(2, this, fullGraph);
        viterbi = new Viterbi(fullGraph, this, 1);
    }
    
    /**
     * Constructs an absolute path from a relative path and a model.
     * @param path the relative path
     * @param model the model file that relates to the path
     * @return absolute path
     */
    public static String constructAbsolutePath(String path, File model) {
        File tmpFile = new File(path);
        
        if (tmpFile.isAbsolute()) {
            return path;
        }
        
        // On an IOException the empty string is returned and later file lookups fail.
        String absolutePath = "";
        
        try {
            String modelDir = model.getAbsoluteFile().getParentFile().getCanonicalPath();
            absolutePath = new File(modelDir + File.separator + path).getCanonicalPath();
    
        } catch (IOException e) {
            LOG.error("Error converting relative to absolute path", e);
        }
        
        return absolutePath;
    }

    /**
     * The index counts "#" headers seen so far, so the section number is position in the file, not
     * a label.
     */
    private void handleIndex(int index, File model) throws IOException {
        String[] strArr = saved.split("\n");
        switch (index) {
        case 0:
            // Text before the first header is kept in saved and joins section 1, because saved is
            // not cleared here.
            return;
        case 1:
            // Section 1 must list at least three paths in this order, or the array access throws.
            trainTrans = constructAbsolutePath(strArr[0], model);
            trainObs = constructAbsolutePath(strArr[1], model);
            trainCTrans = constructAbsolutePath(strArr[2], model);

            break;
        case 2:
            dictBasename = constructAbsolutePath(strArr[0], model);
            dictSource = constructAbsolutePath(strArr[1], model);
            break;
        case 3:
            cloudset.buildCloudTopology(saved);
            break;
        case 4:
            rxt = new RegExTransformer(cloudset.addCloudFromSpecs(saved), cloudset);
            break;
        case 5:
            int tableIndex = 0;
            List<String[]> regexes = new ArrayList<>();
            for (String s : strArr) {
                if (s.isEmpty()) {
                    continue;
                }
                String[] split = s.split("\t");
                String sym = split[0];
                // The two characters backslash and s stand for a space, which would otherwise
                // vanish under trim.
                if (sym.equals("\\s")) {
                    sym = " ";
                }
                // A single field is a literal symbol given its own table slot; more fields are
                // regex rules applied after all literals.
                if (split.length == 1) {
                    obvList.add(new HMMObservation(sym.codePointAt(0), tableIndex++));
                } else {
                    regexes.add(split);
                }
            }
            rxt.addObsRXs(regexes, obvList);
            break;
        default:
            // unknown in-line parameters.
            return;
        }
        // Cases 0 and default return early, so their text carries into the next section.
        saved = "";
    }
    
    /** 
     * Loads training data for this operator. 
     * @throws IOException if the trained data files can't be found or read.
     * @throws Take5Exception if the trained data can't be loaded
     */
    public void loadTrainedDataT5() throws IOException, Take5Exception {

        String bin = "_LE.bin";
        // Little-endian files win when both sets exist; all three files must share one byte order.
        if ((new File(trainObs + bin).exists()) && (new File(trainTrans + bin).exists()) && (new File(trainCTrans + bin).exists())) {
            // little-endian; okay.
        } else {
            bin = "_BE.bin";
            if ((new File(trainObs + bin).exists()) && (new File(trainTrans + bin).exists()) && (new File(trainCTrans + bin).exists())) {
                // big-endian; also ok.
            } else {
                // can't find one or other or neither.  throw the same exception.
                throw new FileNotFoundException(String.format("Can't find _LE.bin or _BE.bin versions of:%n  %s,%n  %s, and%n  %s",
                        trainObs, trainTrans, trainCTrans));
            }
        }

        obsTable.loadFromDictionary(trainObs + bin);
        transTable.loadFromDictionary(trainTrans + bin);
        ctTable.loadFromDictionary(trainCTrans + bin);
        // Set only after all three tables load; a failure partway leaves trained false.
        trained = true;
    }

    /**
     * Constructs a cached token, using regular expressions to generate
     * state transitions and hence constraints for use during training.
     * @param tokenString source string
     * @return the new {@code HMMCachedToken}
     * */

    protected HMMCachedToken makeCachedToken(String tokenString) {
        List<HMMObservation> targVec = rxt.transformTarget(tokenString, obvList);
        HMMCachedToken selfToken = makeCachedToken(tokenString, targVec);

        if (param.doViterbiRescaling) {
            HMMCachedToken viterbiToken = findOptimalSource(tokenString);
            // With rescaling, a decoded source scoring above the string's own score becomes the
            // normalizing denominator.
            if (viterbiToken.getScore() > selfToken.getScore()) {
                return new HMMCachedToken(selfToken.getGraph(), selfToken.getObsArray(),
                        viterbiToken.getScore(), tokenString, viterbiToken.getBestSource());
            }
        }
        return selfToken;
    }

    /**
     * Makes a cached token from a source and target vector.
     * Note that the string obviously needs to be equivalent
     * to the {@code obsArray}, but we don't check that,
     * or even depend on it.
     * @param source 
     * @param targVec an already-computed observation array, saving some work
     * @return a new cached token
     */
    protected HMMCachedToken makeCachedToken(String source,
            List<HMMObservation> targVec) {
        HMMGraph graph = rxt.transformSource(source, ctTable);
        AlphaMatrix alphas = new AlphaMatrix(graph, targVec, obsTable,
                transTable);
        double score = alphas.getTotalProbToFinalCloud();
        return new HMMCachedToken(graph, targVec, score, source, null);
    }

    /**
     * There is clearly an issue with the HMM calculations 
     * that violate commutativity of scores.  
     * This is known for the intra scores, but may also be true
     * for the inter scores (though not as severe). A quick and dirty workaround
     * for this is to impose an arbitrary order on the comparison
     * by first sorting the two strings.  This can be done in the
     * caching code and it has no effect on the uncached computation.
     * @param s string
     * @param t string
     * @return negative if s,t sorts before t,s; 
     *          0 if equal; positive if s, t sorts after t,s
     */
    int shouldSwapForCommutativity(String s, String t) {
        int compareSToT = s.compareTo(t);
        if(compareSToT == 0) {
            return 0;
        } 
        // Longer string goes first, ties broken by ordering; "abc","ab" gives -1 and "ab","abc"
        // gives 1, so both orders agree.
        return (s.length() >= t.length() && (s.length() != t.length() || compareSToT <= 0)) ? -1 : 1;
    }
    
    /**
     * Score a pair of strings for *similarity, using resources
     * in the supplied {@code TokenCache} if possible.
     * @param source the first string
     * @param target the second string
     * @param cachedTokens a cache of {@code HMMCachedToken}, 
     * together with similarity scores.
     * @param calcSuffix true if you need to compute suffix scores, and hence 
     * would like suffix scores in the cache.
     * @return a {@code ScoredTokenData}
     *
     */
    public ScoredTokenData intraScore(String source, String target,
            TokenCache cachedTokens, boolean calcSuffix) {
        if (param.hasChanged) {
            clearCache(cachedTokens);
        }
        TokenCachePairKey pairKey = null;

        // avoid asymmetric score problems
        int shouldSwap = shouldSwapForCommutativity(source, target);
        if(shouldSwap == 0) {
            // identical strings get a special score.
            return ScoredTokenData.EXACT_MATCH;
        } else if(shouldSwap > 0) {
            String temp = target;
            target = source;
            source = temp;
        }
        
        // If the pair is already in the cache, return it.
        if (cachedTokens != null) {
            pairKey = new TokenCachePairKey(source, target, modelNumber);
            ScoredTokenData toReturn = cachedTokens.getIfPresent(pairKey, calcSuffix);
            if (toReturn != null) {
                // Cache entries may carry suffix data; without bonuses it is stripped when not
                // asked for.
                if (!calcSuffix && !param.allowCacheBonuses) {
                    toReturn = toReturn.noCalcSuffix();
                }
                // Entries are stored in swapped order, so the result is flipped back for the
                // caller.
                if (shouldSwap > 0) {
                    toReturn = ScoredTokenData.flip(toReturn);
                }
                return toReturn;
            }
        }
        // compute a score. Use a goldfish-sized cache to keep track of about to be used values.
        HMMCachedToken cS = getOrMakeCachedToken(source, modelNumber, cachedTokens);
        HMMCachedToken cT = getOrMakeCachedToken(target, modelNumber, cachedTokens);
        // cached tokens are moderately expensive, if not expensive, and we may have crossed a thread boundary.
        if (cS == null) {
            // The cache loader always builds a token, so null is expected only without a cache.
            assert cachedTokens == null;
            cS = makeCachedToken(source);
            if (cachedTokens != null) {
                cachedTokens.put(new TokenCacheKey(HMMCachedToken.class, source, modelNumber), cS);
            }
        }

        List<HMMObservation> targVec = (cT != null && cT.getObsArray() != null) ?
                cT.getObsArray() : rxt.transformTarget(target, obvList);
        AlphaMatrix am = scorer.computeAlphaMatrix(cS.getGraph(), targVec);
        // The raw probability is divided by the source's self-score to make it relative; a zero
        // self-score skips the division.
        double scoreS = cS.getScore() == 0.0 ? am.getTotalProbToFinalCloud() : am.getTotalProbToFinalCloud() / cS.getScore();
        scoreS = norm(scoreS, cS.getGraph().getClouds().length, targVec.size());
        boolean symmetrize = scoreS > HMM_SYMMETRIZE_MIN_THRESHOLD;
        
        AffixInfo affix = computeAffixInfo(source, target, am, cS.getGraph(), targVec, calcSuffix, symmetrize);
        double combinedScore = scoreS;

        if (symmetrize) {
            if (cT == null) {
                cT = makeCachedToken(target, targVec);
                if (cachedTokens != null) {
                    cachedTokens.put(new TokenCacheKey(HMMCachedToken.class, target, modelNumber), cT);
                }
            }
            
            AlphaMatrix am2 = scorer.computeAlphaMatrix(cT.getGraph(), cS.getObsArray());

            // As in the forward direction, a zero self-score of the target skips the division.
            double scoreT = cT.getScore() == 0.0 ? am2.getTotalProbToFinalCloud() : am2.getTotalProbToFinalCloud() / cT.getScore();
            if (affix != null) {
                affix.setPrefixProbsI(am2.getPrefixProbsJ(this, target.length(), source.length(), cloudset));
            }
            scoreT = norm(scoreT, cT.getGraph().getClouds().length, cS.getObsArray()
                    .size());

            combinedScore += scoreT;
            // The mean of both directions makes the combined score less dependent on argument
            // order.
            combinedScore *= 0.5;
        }
        
        if (combinedScore >= 0.99) {
            // Pulls high scores just under 0.99: an input of 0.99 gives 0.99^1 = 0.99, and 1.0
            // gives about 0.990.
            combinedScore = StrictMath.pow(0.99, 1 / (combinedScore + 0.01));
        }
        // pass calcSuffix so that the cache knows whether it has to recompute due to a request for suffix.
        ScoredTokenData toReturn = new ScoredTokenData(param.adjustScore(combinedScore), affix, calcSuffix,
                SpanMatch.Reason.HMM_MATCH);
        if (cachedTokens != null) {
            assert pairKey != null;
            cachedTokens.put(pairKey, toReturn, calcSuffix);
        }
        if (shouldSwap > 0) {
            return ScoredTokenData.flip(toReturn);
        }
        return toReturn;
    }

    private HMMCachedToken getOrMakeCachedToken(String source, int model, TokenCache cachedTokens) {
        if (cachedTokens == null) {
            // no point making it and then throwing it away.
            return null;
        } else {
            return cachedTokens.get(new TokenCacheKey(HMMCachedToken.class, source, model),
                () -> makeCachedToken(source));
        }
    }

    /**
     * Return a {@link ScoredTokenData} for the two strings.
     * This is just a wrapper for {@link #interScore(String, String, TokenCache, boolean)}
     * with a {@code null} cache and no suffix.
     * @param source
     * @param target
     * @return a new ScoredTokenData
     */
    public ScoredTokenData score(String source, String target) {
        return interScore(source, target, null, false);
    }
    
    /**
     * Score a pair of strings for *similarity, using a
     * {@link TokenCache} to manage some of the work.
     * Exchange of arguments will result in potentially different scores.
     * @param source 
     * @param target
     * @param cachedTokens a TokenCache using {@code HMMCachedTokens}
     * @param calcSuffix true if you need to compute suffix scores, and hence 
     * would like suffix scores in the cache.
     * @return an new ScoredTokenData
     */
    public ScoredTokenData interScore(String source, String target,
            TokenCache cachedTokens, boolean calcSuffix) {
        if (param.hasChanged) {
            clearCache(cachedTokens);
        }
        TokenCachePairKey pairKey = null;
        TokenCacheKey<HMMCachedToken> cacheKey = null;
        HMMCachedToken cS = null;

        // prepare for a common case:
        if (source.equals(target)) {
            return ScoredTokenData.EXACT_MATCH;
        }
        
        if (cachedTokens != null)  {
            pairKey = new TokenCachePairKey(source, target, interModelNumber);
            ScoredTokenData toReturn = cachedTokens.getIfPresent(pairKey, calcSuffix);
            if (toReturn != null) {
                if (!calcSuffix && !param.allowCacheBonuses) {
                    toReturn = toReturn.noCalcSuffix();
                }
                return toReturn;
            }
            cacheKey = new TokenCacheKey<>(HMMCachedToken.class, target, interModelNumber);
            cS = cachedTokens.getIfPresent(cacheKey);
        }
        
        // If the pair wasn't in the cache, check the second string.
        if (cS == null) {
            // Inter scoring divides by the best decoded source for the target, not by the target's
            // own score.
            cS = findOptimalSource(target);
            if (cS.getScore() == 0.0) {
                // No decodable path means no possible similarity, so NONE is returned uncached.
                return ScoredTokenData.NONE;
            }
            if (cachedTokens != null) {
                assert cacheKey != null;
                cachedTokens.put(cacheKey, cS);
            }
        }

        // No cached score was found. Compute a score.
        List<HMMObservation> targVec = rxt.transformTarget(target, obvList);
        HMMGraph sGraph = rxt.transformSource(source, ctTable);
        AlphaMatrix am = scorer.computeAlphaMatrix(sGraph, targVec);

        double scoreS = cS.getScore() == 0.0 ? am.getTotalProbToFinalCloud()
                : am.getTotalProbToFinalCloud() / cS.getScore();
        
        AffixInfo affix = computeAffixInfo(source, target, am, sGraph, targVec, calcSuffix, false);

        if (scoreS >= 0.99) {
            scoreS = StrictMath.pow(0.99, 1 / (scoreS + 0.01));
        }
        // Taking the root by the mean length turns a product of many per-character probabilities
        // into a per-character figure; lengths 4 and 6 give exponent 0.2.
        double invAvgLen = 2.0 / ((double) source.length() + (double) target.length());
        ScoredTokenData toReturn = new ScoredTokenData(
                param.adjustScore(StrictMath.pow(scoreS, invAvgLen)), affix, calcSuffix,
                SpanMatch.Reason.HMM_MATCH);
        if (cachedTokens != null) {
            assert pairKey != null;
            cachedTokens.put(pairKey, toReturn, calcSuffix);
        }

        return toReturn;
    }
    
    // Get an HMMCachedToken for a target using the source that maximizes the score
    private HMMCachedToken findOptimalSource(String target) {
        Viterbi.VDecData[] vdd = this.viterbi.decode(target);
        Viterbi.VDecData best = vdd[0];
        // Only the top decoding is used; a zero score yields a token whose best source is the
        // target itself.
        if (best.getScore() == 0.0) {
            return new HMMCachedToken(null, null, 0.0, target, target);
        }
        
        String s = "";
        for (HMMCloud c : best.getHistory()) {
            s += cloudset.getStateString(c);
        }
        double bestScore = scorer.getFullConstrained(s, target);
        HMMCachedToken cS = new HMMCachedToken(null, null, bestScore, target, s);
        return cS;
    }

    private AffixInfo computeAffixInfo(String source, String target, AlphaMatrix am,
            HMMGraph sGraph, List<HMMObservation> targVec, boolean calcSuffix, boolean symmetrize) {
        double[] prefixProbsI = null;
        double[] prefixProbsJ = null;
        double[] suffixProbsI = null;
        double[] suffixProbsJ = null;
        int sourceLen = source.length();
        int targetLen = target.length();

        // The backward matrix is built only when suffix scores are requested.
        if (calcSuffix) { // be very lazy.
            BetaMatrix bm = new BetaMatrix(sGraph, targVec, obsTable,
                    transTable, null);
            suffixProbsI = bm.getSuffixProbsI(this, sourceLen, targetLen);
            suffixProbsJ = bm.getSuffixProbsJ(this, sourceLen, targetLen, cloudset);
        }

        if (!symmetrize) {
            prefixProbsI = am.getPrefixProbsI(this, sourceLen, targetLen);
        }

        prefixProbsJ = am.getPrefixProbsJ(this, sourceLen, targetLen, cloudset);

        return AffixInfo.create(source, target, prefixProbsI, prefixProbsJ,
                suffixProbsI, suffixProbsJ);
    }

    /**
     * Normalize an HMM score to a [0, 1] range.  Generally this
     * assumes that the source precomputed matrix is computed to
     * be symmetric about the diagonal so that the normalization
     * is independent of order.  Normalization bias and limiting
     * are determined by the parameter set.
     * @param score score to normalize
     * @param numClouds number of clouds in the source
     * @param numObs number of observations in the target
     * @return a normalized score
     */
    public double norm(double score, int numClouds, int numObs) {
        // With bias 3, 2 clouds and 5 observations the exponent is 3/12 = 0.25, so 0.0001 becomes
        // 0.1.
        return StrictMath.pow(score, param.hmmNormBias / (numClouds + (2 * numObs)));
    }
    
    private void clearCache(TokenCache cache) {
        if (cache != null) {
            cache.invalidateCache();
            // The change flag is reset only when a cache was actually cleared, so an uncached call
            // leaves it set.
            param.hasChanged = false;
        }
    }
    
    /**
     * @return true if the trained data has been loaded
     */
    public boolean hasBeenTrained() {
        return trained;
    }

    /**
     * @return the set of observations
     */
    public List<HMMObservation> getObvList() {
        return obvList;
    }

    /**
     * @return the transformer
     */
    public RegExTransformer getRxt() {
        return rxt;
    }

    /**
     * @return the cloudset
     */
    public HMMCloudSet getCloudset() {
        return cloudset;
    }

    /**
     * @return the lookup table
     */
    public ObsrLookupTable getObsTable() {
        return obsTable;
    }

    /**
     * @return the transition table
     */
    public StateTransProbTable getTransTable() {
        return transTable;
    }

    /**
     * @return the cloud transition table
     */
    public CloudTransProbTable getCtTable() {
        return ctTable;
    }

}
