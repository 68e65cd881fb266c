package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.rlp.names.hmm.probability.DictCloudTransLookup;
import com.dorrolia.rlp.names.hmm.probability.DictForwardPredictionLookup;
import com.dorrolia.rlp.names.hmm.probability.ObsrLookupTable;
import com.dorrolia.rlp.names.hmm.probability.StateTransProbTable;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;
import com.dorrolia.rlp.names.hmm.topology.HMMSymbol;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class that implements dictionary-based decoding.
 */
public class DictDecode {
  private static final Logger LOG = LoggerFactory.getLogger(DictDecode.class);

  /**
   * Character.toChars(49) is the char '1'; getNexts uses it to mark the end of a word in the
   * dictionary.
   */
  private static final char ENDCHAR = Character.toChars(49)[0];
  StateTransProbTable tlk;
  ObsrLookupTable olk;
  DictCloudTransLookup dlk;
  DictForwardPredictionLookup flk;
  HMMCloudSet clup;
  Double bestForEnd;
  Double lambdaForEnd;
  Double cutoffForEnd;

  /**
   * Initializes a new dictionary decoding object based on the various lookup
   * objects built and used during training and modeling.
   *
   * @param tlk
   *        , a StateTransProbTable mapping source states to target states
   *        with probabilities.
   * @param olk
   *        , a ObsrLookupTable mapping observations to probabilities.
   * @param dlk
   *        , a DictCloudTransLookup mapping cloud histories to dictionary
   *        entries probabilities.
   * @param flk
   *        , a DictForwardPredictionLookup mapping Take5Matches (from cloud
   *        histories) to dictionary entries probabilities.
   * @param clup
   *        , a complete set of clouds
   */
  public DictDecode(StateTransProbTable tlk, ObsrLookupTable olk,
      DictCloudTransLookup dlk, DictForwardPredictionLookup flk,
      HMMCloudSet clup) {
    this.tlk = tlk;
    this.olk = olk;
    this.dlk = dlk;
    this.flk = flk;
    this.clup = clup;
  }

  /**
   * Compares two decoding instances, to reflect which has the higher score.
   */
  public class DDCompare implements Comparator<DecData> {
    /**
     * Compares two instances of decoding data.
     *
     * @param d1
     *        , a decoding data object to be compared.
     * @param d2
     *        , the other decoding data object to be compared.
     * @return an integer indicating a decoding instance has a higher score
     *         than the other, or if the scores are equal.
     */
    @Override
    public int compare(DecData d1, DecData d2) {
      // Higher scores sort first, so the best candidates come first after sorting.
      if (d1.score > d2.score)
        return -1;
      else if (d1.score < d2.score)
        return 1;
      else
        return 0;
    }
  }

  /**
   * Holds decoding information, including some addressing information (see
   * clHist and st), as well as scoring via the score variable.
   *
   */
  public class DecData {
    /**
     * The current match in the forward prediction dictionary.
     */
    Take5Match fMatch;
    /**
     * The current match in the cloud transition dictionary.
     */
    Take5Match dMatch;
    /**
     * The cloud history, as a list of HMMClouds.
     */
    List<HMMCloud> clHist;
    /**
     * The current cloud being considered
     */
    HMMCloud cl;
    /**
     * The current state being considered.
     */
    HMMState st;
    /**
     * The decoder path as a score, running as the product of all contributing
     * probabilities and updated step-by-step.
     */
    double score;

    /**
     * Create a new DecData object with the given history, score, cloud, and
     * state. Also hold match information for both dictionary lookups.
     *
     * @param clHist
     *        , the historical clouds for this data instance.
     * @param score
     *        , the score of this data instance, to be used for comparisons.
     * @param cl
     *        , the current cloud of this data set.
     * @param st
     *        , the current state of this data set.
     */
    public DecData(Take5Match d, Take5Match f, List<HMMCloud> clHist,
        double score, HMMCloud cl, HMMState st) {
      this.clHist = clHist;
      this.score = score;
      this.cl = cl;
      this.st = st;
      this.fMatch = f;
      this.dMatch = d;
    }

    /**
     * Determines whether the calling object has the same history and state as
     * the DecData instance provided.
     *
     * @param o
     *        , the Object in question for comparisons.
     * @return a boolean representing if the states and histories are equal.
     */
    @Override
    public boolean equals(Object o) {
      if (o instanceof DecData) {
        DecData oDD = (DecData) o;
        boolean ret = this.clHist.equals(oDD.clHist);
        // The state is compared only when this object has one; candidates at the end of a word
        // have no state and are equal on history alone.
        if (this.st != null)
          ret = ret && this.st.getIndex() == oDD.st.getIndex();

        return ret;
      } else
        return false;
    }

    /**
     * For this instance of the DecData, the determination of the hash is
     * based on history clouds and current state (if any).
     *
     */
    @Override
    public int hashCode() {
      int ret = this.clHist.hashCode();
      if (this.st != null)
        ret = ret ^ this.st.getIndex();

      return ret;
    }
  }

  /**
   * This function processes dictionary search and decoding for all terms in
   * the target vector.
   *
   * @param targVec
   *        , the target word list of HMMObservations.
   * @param lambda
   *        , a double used to calculate pruning when checking for the next
   *        decoding states.
   * @param maxmod
   *        , the maximum size of the decoder's Beam Search pool.
   * @return result, a list of ScoredStrings holding the top (maxmod)
   *         strings, with their decoding path scores.
   */
  public synchronized List<ScoredString> decode(List<HMMObservation> targVec,
      double lambda, double maxmod, List<HMMObservation> alph) {

    List<DecData> pool = new ArrayList<>();
    // Decoding starts from a cloud with one state that is also its end, so the first step reads
    // the dictionary right away.
    HMMCloud start = new HMMCloud(new HMMSymbol(0), this.clup);
    start.setStates(new ArrayList<>());
    start.getStates().add(new HMMState(0));
    start.setEnd(start.getStates().get(0));

    DecData first = new DecData(this.dlk.getStartMatch(),
        this.flk.getStartMatch(), new ArrayList<>(), 1.0, start,
        start.getEnd());

    pool.add(first);
    // step through the observations in the target vector
    for (int i = 0; i < targVec.size(); i++) {
      // and process them as tentative decoding
      HMMObservation o = targVec.get(i);
      // The best score this step can reach sets the pruning cutoff, so a lambda of 1.0E-4 drops
      // every candidate under a ten-thousandth of that score.
      double best = this.findBest(pool, o);

      // candidates scoring below lambda times the best are pruned
      double cutoff = best * lambda;
      Map<DecData, Double> next = new HashMap<>();

      // getting states which meet the cutoff score probability
      // and inserting them as decode candidates into the 'next' list
      for (DecData d : pool) {
        List<DecData> res = this.getNexts(d, o, cutoff);
        for (DecData nextD : res) {
          // Candidates with the same history and state are merged, keeping the highest score; the
          // map value holds that score.
          Double stored = next.get(nextD);
          if (stored != null) {
            if (nextD.score > stored) {
              next.remove(nextD);
              next.put(nextD, nextD.score);
            }
          } else
            next.put(nextD, nextD.score);
        }
      }

      // sorting the candidates by score, then limiting the
      // pool to the maximum (maxmod) entries.
      DecData[] dArr = new DecData[next.size()];
      // toArray fills dArr because it is exactly the size of the key set, and the sort happens in
      // place.
      Arrays.sort(next.keySet().toArray(dArr), new DDCompare());
      // filling the available model with max allowable entries
      pool = new ArrayList<>();
      for (int v = 0; v < dArr.length && v < maxmod; v++) {
        pool.add(dArr[v]);
      }
    }

    // At the end, follow the transitions that need no observation,
    // starting with a zero cutoff so everything in the pool gets checked.
    this.bestForEnd = 0.;
    this.lambdaForEnd = lambda;
    this.cutoffForEnd = 0.;
    Map<DecData, Double> next = new HashMap<>();

    // collecting the completed candidates
    for (DecData d : pool) {
      // A null observation makes getNexts follow only transitions that need no observation, ending
      // at the end marker.
      List<DecData> res = this.getNexts(d, null, new Double(0.));
      for (DecData nextD : res) {
        Double stored = next.get(nextD);
        if (stored != null) {
          if (nextD.score > stored) {
            next.remove(nextD);
            next.put(nextD, nextD.score);
          }
        } else
          next.put(nextD, nextD.score);
      }
    }

    DecData[] dArr = new DecData[next.size()];
    Arrays.sort(next.keySet().toArray(dArr), new DDCompare());

    List<ScoredCloudArray> scoredAnswers = new ArrayList<>();

    for (DecData d : dArr) {
      scoredAnswers.add(new ScoredCloudArray(d.clHist, d.score));
    }
    List<ScoredString> ret = new ArrayList<>();
    if (scoredAnswers.size() == 0)
      return ret;

    Set<String> memory = new HashSet<>();
    // this step transforms the a scored list of CloudArrays
    // into a scored list of strings.
    for (ScoredCloudArray scoredAnswer : scoredAnswers) {
      ScoredString scoredString = new ScoredString(scoredAnswer.score);
      for (HMMCloud c : scoredAnswer.cloudArray) {
        scoredString.appendChar(this.clup.getStateString(c));
      }
      // Different cloud paths can give the same string; only the first, highest-scoring one is
      // kept.
      if (!memory.contains(scoredString.toString())) {
        memory.add(scoredString.toString());
        ret.add(scoredString);
      }
      // maxmod is a double, so this only stops when it holds a whole number; otherwise every
      // distinct string is returned.
      if (ret.size() == maxmod) {
        break;
      }
    }
    return ret;
  }

  /**
   * Finds the best matching probability from the pool of DecData objects and
   * the target observation.
   *
   * @param pool
   *        , the entire pool of DecData objects to match against o.
   * @param o
   *        , the HMMObservation representing the target evidence.
   * @return a double representing the probability of the (best) scoring
   *         candidate.
   */
  private double findBest(List<DecData> pool, HMMObservation o) {
    double best = 0.0;

    for (DecData d : pool) {
      double thisBest = d.score;
      // at the end of a cloud, the forward dictionary predicts the observation
      if (d.st == d.cl.getEnd()) {
        thisBest *= this.flk.lookup(d.fMatch, o);
        if (thisBest > best)
          best = thisBest;
        continue;
      }
      for (int k : d.st.getDest()) {
        // The last state index of a cloud is its end state, which has no observation of its own.
        if (k == d.cl.getStates().size() - 1) {
          double val = thisBest
              * this.tlk.getProbability(d.cl, d.st, d.cl.getEnd());
          val *= this.flk.lookup(d.fMatch, o);
          if (val > best)
            best = val;
        } else {
          double val = thisBest
              * this.tlk.getProbability(d.cl, d.st, d.cl.getStates().get(k));
          val *= this.olk.getProbability(d.cl, d.cl.getStates().get(k), o);
          if (val > best)
            best = val;
        }
      }
    }

    return best;
  }

  /**
   * Retrieves the next states and places them into a collection of DecData
   * objects along with probabilities and dictionary/cloud/state
   *
   * @param d
   *        , the DecData object containing the current scores and
   *        addressing information.
   * @param o
   *        , the HMMObservation currently indexed in processing.
   * @param cutoff
   *        , a double indicating the pruning parameter used as a minimal
   *        score.
   * @return a List of DecData objects consistent with scores, addresses and
   *         historical entries in the original instance of the DecData
   *         object.
   */
  private List<DecData> getNexts(DecData d, HMMObservation o, Double cutoff) {
    List<DecData> ret = new ArrayList<>();
    // at the end state of a cloud, the dictionary gives the next clouds
    if (d.st == d.cl.getEnd()) {
      Take5Match[] nextLetters = this.dlk.getNextLetters(d.dMatch);
      for (Take5Match let : nextLetters) {
        // When o is null, this is the end of term processing.
        if (let.c == ENDCHAR && o == null) {
          double transProb = this.dlk.lookup(let);
          double newScore = d.score * transProb;

          // The first complete word raises the end cutoff to lambda times its score, so later,
          // weaker words are pruned against it.
          if (newScore > this.cutoffForEnd) {
            if (newScore > this.bestForEnd) {
              this.bestForEnd = newScore;
              this.cutoffForEnd = this.lambdaForEnd * newScore;
            }
            DecData newD = new DecData(let, null, d.clHist, newScore, null,
                null);
            ret.add(newD);
          }
        } else {
          // translation work to assign next cloud state and continue dictionary
          // matching: adding this cloud to the history
          HMMCloud c = new HMMCloud(new HMMSymbol(let.c - 0x30), this.clup);
          List<HMMCloud> newHist = new ArrayList<>(d.clHist);
          newHist.add(c);

          double transProb = this.dlk.lookup(let);
          double newScore = d.score * transProb;
          // In the end pass the moving end cutoff applies; otherwise the cutoff of the current
          // step does.
          if ((o == null && newScore > this.cutoffForEnd)
              || (o != null && newScore > cutoff)) {
            DecData newD = new DecData(let, o == null ? null : this.flk
                .advanceByChar(d.fMatch, let.c), newHist, newScore, c,
                c.getBegin());
            // The new cloud starts at its begin state, so recursion continues until an observation
            // is consumed or the word ends.
            List<DecData> nextStep = this.getNexts(newD, o, cutoff);
            ret.addAll(nextStep);
          }
        }
      }
    } else {
      for (int i : d.st.getDest()) {
        // retrieving the list of next states
        // and checking their scores against the score
        // from the full cloud path thus far.
        if (i == d.cl.getStates().size() - 1) {
          double transProb = this.tlk.getProbability(d.cl, d.st, d.cl.getEnd());
          double newScore = d.score * transProb;
          // if it meets the cutoff (beginning to be taken seriously as a
          // valid sequence choice), then it should at least be entertained
          // in the recursion
          if (newScore > (cutoff)) {
            DecData newD = new DecData(d.dMatch, d.fMatch, d.clHist, newScore,
                d.cl, d.cl.getEnd());
            List<DecData> nextStep = this.getNexts(newD, o, cutoff);
            ret.addAll(nextStep);
          }
        } else if (o == null) {
          // An interior state would need an observation, so during the end pass only moves to the
          // end state are followed.
          continue;
        } else {
          // check interior state matches
          double transProb = this.tlk.getProbability(d.cl, d.st,
              d.cl.getStates().get(i));
          double obsProb = this.olk.getProbability(d.cl, d.cl.getStates()
              .get(i), o);
          double newScore = d.score * transProb * obsProb;
          if (newScore > cutoff) {
            DecData newD = new DecData(d.dMatch, d.fMatch, d.clHist, newScore,
                d.cl, d.cl.getStates().get(i));
            ret.add(newD);
          }
        }
      }
    }
    return ret;

  }

  /**
   *
   * Performs a simple collection to create an array of clouds, incorporated
   * with a score (double).
   */
  private class ScoredCloudArray {
    /**
     * The cloud array storing the cloudsets of a given decoded result.
     */
    public HMMCloud[] cloudArray;
    /**
     * The raw score of this decoded result.
     */
    public double score;

    /**
     * Initializes the scored cloud array with a given collect of complete
     * clouds and a score.
     *
     * @param arlistCloud
     *        , the List of HMMClouds to be incorporated in the result.
     * @param ascore
     *        , the double score of this result.
     */
    public ScoredCloudArray(List<HMMCloud> arlistCloud, double ascore) {
      this.cloudArray = new HMMCloud[arlistCloud.size()];
      arlistCloud.toArray(this.cloudArray);
      this.score = ascore;
    }
  }

  /**
   * Instance class for a scored string, holds the string value with its
   * score.
   */
  public class ScoredString {
    /**
     * The raw score of this decoded result.
     */
    public double score;
    /**
     * The string value of this decoded result.
     */
    public String string;
    /**
     * A flag to dictate that this decoded instance was resulted from a Garbage
     * Model.
     */
    public boolean fromGM;

    /**
     * Initializes the scored string as the empty string with a default score.
     */
    public ScoredString() {
      this.string = "";
      this.fromGM = false;
    }

    /**
     * Initializes the scored string with the provided string, but default
     * score.
     */
    public ScoredString(String s) {
      this.string = s;
      this.fromGM = false;
    }

    /**
     * Initializes the scored string with the provided score and an empty
     * string.
     */
    public ScoredString(double d) {
      this.score = d;
      this.string = "";
      this.fromGM = false;
    }

    /**
     * Produces a normalized score for the encapsulated string the length of
     * that string to normalize the impact of its length as a scoring factor.
     */
    public double normScore() {
      // The log score is divided by string length so long and short strings compare fairly; an
      // empty string divides by zero.
      return Math.log10(this.score) / this.string.length() + 1.2;
    }

    /**
     * Returns a string representation of this instance.
     */
    @Override
    public String toString() {
      return this.string;
    }

    /**
     * Appends the provided character to the encapsulated string, used to
     * progressively assemble a decoded string.
     */
    public void appendChar(String c) {
      this.string = this.string + c;
    }

    /**
     * Provides a formatted normalized score within the standard size
     * restrictions (5).
     */
    public String normScoreFormatted() {
      return String.format("%5.2f", this.normScore());
    }
  }
}
