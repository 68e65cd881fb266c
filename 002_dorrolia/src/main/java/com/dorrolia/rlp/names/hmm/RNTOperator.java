package com.dorrolia.rlp.names.hmm;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rlp.names.hmm.operations.Viterbi;
import com.dorrolia.rlp.names.hmm.probability.DictCloudTransLookup;
import com.dorrolia.rlp.names.hmm.probability.DictForwardPredictionLookup;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rosette.internal.take5.Take5Exception;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The RNT operator, a derived class from the base operator.
 */
public class RNTOperator extends Operator {
  DictDecode dd;
  private double dictLambda = 1.0E-4;
  private int dictMaxModelSize = 10000;
  private boolean useGM;

  /**
   * Initializes a new RNT operator.
   *
   * @param model the binary model for the transliterator
   * @param loadDictionary whether a dictionary is used; generally true
   * @throws IOException if there was an error reading the data
   */
  public RNTOperator(String model, boolean loadDictionary) throws IOException {
    super(new File(model), true);
    if (loadDictionary) {
      loadDictionary();
    }
    setUseGM(true);
  }

  /**
   * Initializes a new RNT operator.
   *
   * @param model the binary model for the transliterator
   * @param loadDictionary whether a dictionary is used; generally true
   * @param useGarbageModel whether the garbage model should be used
   * @throws IOException if there was an error reading the data
   */
  public RNTOperator(String model, boolean loadDictionary, boolean useGarbageModel) throws IOException {
    super(new File(model), true);
    if (loadDictionary) {
      loadDictionary();
    }
    setUseGM(useGarbageModel);
  }

  /**
   * @return the dictionary lambda
   */
  public double getDictLambda() {
    return dictLambda;
  }

  /**
   * @param d the dictionary lambda to use
   */
  public void setDictLambda(double d) {
    dictLambda = d;
  }

  /**
   * @return the max model size to use for the dictionary
   */
  public double getDictMaxModelSize() {
    return dictMaxModelSize;
  }

  /**
   * @param d the max model size to use for the dictionary
   */
  public void setDictMaxModelSize(int d) {
    dictMaxModelSize = d;
  }

  /**
   * Loads the dictionary for use.
   *
   * @throws IOException if there was an error reading the dictionary files
   */
  public void loadDictionary() throws IOException {
    // initialize the dictionary lookups
    List<Integer> states = new ArrayList<>();
    // States 0 and 1 are always present; the symbol states follow from 2, so with 3 symbol strings
    // the list is 0..4.
    states.add(0);
    states.add(1);

    for (int i = 2; i < cloudset.getSymbolStrings().size() + 2; i++) {
      states.add(i);
    }

    // The dictionary files carry the platform byte order in their name, so the matching pair of
    // files is chosen at run time.
    String endian = Endian.getEndianString();
    String dictName = dictBasename + "_" + endian + ".bin";
    String dictForwardName = dictBasename + "_" + endian + ".forward.bin";

    // Both lookups must open before dd is set; on failure dd keeps its previous value and
    // dictDecode reports the dictionary as not loaded.
    try {
      DictCloudTransLookup dtlk = new DictCloudTransLookup(dictName, states);
      DictForwardPredictionLookup ftlk = new DictForwardPredictionLookup(dictForwardName, obvList);
      dd = new DictDecode(transTable, obsTable, dtlk, ftlk, cloudset);
    } catch (Take5Exception e) {
      throw new IOException("Couldn't open dictionary at " + dictBasename + "(.bin/.forward.bin)", e);
    }
  }

  /**
   * Attempts to find the best transliteration of the provided string.
   *
   * @param forDecode the string to decode
   * @param n the number of top scored values to return, must be more than 0
   * @param gmThreshold the threshold for the garbage model results, must be greater than 0 to turn on garbage model results
   * @return a list of the top n scored string results with their normalized score
   * @throws RuntimeException if there was a problem decoding this string
   */
  public List<DictDecode.ScoredString> dictDecode(String forDecode, int n, double gmThreshold) {

    return dictDecode(forDecode, n, gmThreshold, dictLambda, dictMaxModelSize);
  }

  /**
   * Attempts to find the best transliteration of the provided string.
   *
   * @param forDecode the string to decode
   * @param n the number of top scored values to return, must be more than 0
   * @param gmThreshold the threshold for the garbage model results, must be greater than 0 to turn on garbage model results
   * @param lambda the lambda to use for decoding
   * @param maxmod the max model size to use for decoding
   * @return a list of the top n scored string results with their normalized score
   * @throws RuntimeException if there was a problem decoding this string
   */
  public List<DictDecode.ScoredString> dictDecode(String forDecode, int n, double gmThreshold, double lambda, int maxmod) {
    // Each table checked here comes from the superclass; decoding cannot proceed without all
    // three.
    if (transTable == null || ctTable == null || obsTable == null) {
      throw new RuntimeException("The RNTOperator failed to load trained data");
    }

    if (dd == null) {
      throw new RuntimeException("The RNTOperator failed to load the dictionary data");
    }

    // A positive threshold turns the garbage model on for this and every later call; a zero or
    // negative one leaves the current setting unchanged.
    if (gmThreshold > 0.) {

      // want to use garbage model
      setUseGM(true);
    }

    // codePoints.get(i) is the code point of obvList.get(i); the list is used only for membership
    // tests below.
    List<Integer> codePoints = new ArrayList<>(obvList.size());
    for (int i = 0; i < obvList.size(); i++) {
      codePoints.add(i, obvList.get(i).codepoint);
    }

    // split on any characters outside the observation alphabet
    List<String> inputSubTokens = new ArrayList<>();
    List<String> delimiters = new ArrayList<>();
    String currentToken = "";
    // Each code point outside the alphabet ends a token, so adjacent delimiters or a delimiter at either
    // end give empty tokens. With "ab-c", tokens are "ab" and "c" and delimiters is ["-"].
    for (int i = 0; i < forDecode.length(); ) {
      int cp = forDecode.codePointAt(i);
      if (codePoints.contains(cp)) {
        currentToken += new String(Character.toChars(cp));
      } else {
        inputSubTokens.add(currentToken);
        delimiters.add(new String(Character.toChars(cp)));
        currentToken = "";
      }
      i += Character.charCount(cp);
    }
    // The final token is always added, so inputSubTokens has exactly one more entry than
    // delimiters, and an empty input gives one empty token.
    inputSubTokens.add(currentToken);

    List<List<DictDecode.ScoredString>> tokenResults = new ArrayList<>();
    for (int i = 0; i < inputSubTokens.size(); i++) {
      List<DictDecode.ScoredString> decodeRes = dd.decode(rxt.transformTarget(inputSubTokens.get(i), obvList), lambda, maxmod, obvList);
      tokenResults.add(decodeRes);
    }

    // Token results are folded left to right, each joined to the running answer by the delimiter
    // that separated it from the previous token.
    List<DictDecode.ScoredString> scoredAnswers = tokenResults.get(0);
    for (int i = 1; i < tokenResults.size(); i++) {
      List<DictDecode.ScoredString> combinedResults = combineResults(scoredAnswers, tokenResults.get(i), n, delimiters.get(i - 1));
      scoredAnswers = combinedResults;
    }

    // The total covers every candidate before filtering, so normalized scores are comparable
    // across candidates.
    double total = 0;
    Set<String> curResults = new HashSet<>();
    for (DictDecode.ScoredString scr : scoredAnswers) {
      total += scr.score;
      curResults.add(scr.string);
    }

    // The garbage model result is computed after the dictionary results so it can be dropped when
    // it duplicates one of them.
    DictDecode.ScoredString gmr = getGMResult(inputSubTokens, delimiters, curResults);
    total += gmr.score;

    List<DictDecode.ScoredString> filteredAnswers = new ArrayList<>();
    double lowestScore = 1.0;
    double constrianedScore = scorer.getUnconstrained(forDecode);
    for (DictDecode.ScoredString hmm : scoredAnswers) {

      // Each score becomes a share of the total plus the unconstrained score, so with scores 0.2
      // and 0.1, a garbage model score of 0.1 and an unconstrained score of 0.6, the first becomes
      // 0.2.
      hmm.score = hmm.score / (total + constrianedScore);
      if (hmm.score >= gmThreshold) {
        filteredAnswers.add(hmm);
        if (hmm.score < lowestScore) {
          lowestScore = hmm.score;
        }
      }
    }

    // The candidates are cut to n in their existing order; the garbage model answer is only added
    // when fewer than n remain.
    if (filteredAnswers.size() > n) {
      filteredAnswers = new ArrayList<>(filteredAnswers.subList(0, n));
    } else if (filteredAnswers.size() < n && !gmr.string.isEmpty() && !curResults.contains(gmr.string)) {
      // When nothing passed the filter, lowestScore is still 1.0 and the garbage model score is
      // normalized like the others; otherwise it is set just below the weakest kept answer, so 0.2
      // becomes 0.18.
      gmr.score = lowestScore == 1.0 ? gmr.score / (total + constrianedScore) : lowestScore * 0.9; // just lower than lowest if possible, else just
                                                                                                   // normalize
      filteredAnswers.add(gmr);
    }

    return filteredAnswers;
  }

  /**
   * Returns an empty, unscored string when the garbage model is off or when its answer already
   * appears among the dictionary results.
   */
  private DictDecode.ScoredString getGMResult(List<String> inputSubTokens, List<String> delimiters, Collection<String> curResults) {
    DictDecode.ScoredString gmr = dd.new ScoredString();
    if (useGM) {
      List<DictDecode.ScoredString> gmSubTokenResults = new ArrayList<>();

      for (String inputSubToken : inputSubTokens) {
        // Empty tokens and tokens with no Viterbi path give an empty placeholder so each result
        // still lines up with its delimiter.
        if (!inputSubToken.isEmpty()) {
          Viterbi.VDecData[] vdd = viterbi.decode(inputSubToken);

          if (vdd.length != 0) {
            // The first entry returned by the Viterbi decode is taken as the best path.
            Viterbi.VDecData best = vdd[0];
            StringBuilder sb = new StringBuilder();
            for (HMMCloud c : best.getHistory()) {
              sb.append(cloudset.getStateString(c));
            }

            DictDecode.ScoredString subTokenResult = dd.new ScoredString(sb.toString());
            subTokenResult.score = best.getScore();
            subTokenResult.fromGM = true;
            gmSubTokenResults.add(subTokenResult);
          } else {
            gmSubTokenResults.add(dd.new ScoredString());
          }
        } else {
          gmSubTokenResults.add(dd.new ScoredString());
        }
      }

      if (!gmSubTokenResults.isEmpty()) {
        DictDecode.ScoredString gmScoredAnswer = gmSubTokenResults.get(0);
        for (int i = 1; i < gmSubTokenResults.size(); i++) {
          // Single results are joined pairwise with the matching delimiter, multiplying the scores
          // as the dictionary path does.
          gmScoredAnswer = combineResults(gmScoredAnswer, gmSubTokenResults.get(i), delimiters.get(i - 1));
        }

        if (!curResults.contains(gmScoredAnswer.string)) {
          gmr = dd.new ScoredString(gmScoredAnswer.string);
          gmr.score = gmScoredAnswer.score;
          gmr.fromGM = true;
        }
      }
    }

    return gmr;
  }

  /**
   * Combines two sets of scored strings into one result.
   *
   * @param first the first result
   * @param second the second result
   * @param n the maximum number of results in the combined result
   * @param delimiter the delimiter originally used to separate the two lists of results
   */
  List<DictDecode.ScoredString> combineResults(List<DictDecode.ScoredString> first, List<DictDecode.ScoredString> second, int n,
      String delimiter) {
    List<DictDecode.ScoredString> combinedResults = new ArrayList<>();

    // When one side is empty, the other list is returned as it is rather than copied, so later
    // score changes affect it.
    if (first.size() == 0) {
      combinedResults = second;
    } else if (second.size() == 0) {
      combinedResults = first;
    } else {
      // All pairs are built, sorted by descending score, and the top n are kept.
      for (int i = 0; i < first.size(); i++) {
        for (int j = 0; j < second.size(); j++) {
          combinedResults.add(combineResults(first.get(i), second.get(j), delimiter));
        }
      }
      combinedResults.sort((a, b) -> Double.compare(b.score, a.score));
      if (combinedResults.size() > n) {
        combinedResults = new ArrayList<>(combinedResults.subList(0, n));
      }
    }

    return combinedResults;
  }

  private DictDecode.ScoredString combineResults(DictDecode.ScoredString first, DictDecode.ScoredString second, String delimiter) {
    // Scores multiply as independent probabilities, so 0.5 and 0.4 give 0.2.
    DictDecode.ScoredString scored = dd.new ScoredString(first.score * second.score);
    scored.appendChar(first.string + delimiter + second.string);
    return scored;
  }

  public boolean isUseGM() {
    return useGM;
  }

  public void setUseGM(boolean useGM) {
    this.useGM = useGM;
  }
}
