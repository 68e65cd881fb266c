package com.dorrolia.rlp.names.hmm;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rlp.names.hmm.operations.DictDecode.ScoredString;
import com.dorrolia.rlp.names.hmm.operations.Viterbi;
import com.dorrolia.rlp.names.hmm.probability.DictCloudTransLookup;
import com.dorrolia.rlp.names.hmm.probability.DictForwardPredictionLookup;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rosette.internal.take5.Take5Exception;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Adds dictionary-constrained decoding to the trained tables, and can merge in one extra result
 * from the garbage model's Viterbi decode.
 */
public class RNTOperator extends Operator {

    /**
     * Depth only stops a hypothesis when it counts down to exactly 0, so a negative start never
     * ends the search early.
     */
    private static final int DEFAULT_MAX_DEPTH = -1;
    DictDecode dd;
    @Getter
    @Setter
    private double dictLambda = 0.0001;
    @Getter
    @Setter
    private int dictMaxModelSize = 10000;

    @Getter
    @Setter
    private boolean useGM;

    /**
     * This constructor always enables the garbage model. Without loadDictionary, every dictDecode
     * call throws until the dictionary is loaded.
     */
    public RNTOperator(String model, boolean loadDictionary) throws IOException {
        super(new File(model), true);
        if (loadDictionary) {
            loadDictionary();
        }
        setUseGM(true);
    }

    public RNTOperator(String model, boolean loadDictionary, boolean useGarbageModel) throws IOException {
        super(new File(model), true);
        if (loadDictionary) {
            loadDictionary();
        }
        this.setUseGM(useGarbageModel);
    }

    /**
     * Loads the dictionary based on the endianness of the system.
     * Must be called before any other dictionary lookup and decoding operations.
     *
     * @throws IOException if the dictionary files cannot be opened
     */
    public void loadDictionary() throws IOException {
        String endian = Endian.getEndianString();

        // Both files share the basename and the system's endian tag, e.g. basename_<endian>.bin
        // and basename_<endian>.forward.bin.
        String dictName = dictBasename + "_" + endian + ".bin";
        String dictForwardName = dictBasename + "_" + endian + ".forward.bin";
        try {
            DictCloudTransLookup dtlk = new DictCloudTransLookup(dictName);
            DictForwardPredictionLookup ftlk = new DictForwardPredictionLookup(dictForwardName, obvList);
            dd = new DictDecode(transTable, obsTable, dtlk, ftlk, cloudset);
        } catch (Take5Exception e) {
            throw new IOException("Couldn't open dictionary at " + dictBasename + "(.bin/.forward.bin)", e);
        }
    }

    /**
     * Decodes a region of data into the set of possible results that conform to the model.
     *
     * @param forDecode   The region of data to decode.
     * @param n           The number of potential results (the more results being requested, the slower).
     * @param gmThreshold The minimum normalized score a result needs to be kept; a positive value enables the
     *                    garbage model.
     * @return A list of possible spellings and scores.
     */
    public List<ScoredString> dictDecode(String forDecode, int n, double gmThreshold) {
        return dictDecode(forDecode, n, gmThreshold, dictLambda, dictMaxModelSize);
    }

    /**
     * Performs the TRIE search to find candidates consisting of dictionary words joined with delimiters. Results
     * are normalized and filtered by a probability threshold.
     *
     * @param forDecode The region of data to decode.
     * @param n The number of potential results (the more results being requested, the slower).
     * @param gmThreshold The minimum normalized score a result needs to be kept; a positive value enables the
     *                    garbage model.
     * @param lambda The pruning factor relative to the best hypothesis score.
     * @param maxmod The maximum number of hypotheses kept per step.
     * @return A list of scored strings above a probability threshold.
     */
    public List<ScoredString> dictDecode(String forDecode, int n, double gmThreshold, double lambda,
                                         int maxmod) {
        return dictDecode(forDecode, n, gmThreshold, lambda, maxmod, DEFAULT_MAX_DEPTH);
    }

    /**
     * Performs the TRIE search to find candidates consisting of dictionary words joined with delimiters. Results
     * are normalized and filtered by a probability threshold.
     *
     * @param forDecode The region of data to decode.
     * @param n The number of potential results (the more results being requested, the slower).
     * @param gmThreshold The minimum normalized score a result needs to be kept; a positive value enables the
     *                    garbage model.
     * @param lambda The pruning factor relative to the best hypothesis score.
     * @param maxmod The maximum number of hypotheses kept per step.
     * @param maxDepth The maximum search depth, or -1 for no limit.
     * @return A list of scored strings above a probability threshold.
     */
    public List<ScoredString> dictDecode(String forDecode, int n, double gmThreshold, double lambda,
                                         int maxmod, int maxDepth) {
        if (transTable == null || ctTable == null || obsTable == null) {
            throw new RuntimeException("The RNTOperator failed to load trained data");
        } else if (dd == null) {
            throw new RuntimeException("The RNTOperator failed to load the dictionary data");
        }
        // First, set gm to true if the dictionary threshold passed in to this function is > 0.0
        if (gmThreshold > 0.0) {
            // This setting is kept on the instance, so later calls with gmThreshold <= 0 still use
            // the garbage model.
            this.setUseGM(true);
        }

        // Split forDecode into sub-tokens, treating characters not in obvList as delimiters
        List<Integer> codePoints = new ArrayList<>(obvList.size());
        // Entry i is the code point of the model's i-th observation, used only for membership
        // tests below.
        for (int i = 0; i < obvList.size(); i++) {
            codePoints.add(i, obvList.get(i).codepoint);
        }
        List<String> inputSubTokens = new ArrayList<>();
        List<String> delimiters = new ArrayList<>();

        // scroll through the string, collecting sub-tokens and recording each delimiter
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < forDecode.length(); ) {
            // Each character outside the model's observations closes a sub-token, so k delimiters
            // always give k + 1 sub-tokens, some of them empty. For example "ab-c" gives ["ab",
            // "c"] and ["-"], and "a--b" gives ["a", "", "b"] and ["-", "-"].
            int cp = forDecode.codePointAt(i);
            if (codePoints.contains(cp)) {
                // characters known to the model belong to the current token
                token.appendCodePoint(cp);
            } else {
                // otherwise, add the current token to the set of tokens
                inputSubTokens.add(token.toString());
                // add the current delimiter to the set of known delimiters
                delimiters.add(new String(Character.toChars(cp)));
                // we can reuse the StringBuilder that holds the token for parsing each sub-token
                token.setLength(0);
            }
            i += Character.charCount(cp);
        }
        // We then need to add the last token to the set of tokens
        inputSubTokens.add(token.toString());

        // Kept parallel to inputSubTokens, so result i is joined to result i-1 by delimiters.get(i
        // - 1).
        List<List<ScoredString>> tokenResults = new ArrayList<>();
        // run the dictionary decoder on each sub-token
        for (String inputSubToken : inputSubTokens) {
            if (inputSubToken.isEmpty()) {
                // run into a sequence of delimiters.  maintain a parallel list of ScoredStrings
                // (as we will do with gm results below)
                tokenResults.add(Collections.<ScoredString>emptyList());
            } else {
                List<ScoredString> decodeRes = dd.decode(rxt.transformTarget(inputSubToken, obvList),
                        lambda, maxmod, maxDepth);
                tokenResults.add(decodeRes);
                }
            }
        // once we have all of these, we can combine the sets of results, stopping when we reach n results.
        List<ScoredString> scoredAnswers = tokenResults.get(0);
        for (int i = 1; i < tokenResults.size(); i++) {
            scoredAnswers = combineResults(scoredAnswers, tokenResults.get(i), n, delimiters.get(i - 1));
        }
        // The normaliser is the sum of all dictionary scores plus the garbage-model score (0 when
        // there is none).
        double total = 0.0;
        Set<String> curResults = new HashSet<>();
        for (ScoredString scr : scoredAnswers) {
            total += scr.score;
            curResults.add(scr.string);
        }
        // We can then try to get the result from the garbage model.
        ScoredString gmr = getGMResult(inputSubTokens, delimiters, curResults);
        total += gmr.score;

        // filter answers below the threshold
        List<ScoredString> filteredAnswers = new ArrayList<>();
        // 1.0 marks "nothing kept yet"; the garbage-model branch below relies on it.
        double lowestScore = 1.0;
        double constrainedScore = scorer.getUnconstrained(forDecode);
        for (ScoredString hmm : scoredAnswers) {
            // Scores are rescaled in place. For example, raw scores 0.3 and 0.1 with gmr 0.1 and
            // unconstrained 0.5 give a denominator of 1.0, so they stay 0.3 and 0.1.
            hmm.score /= (total + constrainedScore);
            if (hmm.score >= gmThreshold) {
                filteredAnswers.add(hmm);
                if (hmm.score < lowestScore) {
                    lowestScore = hmm.score;
                }
            }
        }
        // Truncation keeps decoder order. The garbage-model result is appended only when fewer
        // than n survive, its string is non-empty, and it is not already a dictionary answer.
        if (filteredAnswers.size() > n) {
            filteredAnswers = new ArrayList<>(filteredAnswers.subList(0, n));
        } else if (filteredAnswers.size() < n && !gmr.string.isEmpty() && !curResults.contains(gmr.string)) {
            // With no survivors it gets its own normalised score and is added regardless of
            // gmThreshold. Otherwise it is placed at 90% of the lowest kept score so it ranks
            // last, e.g. 0.2 becomes 0.18.
            if (lowestScore == 1.0) {
                gmr.score /= (total + constrainedScore);
            } else {
                gmr.score = lowestScore * 0.9;
            }
            filteredAnswers.add(gmr);
        }
        return filteredAnswers;
    }

    /**
     * Returns an empty ScoredString (score 0) when the garbage model is off or its answer
     * duplicates a dictionary answer, so it then adds nothing to the normaliser.
     */
    private ScoredString getGMResult(List<String> inputSubTokens, List<String> delimiters,
                                     Collection<String> curResults) {
        ScoredString gmr = new ScoredString();
        if (useGM) {
            List<ScoredString> gmSubTokenResults = new ArrayList<>();
            for (String inputSubToken : inputSubTokens) {
                if (!inputSubToken.isEmpty()) {
                    // Each sub-token is decoded on its own. Empty sub-tokens get empty
                    // placeholders so delimiter indices stay aligned.
                    Viterbi.VDecData best = viterbi.decode1(inputSubToken);
                    StringBuilder sb = new StringBuilder();
                    for (HMMCloud cloud : best.getHistory()) {
                        sb.append(cloudset.getStateString(cloud));
                    }
                    ScoredString subTokenResult = new ScoredString(sb.toString());
                    subTokenResult.score = best.getScore();
                    subTokenResult.fromGM = true;
                    gmSubTokenResults.add(subTokenResult);
                } else {
                    gmSubTokenResults.add(new ScoredString());
                }
            }
            if (!gmSubTokenResults.isEmpty()) {
                ScoredString gmScoredAnswer = gmSubTokenResults.get(0);
                for (int i = 1; i < gmSubTokenResults.size(); i++) {
                    // Here empty parts are real empty strings, so every delimiter is kept: "a--b"
                    // rebuilds as "a-", then "a--b".
                    gmScoredAnswer = combineResults(gmScoredAnswer, gmSubTokenResults.get(i),
                            delimiters.get(i - 1));
                }
                if (!curResults.contains(gmScoredAnswer.string)) {
                    gmr = new ScoredString(gmScoredAnswer.string);
                    gmr.score = gmScoredAnswer.score;
                    gmr.fromGM = true;
                }
            }
        }
        return gmr;
    }

    /**
     * Cross product, sorted by descending score and cut to the top n. If either side is empty, the
     * other list is returned as is and this delimiter is dropped, so "-a" yields just "a".
     */
    List<ScoredString> combineResults(List<ScoredString> first, List<ScoredString> second, int n,
                                      String delimiter) {
        List<ScoredString> combinedResults = new ArrayList<>();
        if (first.isEmpty()) {
            combinedResults = second;
        } else if (second.isEmpty()) {
            combinedResults = first;
        } else {
            for (ScoredString firstItem : first) {
                for (ScoredString secondItem : second) {
                    combinedResults.add(combineResults(firstItem, secondItem, delimiter));
                }
            }
            // keep the n best-scored pairs
            combinedResults.sort((a, b) -> Double.compare(b.score, a.score));
            if (combinedResults.size() > n) {
                combinedResults = new ArrayList<>(combinedResults.subList(0, n));
            }
        }
        return combinedResults;
    }

    /**
     * Starts from the score only (empty string) and then appends the joined text.
     */
    private ScoredString combineResults(ScoredString first, ScoredString second, String delimiter) {
        ScoredString scored = new ScoredString(calculateScore(first, second));
        scored.appendChar(first.string + delimiter + second.string);
        return scored;
    }

    /**
     * An empty side is neutral: the other score passes through unchanged, both empty give 0, and
     * otherwise the scores multiply.
     */
    private static double calculateScore(ScoredString first, ScoredString second) {
        if (first.string.isEmpty() && second.string.isEmpty()) {
            return 0.0;
        } else if (first.string.isEmpty()) {
            return second.score;
        } else if (second.string.isEmpty()) {
            return first.score;
        }
        return first.score * second.score;
    }
}
