/*
 * Chooses where to insert spaces in a Chinese or Japanese name so that it best matches
 * Latin-script names from a candidate list. findBestSegmentation expands each Latin name into
 * every non-empty subset of its tokens. It expands the input name into every way of placing spaces
 * between its characters. Each segmentation passes through translateName, which normalizes the
 * name, runs the matching translator and writes the results back into it. Every
 * segmentation-subset pair is scored with the shared MatchScorer, and the top scorer wins.
 * shouldTryToSegment is the caller's gate for whether to attempt this at all.
 */
package com.dorrolia.rni;

import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.NormalizationResults;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.RNTEnvironment;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentationOracle {
  private static final Logger LOG = LoggerFactory.getLogger(SegmentationOracle.class);

  private MatchScorer ms;
  private CommonNameTranslators ct;    // processes translator results into name updates
  private RNTEnvironment rntEnvironment;
  private BasicTranslator zhEng;
  private BasicTranslator jpEng;

  /**
   * Builds the scorer, the result processor and one translator each for Chinese and Japanese into
   * Latin-script English. Any failure here logs and ends the process with status 10.
   */
  protected SegmentationOracle () {
    try {
        ms = new MatchScorer();
    	ct = new CommonNameTranslators();
    	rntEnvironment = new RNTEnvironment();
        RNTEnvironment.setLicenseXML("<s>  ^A^@IWe   </s>");
        zhEng = BasicTranslatorFactory.create(new TextDomain(ISO15924.Hani, LanguageCode.CHINESE, TransliterationScheme.NATIVE), new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY));
	    	zhEng.setOption(new SegmentOption(false));
	    	zhEng.setMaximumResults(6);
	    jpEng  = BasicTranslatorFactory.create(new TextDomain(ISO15924.Jpan, LanguageCode.JAPANESE, TransliterationScheme.NATIVE), new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HEBON));
	    	jpEng.setOption(new SegmentOption(false));
	    	jpEng.setMaximumResults(3);
    } catch (Exception e) {
      LOG.error("Error initializing SegmentationOracle", e);
      System.exit(10);
    }
  }
  
  // normalizes and translates n, then updates it with the translator results
  private void translateName(Name n) {
    NormalizationResults normalizationResults = null;
    String normalized;
    
    // Reuses stored normalized text when present. In that case normalizationResults stays null
    // when passed to processTranslatorResults.
    if(n.haveNormalizedData()) {
      normalized = n.getNormalizedData();
    } else {
      normalizationResults = NameStringNormalizer.normalizationResults(n);
      normalized = normalizationResults.getNormalizedData();
      n.setNormalizedData(normalized);
    }
    List<TranslationResult> translatorResults = null;
    try{
      if (n.getLanguage() == LanguageCode.CHINESE) {
        translatorResults = zhEng.translate(n);
      } else { // Japanese
        translatorResults = jpEng.translate(n);
        Name tempName = new Name(n);
        tempName.setLanguageOfOrigin(LanguageCode.CHINESE);
        // Each extra translation contributes only its first result and is inserted at index 0. The
        // final order is therefore: Japanese origin (if added), then Korean, then Chinese, then
        // the plain results.
        translatorResults.add(0, jpEng.translate(tempName).get(0));
        tempName.setLanguageOfOrigin(LanguageCode.KOREAN);
        translatorResults.add(0, jpEng.translate(tempName).get(0));
        if (n.getScript() != ISO15924.Hani) { // we need to add a Jpan -> Jpan segmented path here.
          tempName.setLanguageOfOrigin(LanguageCode.JAPANESE);
          translatorResults.add(0, jpEng.translate(tempName).get(0));
        }
      }
    } catch (Exception e ) {
      LOG.error("Error translating name", e);
      System.exit(10);
    }
    // The processed translator results are written back into n itself, so callers see the updated
    // name.
    CommonNameTranslators.updateName(n,ct.processTranslatorResults(n, translatorResults, null, normalizationResults, normalized));
  }

  // every way of inserting spaces between the characters of the name
  private List<Name> generateSegmentations(Name n) {
    List<Name> segmentations = new ArrayList<Name>();
    // handle _no_ segmentation
    Name original = new Name(n);
    translateName(original);
    segmentations.add(original);

    // A name of length L yields 2^(L-1) names in total, counting the unspaced original. Bit j of i
    // puts a space after character j. For "ABC", i=1 gives "A BC", i=2 gives "AB C" and i=3 gives
    // "A B C".
    for(int i = 1; i < StrictMath.pow(2, n.getData().length()-1); i++) {
      StringBuffer st = new StringBuffer(n.getData());
      // Inserts from the right end leftward, so earlier insertions do not shift the positions of
      // later ones.
      for (int j = n.getData().length()-2; j >= 0; j--) {
        if( ((int)StrictMath.pow(2,j) & i) != 0) {
          st.insert(j +1, " ");
        }
      }
      Name seg = new Name(n);
      seg.setData(st.toString());
      translateName(seg);
      segmentations.add(seg);
    }
    return segmentations;
  }

  private List<Name> generateEngDeletions(Name n) {
    // Tokens are split on spaces and hyphens, so "Li-Wei Chen" becomes three tokens.
    String[] tokens = n.getData().split(" |-");
    List<Name> tokenDeletions = new ArrayList<Name>();
    // every non-empty subset of the tokens
    double numSubsets = StrictMath.pow(2,tokens.length);
    // Bit j of i selects token j. Tokens [Li, Wei] give " Li", " Wei" and " Li Wei", each starting
    // with a space. The subset name copies the language, script and entity type of the source
    // name.
    for(int i = 1; i < numSubsets; i++) {
      String st = "";
      for (int j = 0; j < tokens.length; j++) {
        if( ((int)StrictMath.pow(2,j) & i) != 0) {
          st = st + " " + tokens[j];
        }
      }
      Name subset = NameBuilder.data(st).language(n.getLanguage()).script(n.getScript()).entityType(n.getEntityType()).build();
      tokenDeletions.add(subset);
    }
    return tokenDeletions;
  }

  /**
   * Returns n unchanged when list is null or has no Latin-script names. Otherwise it returns the
   * segmentation with the highest score against any token subset.
   */
  protected Name findBestSegmentation(Name n, List<Name> list) {
    if (list == null) {
      return n;
    }
    List<Name> engDeletions = new ArrayList<Name>();
    for (Name eng : list) {
      if (eng.getScript() == ISO15924.Latn) {
        engDeletions.addAll(generateEngDeletions(eng));
      }
    }
    // Checked before generating segmentations, so the exponential translation work is skipped when
    // no Latin-script name exists.
    if(engDeletions.isEmpty()) { //no Latin
      return n;
    }

    //iterate over each segmentation in all deletions and get to the maximum segmentation
    List<Name> segmentations = generateSegmentations(n);
    // A segmentation must score above 0.0 to replace n. If every score is 0.0 or less, n itself is
    // returned.
    double topScore = 0.0;
    double currentScore;
    Name bestName = n;
    try {
      for (Name seg : segmentations) {
        for (Name eng : engDeletions) {
          currentScore = ms.score(eng,seg);
          // The comparison is strict, so on a tie the earlier segmentation is kept; the unspaced
          // original comes first.
          if (currentScore > topScore) {
            topScore = currentScore;
            bestName = seg;
          }
        }
      }
    } catch (Exception e) {
      LOG.error("Error finding best segmentation", e);
      System.exit(10);
    }
    return bestName;
  }

  /**
   * True only for Chinese or Japanese names that contain neither U+00B7 nor U+30FB.
   */
  public boolean shouldTryToSegment(Name n) {
    return ( (n.getLanguage() == LanguageCode.CHINESE || n.getLanguage() == LanguageCode.JAPANESE) && n.getData().indexOf("\u00B7") == -1 && n.getData().indexOf("\u30FB") == -1);  // don't segmentize names with the interpuncts already split.
  }

}
