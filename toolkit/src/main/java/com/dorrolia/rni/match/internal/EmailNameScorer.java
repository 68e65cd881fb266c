/*
 * Scores two email-address names by splitting each into a local part and a domain with one regex.
 * The local parts are scored as full names through the supplied match scorer, and the domains as
 * plain strings by edit distance. The two scores are then blended by a profile weight. The explain
 * output reuses the local-part match's inputs and score tuples and adds one tuple for the domain.
 * Both inputs must be non-null, email-typed names whose data matches the pattern, or a
 * NameMatchingException is thrown.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.internal.explain.SpanMatchScoreTuple;
import com.dorrolia.rni.match.internal.explain.name.NameInputInfo;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the username and domain of the email address separately, then combines the result with a weight.
 */
public final class EmailNameScorer implements NameScorer {
  private static final Pattern EMAIL_PATTERN = //
      Pattern.compile("^([^\\s@]+)@([^\\s@.]+\\.[^\\s@]+)$");

  private static final int EMAIL_PATTERN_LOCAL_INDEX = 1;
  private static final int EMAIL_PATTERN_DOMAIN_INDEX = 2;

  private final MatchScorer matchScorer;
  private final EditDistanceTokenScorer editDistanceTokenScorer;
  private final EmailNameScorerParameters parameters;

  /**
   * Email name scorer constructor.
   * @param pf parameter profile
   * @param matchScorer match scorer for the local parts
   * @param editDistanceTokenScorer edit distance token scorer
   */
  public EmailNameScorer(ParameterProfile pf, MatchScorer matchScorer,
                         EditDistanceTokenScorer editDistanceTokenScorer) {
    this.matchScorer = matchScorer;
    this.editDistanceTokenScorer = editDistanceTokenScorer;
    parameters = pf.getParameterSet(EmailNameScorerParameters.class);
  }

  @Override
  public MatchResult score(Name source, Name target) throws NameMatchingException {
    // The null check has to run first because the type checks below call getEntityType.
    if (source == null || target == null) {
      throw new NameMatchingException("Source or target name is null");
    }

    if (source.getEntityType() != NEConstants.NE_TYPE_IDENTIFIER_EMAIL) {
      throw new NameMatchingException(
          "Source name is not of email type: " + NEConstants.toString(source.getEntityType())
      );
    }

    if (target.getEntityType() != NEConstants.NE_TYPE_IDENTIFIER_EMAIL) {
      throw new NameMatchingException(
          "Target name is not of email type: " + NEConstants.toString(target.getEntityType())
      );
    }

    Matcher sourceMatcher = EMAIL_PATTERN.matcher(source.getData());
    Matcher targetMatcher = EMAIL_PATTERN.matcher(target.getData());
    if (!sourceMatcher.matches()) {
      throw new NameMatchingException("Invalid source email address: " + source.getData());
    }

    if (!targetMatcher.matches()) {
      throw new NameMatchingException("Invalid target email address: " + target.getData());
    }

    // Only the local part is rebuilt as a name, built from its text alone.
    Name sourceLocal = NameBuilder.data(sourceMatcher.group(EMAIL_PATTERN_LOCAL_INDEX)).build();
    Name targetLocal = NameBuilder.data(targetMatcher.group(EMAIL_PATTERN_LOCAL_INDEX)).build();

    MatchResult localResult = matchScorer.getResult(sourceLocal, targetLocal, false, true);
    double localScore = localResult.getScore();

    String sourceDomain = sourceMatcher.group(EMAIL_PATTERN_DOMAIN_INDEX);
    String targetDomain = targetMatcher.group(EMAIL_PATTERN_DOMAIN_INDEX);
    // doScoreStrings is called directly, so the useEditDistanceTokenScorer switch is not consulted
    // for domains; identical domains give an exact match, and domains whose edit distance reaches
    // the shorter length give ScoredTokenData.NONE.
    ScoredTokenData domainResult = editDistanceTokenScorer.doScoreStrings(sourceDomain, targetDomain);
    double domainScore = domainResult.getTokenScore();

    // The weight applies to the local score: with local 0.8, domain 0.4 and weight 0.75, the
    // result is 0.4 + (0.8 - 0.4) * 0.75 = 0.7; weight 1 uses only the local part, 0 only the
    // domain.
    double fullScore = lerp(localScore, domainScore, parameters.emailUsernameWeightInScoring);

    // The explain inputs come from the local-part match and are then given the full addresses by
    // makeInputInfo.
    NameInputInfo sourceInfo = makeInputInfo(source, localResult.getExplainInfo().getLeftInput());
    NameInputInfo targetInfo = makeInputInfo(target, localResult.getExplainInfo().getRightInput());
    NameJsonExplainInfo explainInfo = new NameJsonExplainInfo(
        sourceInfo,
        targetInfo,
        new TreeSet<>(),
        new ArrayList<>(),
        fullScore
    );

    for (SpanMatchScoreTuple scoreTuple : localResult.getExplainInfo().getScoreTuples()) {
      explainInfo.addTuple(
          scoreTuple.getScoreInIsolation(),
          scoreTuple.getScoreInContext(),
          scoreTuple.getLeft(),
          scoreTuple.getRight(),
          scoreTuple.isMarked(),
          scoreTuple.getReason(),
          scoreTuple.getLeftMinTokenIndex(),
          scoreTuple.getLeftMaxTokenIndex(),
          scoreTuple.getRightMinTokenIndex(),
          scoreTuple.getRightMaxTokenIndex()
      );
    }

    // Makes the domain score available in the explain info. It is not mapped to any token index;
    // the domains are added as is and marked as matched so the token score is displayed.
    explainInfo.addTuple(
        domainScore,
        domainScore,
        sourceDomain,
        targetDomain,
        true,
        domainResult.reason,
        0, 0, 0, 0
    );

    return new SimpleMatchResult(fullScore, explainInfo);
  }

  /**
   * Does nothing; the match scorer and edit distance scorer passed to the constructor are not
   * closed here.
   */
  @Override
  public void close() {
  }

  /**
   * Keeps the full email text as the raw data and uses the name's own normalized and Latin data
   * when present, falling back to the local part's; all other fields come from the local part's
   * input info, with the entity type fixed to "IDENTIFIER:EMAIL".
   */
  private static NameInputInfo makeInputInfo(Name name, NameInputInfo inputInfo) {
    return new NameInputInfo(
        name.getData(),
        name.haveNormalizedData() ? name.getNormalizedData() : inputInfo.getNormalizedData(),
        name.haveLatnData() ? name.getLatnData() : inputInfo.getLatnData(),
        inputInfo.getScript(),
        inputInfo.getLanguageOfUse(),
        inputInfo.getLanguageOfOrigin(),
        inputInfo.getRegionOfOrigin(),
        inputInfo.getTokens(),
        "IDENTIFIER:EMAIL",
        ExplicitGender.parse(inputInfo.getGender()),
        inputInfo.getRealWorldIds()
    );
  }

  /**
   * Linear interpolation that gives b at x = 0 and a at x = 1.
   */
  private static double lerp(double a, double b, double x) {
    return b + (a - b) * x;
  }

  /**
   * Email name scorer parameters.
   */
  public static class EmailNameScorerParameters extends ParameterSet {
    double emailUsernameWeightInScoring;

    @Override
    protected void setUp() {
      // Bounded to [0, 1], so the blended score always lies between the two part scores.
      emailUsernameWeightInScoring = getDouble("emailUsernameWeightInScoring", 0.0, 1.0);
    }
  }
}
