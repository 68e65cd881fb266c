/*
 * Turns tuning constraints for a name-matching scorer into runnable checks, and recalibrates
 * finalBias parameters for each language. One MatchScorer, created in the constructor, serves
 * every call. The score overloads build Name objects from plain or pipe-separated text, set
 * language, script and entity type, and return that scorer's result. defineChecks creates
 * ParameterCheck objects whose check methods compare parameter values or pairs of scores and
 * answer INCREASE, DECREASE or OK. checkFinalBias runs calculateFinalBiases over fixed name pairs
 * and collects the parameter names whose recomputed value differs. close should come after the
 * last scoring call, since every method shares the one scorer.
 */
package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.ParameterCheck;
import com.dorrolia.names.parameters.Parameters;
import com.dorrolia.names.parameters.internal.ProfileDefinitions;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Ensure that the parameter constraints expressed for the tuning program are true.
 */

public class ParameterConstraints implements CloseableThrowsNothing {
    private static final Logger LOG = LoggerFactory.getLogger(ParameterConstraints.class);

    /**
     * Shared scorer used by every score and calculateFinalBiases call; assigned once in the
     * constructor and released by close.
     */
    protected MatchScorer ms;

    /**
     * Any failure while creating the scorer is rethrown as an Error. Construction therefore either
     * yields a scorer or aborts with an unchecked throwable that callers need not declare.
     */
    public ParameterConstraints() {
        try {
            ms = new MatchScorer();
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    @Override
    public void close() {
        // Releases the shared scorer that every scoring method here depends on.
        ms.close();
    }

    /**
     * Every name made here is fielded and gets entity type NE_TYPE_PERSON, the same value the short score
     * overloads use.
     */
    protected static Name makeName(String[] fields, LanguageCode lang, ISO15924 script) {
        // The fields array goes to the builder as given, one element per field, with no splitting
        // or trimming done here.
        Name rv = NameBuilder.fieldedData(fields).language(lang).script(script).build();
        rv.setEntityType(NEConstants.NE_TYPE_PERSON);
        return rv;
    }

    /**
     * English, Latin script and entity type NE_TYPE_PERSON on both sides. Most checks below use this form.
     */
    protected double score(String sourceName, String targetName) {
        return score(sourceName,
                LanguageCode.ENGLISH,
                ISO15924.Latn,
                targetName,
                LanguageCode.ENGLISH,
                ISO15924.Latn);
    }

    /**
     * Lets callers choose language and script for each side; the Japanese checks and the first
     * Chinese abbreviation test use this form.
     */
    protected double score(String sourceName,
                           LanguageCode sourceLang,
                           ISO15924 sourceScript,
                           String targetName,
                           LanguageCode targetLang,
                           ISO15924 targetScript) {
        // Both sides default to entity type NE_TYPE_PERSON. The organization checks below pass NE_TYPE_ORGANIZATION
        // explicitly through the full overload.
        return score(sourceName, sourceLang, sourceScript, NEConstants.NE_TYPE_PERSON,
                targetName, targetLang, targetScript, NEConstants.NE_TYPE_PERSON);
    }

    /**
     * Every other score variant ends here. Text containing a pipe is split into fields, so "MARY
     * L|MAGRUDER" becomes the fields "MARY L" and "MAGRUDER"; text without a pipe is passed as
     * unfielded data. A NameMatchingException from building or scoring is rethrown as an Error,
     * which stops the caller instead of yielding a score.
     */
    protected double score(String sourceName,
                           LanguageCode sourceLang,
                           ISO15924 sourceScript,
                           int sourceEntity,
                           String targetName,
                           LanguageCode targetLang,
                           ISO15924 targetScript,
                           int targetEntity
    ) {
        try {
            Name source;
            // The regex "[|]" matches a literal pipe, whereas a bare "|" is an empty alternation
            // that would split between every character. String.split drops trailing empty strings,
            // and any spaces around a pipe stay inside the resulting field strings.
            if (sourceName.contains("|")) {
                source = NameBuilder.fieldedData(sourceName.split("[|]")).language(sourceLang).script(sourceScript).build();
            } else {
                source = NameBuilder.data(sourceName).language(sourceLang).script(sourceScript).build();
            }

            Name target;
            if (targetName.contains("|")) {
                target = NameBuilder.fieldedData(targetName.split("[|]")).language(targetLang).script(targetScript).build();
            } else {
                target = NameBuilder.data(targetName).language(targetLang).script(targetScript).build();
            }

            // Entity types are set on the built Name rather than through the builder, so both
            // sides always get one, even for unfielded text.
            source.setEntityType(sourceEntity);
            target.setEntityType(targetEntity);

            double toReturn = ms.score(source, target);
            return toReturn;
        } catch (NameMatchingException e) {
            throw new Error(e);
        }
    }

    /**
     * Returns the names of the same-language and language-to-English finalBias parameters whose
     * recomputed, rounded value differs from the stored one, inter name first.
     */
    protected List<String> calculateFinalBiases(LanguageCode lang,
                                                ISO15924 script,
                                                String name1,
                                                String name2,
                                                String name1eng,
                                                String name2eng,
                                                boolean updateValues) {
        // Uses UNKNOWN as the language of origin.
        return calculateFinalBiases(lang, script, name1, name2, name1eng, name2eng, LanguageCode.UNKNOWN, updateValues);
    }

    /**
     * Recomputes two finalBias parameters from three scores: the two English renderings against
     * each other, the first native name against the second English name, and the two native names
     * against each other. Only the native names carry a language of origin, and no name here has
     * its entity type set. Any exception is wrapped in an Error.
     */
    protected List<String> calculateFinalBiases(LanguageCode lang,
                                                ISO15924 script,
                                                String name1,
                                                String name2,
                                                String name1eng,
                                                String name2eng,
                                                LanguageCode loo,
                                                boolean updateValues) {
        List<String> updatedFinalBiases = new ArrayList<>();
        try {
            Name n1 = NameBuilder.data(name1).language(lang).script(script).languageOfOrigin(loo).build();
            Name n2 = NameBuilder.data(name2).language(lang).script(script).languageOfOrigin(loo).build();
            Name n1eng = NameBuilder.data(name1eng).language(LanguageCode.ENGLISH).script(ISO15924.Latn).build();
            Name n2eng = NameBuilder.data(name2eng).language(LanguageCode.ENGLISH).script(ISO15924.Latn).build();

            // All three scores are taken before any parameter is written, so setting the inter
            // bias below cannot change the intra score computed in the same call.
            double scrEngEng = ms.score(n1eng, n2eng);
            double scrInter = ms.score(n1, n2eng);
            double scrIntra = ms.score(n1, n2);

            // profileName(lang, lang) names the same-language profile and profileName(lang,
            // ENGLISH) the cross-language one; both are read and written with the ".finalBias"
            // suffix.
            String intraParamName = ProfileDefinitions.profileName(lang, lang) + ".finalBias";
            String interParamName = ProfileDefinitions.profileName(lang, LanguageCode.ENGLISH) + ".finalBias";

            // note: round finalBiases to three decimal places.
            double interFinalBias = Math.round(scrEngEng * (1.0 - scrInter) / (scrInter * (1.0 - scrEngEng)) * Parameters.getDouble(interParamName) * 1000.0) / 1000.0;
            // Each new bias is the old bias times odds(scrEngEng) / odds(pair score), where
            // odds(s) = s/(1-s). For example, scrEngEng 0.8 and scrIntra 0.6 give
            // (0.8*0.4)/(0.6*0.2) = 2.667, so a stored 1.0 becomes 2.667. Equal scores give a
            // factor of 1 and leave the bias unchanged apart from rounding. The ratio is finite
            // only when the pair score is above 0 and scrEngEng is below 1.
            double intraFinalBias = Math.round(scrEngEng * (1.0 - scrIntra) / (scrIntra * (1.0 - scrEngEng)) * Parameters.getDouble(intraParamName) * 1000.0) / 1000.0;

            // The exact double comparison reports any change, including one caused only by
            // rounding a stored value that has more than three decimals. The name is listed
            // whether or not updateValues is set, so a dry run shows what would change.
            if (interFinalBias != Parameters.getDouble(interParamName)) {
                if (updateValues) {
                    Parameters.set(interParamName, interFinalBias);
                }
                updatedFinalBiases.add(interParamName);
            }
            // Reads the intra parameter afresh and handles it the same way; when both change, its
            // name follows the inter name in the list.
            if (intraFinalBias != Parameters.getDouble(intraParamName)) {
                if (updateValues) {
                    Parameters.set(intraParamName, intraFinalBias);
                }
                updatedFinalBiases.add(intraParamName);
            }

            return updatedFinalBiases;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Single-profile variant. The caller names the profile, so only profileName plus ".finalBias"
     * is recomputed, from the English pair score and the native-to-English score, with no intra
     * score. The given entity type is set on the two native names only. The list comes back empty
     * when the rounded result equals the stored value.
     */
    protected List<String> calculateFinalBiases(String profileName,
                                                LanguageCode lang,
                                                ISO15924 script,
                                                int ntt,
                                                LanguageCode langOfOrigin,
                                                String name1,
                                                String name2,
                                                String name1eng,
                                                String name2eng,
                                                boolean updateValues) {
        List<String> updatedFinalBiases = new ArrayList<>();
        try {
            Name n1 = NameBuilder.data(name1).language(lang).script(script).languageOfOrigin(langOfOrigin).build();
            n1.setEntityType(ntt);
            Name n2 = NameBuilder.data(name2).language(lang).script(script).languageOfOrigin(langOfOrigin).build();
            n2.setEntityType(ntt);
            Name n1eng = NameBuilder.data(name1eng).language(LanguageCode.ENGLISH).script(ISO15924.Latn).build();
            Name n2eng = NameBuilder.data(name2eng).language(LanguageCode.ENGLISH).script(ISO15924.Latn).build();

            double scrEngEng = ms.score(n1eng, n2eng);
            double scrInter = ms.score(n1, n2eng);

            String paramName = profileName + ".finalBias";

            // note: round finalBias to three decimal places.
            double finalBias = Math.round(scrEngEng * (1.0 - scrInter) / (scrInter * (1.0 - scrEngEng)) * Parameters.getDouble(paramName) * 1000.0) / 1000.0;
            // Same round-then-compare rule as the two-profile form: with updateValues false the
            // parameter is left alone but its name is still returned.
            if (finalBias != Parameters.getDouble(paramName)) {
                if (updateValues) {
                    Parameters.set(paramName, finalBias);
                }
                updatedFinalBiases.add(paramName);
            }

            return updatedFinalBiases;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Maps a score through the global finalBias b. The result equals b*s / (b*s + 1 - s), so its
     * odds are b times the odds of s. For s = 0.5 and b = 2 the odds go from 1 to 2 and the result
     * is 0.667, while b = 1 returns s unchanged. A score of 0 yields 0 and a score of 1 yields 1,
     * because the division becomes infinite or zero. calculateFinalBiases scales a bias by a ratio
     * of such odds.
     */
    protected final double applyFinalBias(double score) {
        double finalBias = Parameters.getDouble("finalBias");
        return 1.0 / (1 + (1 - score) / (finalBias * score)); // sprinkle on some finalBias
    }

    /**
     * Creates one anonymous ParameterCheck per constraint. The first constructor argument is the
     * parameter the returned Remedy refers to; the second is a comma-separated list of other
     * parameter names. Inside check, readDouble reads parameter values and score runs the matcher.
     * Each check returns at its first failed test, so later tests run only after earlier ones
     * pass. Several parameters have more than one check, for example deletionScore, initialsScore,
     * crossFieldMatchPenalty, reorderPenalty and initialismScore. Most comparisons use >= or <=,
     * so a tie counts as a failure.
     */
    protected void defineChecks() {


        new ParameterCheck("outOfOrderDeletionScore",
                "deletionScore, conflictScore") {
            @Override
            public Remedy check() {
                // Pure value check with no scoring. The accepted range is above the midpoint of
                // deletionScore and conflictScore and below deletionScore. With deletionScore 0.8
                // and conflictScore 0.2 the midpoint is 0.5: a value of 0.9 gets DECREASE, 0.4
                // gets INCREASE and 0.6 passes.
                double averageOfInOrderAndConflict = 0.5 * (readDouble("deletionScore") + readDouble("conflictScore"));
                if (readDouble("outOfOrderDeletionScore") >= readDouble("deletionScore")) {
                    return DECREASE;
                }
                if (readDouble("outOfOrderDeletionScore") <= readDouble("conflictScore")) {
                    return INCREASE;
                }
                if (readDouble("outOfOrderDeletionScore") <= averageOfInOrderAndConflict) {
                    return INCREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("initialismScore",
                "initialsScore") {
            @Override
            public Remedy check() {
                // initialismScore must be strictly greater than initialsScore; equal values
                // already return INCREASE.
                if (readDouble("initialismScore") > readDouble("initialsScore")) {
                    return OK;
                } else {
                    return INCREASE;
                }
            }
        };

        new ParameterCheck("genderConflictPenalty",
                "initialsScore, hmmNormBias") {
            @Override
            public Remedy check() {

                // Each test pairs one source with two targets using the short English overload.
                // Here SALLY|ANAYA must score strictly below STEVE|AIENA for VICTOR S|ANAYA,
                // otherwise the check returns INCREASE.
                if (score("VICTOR S|ANAYA", "SALLY|ANAYA")
                        >= score("VICTOR S|ANAYA", "STEVE|AIENA")) {
                    return INCREASE;
                }
                // This test pulls the other way: MARWAN|PATTERSON must score strictly above
                // SALLY|PATTERSON, otherwise the check returns DECREASE.
                if (score("MARWA|PATTERSON", "MARWAN|PATTERSON")
                        <= score("MARWA|PATTERSON", "SALLY|PATTERSON")) {
                    return DECREASE;
                }
                if (score("ALFRED|PAPST", "A DOLORES|PABST")
                        >= score("ALFRED|PAPST", "JACK A|PABST")) {
                    return INCREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("deletionScore",
                "outOfOrderDeletionScore, hmmNormBias") {
            @Override
            public Remedy check() {

                // The two targets differ only in where the unmatched qqqqq token sits. The first
                // must score strictly higher or the check returns INCREASE.
                if (score("George Herbert Walker Bush",
                        "George Walker qqqqq Bush") <= score("George Herbert Walker Bush", "George qqqqq Walker Bush")) {
                    return INCREASE;
                }
                // Dropping the first name, as in D WAGNER, must beat a full name that has a
                // different surname.
                if (score("DONALD D WAGONER", "D WAGNER")
                        <= score("DONALD D WAGONER", "DONALD D WAKEMAN")) {
                    return INCREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("jpn_eng.reorderPenalty",
                "deletionScore, outOfOrderDeletionScore, hmmNormBias") {
            @Override
            public Remedy check() {

                // The Japanese tests pass language and script for each side. In all four, the
                // first target must score strictly below the second. The first two answer DECREASE
                // on failure and the last two answer INCREASE.
                if (score("伊達忠一", LanguageCode.JAPANESE, ISO15924.Hani,
                        "Tadashi Suzuki", LanguageCode.ENGLISH, ISO15924.Latn)
                        >= score("伊達忠一", LanguageCode.JAPANESE, ISO15924.Hani,
                        "Chuichi Date", LanguageCode.ENGLISH, ISO15924.Latn)) {
                    return DECREASE;
                }

                if (score("\u9df9\u53f8\u548c\u5b50", LanguageCode.JAPANESE, ISO15924.Hani,
                        "Takashi Nagasako", LanguageCode.ENGLISH, ISO15924.Latn)
                        >= score("\u9df9\u53f8\u548c\u5b50", LanguageCode.JAPANESE, ISO15924.Hani,
                        "Kazuko Takashi", LanguageCode.ENGLISH, ISO15924.Latn)) {
                    return DECREASE;
                }

                // A Hiragana source is tagged Hira here and a mixed one Jpan below, so each test
                // fixes the script tag the scorer sees.
                if (score("いとうしんたろう", LanguageCode.JAPANESE, ISO15924.Hira,
                        "shino mitsko", LanguageCode.ENGLISH, ISO15924.Latn)
                        >= score("いとうしんたろう", LanguageCode.JAPANESE, ISO15924.Hira,
                        "ito shintaro", LanguageCode.ENGLISH, ISO15924.Latn)) {
                    return INCREASE;
                }

                if (score("大庭みな子", LanguageCode.JAPANESE, ISO15924.Jpan,
                        "Kanako Otsuji", LanguageCode.ENGLISH, ISO15924.Latn)
                        >= score("大庭みな子", LanguageCode.JAPANESE, ISO15924.Jpan,
                        "Minako Oba", LanguageCode.ENGLISH, ISO15924.Latn)) {
                    return INCREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("zho_eng_ORGANIZATION.reorderPenalty",
                "deletionScore, outOfOrderDeletionScore, hmmNormBias") {
            @Override
            public Remedy check() {

                // Entity type NE_TYPE_ORGANIZATION is passed on both sides for all four organization tests. The
                // short overloads would use NE_TYPE_PERSON instead.
                if (score("中国国家标准化管理委员会", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "country administration", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)
                        >= score("中国国家标准化管理委员会", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "Standardization Administration of China", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)) {
                    return DECREASE;
                }

                if (score("上海锦江国际酒店发展", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "Shanghai jinzhou International Hotels Development", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)
                        >= score("上海锦江国际酒店发展", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "jinjiang Shanghai International Hotels Development", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)) {
                    return DECREASE;
                }

                // The last two organization tests answer INCREASE rather than DECREASE when the
                // first target ties or beats the second.
                if (score("广州德志金属制品", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "medical products of dezhi", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)
                        >= score("广州德志金属制品", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "metal products", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)) {
                    return INCREASE;
                }

                if (score("乌克兰争取改革民主同盟", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "European Reform Party of Ukraine", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)
                        >= score("乌克兰争取改革民主同盟", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "Democratic Alliance Reform Ukraine", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_ORGANIZATION)) {
                    return INCREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("conflictScore",
                "conflictThreshold, deletionScore, outOfOrderDeletionScore, hmmNormBias") {
            @Override
            public Remedy check() {
                // conflictScore is lowered when Bogdan SUBOTIC ties or beats Abdul Rahman YASIN,
                // and raised when either of the next two orderings fails, so the tests bound it
                // from both sides.
                if (score("Abdul Rahman S. TAHER",
                        "Bogdan SUBOTIC")
                        >= score("Abdul Rahman S. TAHER",
                        "Abdul Rahman YASIN")) {
                    return DECREASE;
                }
                if (score("JUNE A FORTIER",
                        "JUNE KOETSIER")
                        >= score("JUNE A FORTIER",
                        "JUNE Q FORTNER")) {
                    return INCREASE;
                }
                if (score("MARY L|MAGRUDER",
                        "LOUIS W|MAGRUDER")
                        >= score("MARY L|MAGRUDER",
                        "MARY E|MCGRUDER")) {
                    return INCREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("initialsConflictScore",
                "hmmNormBias") {
            @Override
            public Remedy check() {
                return OK;
            }
        }; // no check for this one

        // A second deletionScore check with a longer parameter list than the first. Only the ANN
        // P|DANIELS test returns DECREASE; every other test here returns INCREASE.
        new ParameterCheck("deletionScore",
                "reorderPenalty, boostWeightAtBothEnds, initialsScore, conflictThreshold, conflictScore, hmmNormBias") {
            @Override
            public Remedy check() {
                if (score("DONALD WAGONER JR",
                        "DONALD WAGNER")
                        <= score("DONALD WAGONER JR",
                        "DONALD WAKEMAN JR")) {
                    return INCREASE;
                }
                if (score("JOSEPH WINKLER",
                        "J W WINKLER")
                        <= score("JOSEPH WINKLER",
                        "JOSEPH WEINGARDNER")) {
                    return INCREASE;
                }

                if (score("Oscar MALMERBE",
                        "Oscar MALHERBE DE LEON")
                        <= score("Oscar MALMERBE", "Oscar HERNANDEZ")) {
                    return INCREASE;
                }
                if (score("ANN P|DANIELS",
                        "ANNE|MCDANIEL")
                        <= score("ANN P|DANIELS",
                        "P A|MCGEE")) {
                    return DECREASE;
                }
                if (score("MARION MATTIN",
                        "MARION MATTHEWS")
                        >= score("MARION MATTIN",
                        "MARIAN C MARTIN")) {
                    return INCREASE;
                }
                // The two scores start from different sources, THOMAS MIKE|KOVACEVICH and THOMAS M
                // |KOVACEVICH, so this test compares across sources.
                if (score("THOMAS MIKE|KOVACEVICH",
                        "MICHAEL |KOVALEVICH")
                        <= score("THOMAS M |KOVACEVICH",
                        "THOMAS M |GENEVICH")) {
                    return INCREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("initialsScore",
                "conflictThreshold, hmmNormBias") {
            @Override
            public Remedy check() {
                // Single-token names. An initial G must score strictly above the unrelated GREEN,
                // yet E must score strictly below the misspelling EDIGBERTO, which bounds
                // initialsScore from both sides.
                if (score("GORDON", "GREEN")
                        >= score("GORDON", "G")) {
                    return INCREASE;
                }
                if (score("EDIBERTO", "E")
                        >= score("EDIBERTO", "EDIGBERTO")) {
                    return DECREASE;
                }

                if (score("Wendy GREEN",
                        "Wendy Gordon")
                        >= score("Wendy GREEN",
                        "W Greene")) {
                    return INCREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("initialsScore",
                "deletionScore, conflictThreshold, conflictScore, hmmNormBias") {
            @Override
            public Remedy check() {
                // Keeping the middle initial E. must score strictly above leaving it out, against
                // the same full target.
                if (score("John E. Diaz",
                        "John Edward Diaz")
                        <= score("John Diaz",
                        "John Edward Diaz")) {
                    return INCREASE;
                }
                // The strings are padded at both ends and around the pipe, and those spaces stay
                // in the field strings passed to NameBuilder.
                if (score(" THOMAS M|KOVACEVICH  ",
                        " MICHAEL |KOVALEVICH  ")
                        <= score(" THOMAS M |KOVACEVICH  ",
                        " THOMAS M |GENEVICH ")) {
                    return INCREASE;
                }
                if (score("MOHSIN|SHAMSI", "M S|ANDERSON")
                        >= score("MOHSIN|SHAMSI", "MUHSIN|ABU SAMIA")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("crossFieldMatchPenalty",
                "reorderPenalty, boostWeightAtBothEnds, initialsScore, conflictScore, deletionScore, hmmNormBias") {
            @Override
            public Remedy check() {
                // Every test in this check returns DECREASE. For example, V|THOMAS must score
                // strictly below THOMAS F|SIMS against THOMAS V|SIMS.
                if (score("JOHN B|HINSON",
                        "JOHN|HANSON")
                        <= score("JOHN B|HINSON",
                        "JOHN H|BEAN")) {
                    return DECREASE;
                }
                if (score("AUDREY M|SYLVIA", "MICHELE|SYLVIA")
                        <= score("AUDREY M|SYLVIA", "AUDREY|MARTIN")) {
                    return DECREASE;
                }

                if (score("THOMAS V|SIMS",
                        "V|THOMAS")
                        >= score("THOMAS V|SIMS",
                        "THOMAS F|SIMS")) {
                    return DECREASE;
                }
                if (score("THOMAS P|BOHLER",
                        "P|THOMAS")
                        >= score("THOMAS P|BOHLER",
                        "PAUL|BUEHLER")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("fieldConflictScore",
                "conflictScore") {
            public Remedy check() {
                // Value-only check: fieldConflictScore must stay strictly below conflictScore, and
                // equal values get DECREASE.
                if (readDouble("fieldConflictScore") >= readDouble("conflictScore")) {
                    return DECREASE;
                } else {
                    return OK;
                }
            }
        };

        new ParameterCheck("fieldDeletionScore",
                "deletionScore") {
            public Remedy check() {
                // Value-only check: fieldDeletionScore must be strictly above deletionScore, and
                // equal values get INCREASE.
                if (readDouble("fieldDeletionScore") > readDouble("deletionScore")) {
                    return OK;
                } else {
                    return INCREASE;
                }
            }
        };

        new ParameterCheck("fieldBlockedScore",
                "outOfOrderDeletionScore, initialsScore, crossFieldMatchPenalty, crossFieldInitialsPenalty, hmmNormBias") {
            @Override
            public Remedy check() {

                // The anchor score, John David|Something against John|David, is recomputed in each
                // test. It must sit strictly below the unfielded, extended, "John David|" and J
                // D|S variants, but strictly above John David|Filler.
                if (score("JOHN DAVID|PUNCH",
                        "J D P|SR")
                        >= score("JOHN DAVID|PUNCH",
                        "J D|P")) {
                    return DECREASE;
                }
                if (score("John David|Something", "John|David") >= score("John David Something", "John David")) {
                    return DECREASE;
                }
                if (score("John David|Something", "John|David") >= score("John David |Something Yardly", "John |David Yardly")) {
                    return DECREASE;
                }
                // "John David|" splits into the single field "John David" because the trailing
                // empty string is dropped; the pipe still sends it down the fielded path.
                if (score("John David|Something", "John|David") >= score("John David|Something", "John David|")) {
                    return DECREASE;
                }
                if (score("John David|Something", "John|David") <= score("John David|Something", "John David|Filler")) {
                    return INCREASE;
                }
                if (score("John David|Something", "John|David") >= score("J D|S", "J|D")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("crossFieldInitialsPenalty",
                "crossFieldMatchPenalty, reorderPenalty, boostWeightAtBothEnds, initialsScore, fieldBlockedScore, deletionScore, hmmNormBias") {
            @Override
            public Remedy check() {
                // CARMEN S|LOPEZ must score strictly above CARMEN|LOPEZ for CARMEN|SOTO-LOPEZ,
                // otherwise the penalty gets INCREASE.
                if (score("CARMEN|SOTO-LOPEZ",
                        "CARMEN S|LOPEZ")
                        <= score("CARMEN|SOTO-LOPEZ",
                        "CARMEN|LOPEZ")) {
                    return INCREASE;
                }
                if (score("CARL W|VINEYARD",
                        "CARLE V|WUFFMAN")
                        >= score("CARL W|VINEYARD",
                        "CARLE|VINYART")) {
                    return DECREASE;
                }
                // These targets begin with a space, which stays inside their first field after
                // splitting.
                if (score("MARY L|MAGRUDER", " MARY M|LAWSON")
                        >= score("MARY L|MAGRUDER", " MARY|MAGUIRE")) {
                    return DECREASE;
                }
                return OK;
            }
        }; // crossFieldInitialsPenalty

        new ParameterCheck("joinedTokenInitialsPenalty",
                "initialsScore, joinedTokenPenalty, hmmNormBias") {
            @Override
            public Remedy check() {
                // The two scores share no names: J Abd Allah against John Abdalah must strictly
                // exceed John A. against John Andrew Smith.
                if (score("J Abd Allah", "John Abdalah")
                        <= score("John A.", "John Andrew Smith")) {
                    return DECREASE;
                }
                if (score("PING HAU|LO", "FRANK P|LO")
                        >= score("PING HAU|LO", "PING HAN|LO")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("crossFieldMatchPenalty",
                "initialsScore, deletionScore, fieldBlockedScore, outOfOrderDeletionScore, hmmNormBias") {
            @Override
            public Remedy check() {
                // Second crossFieldMatchPenalty check. The swapped fields ZEDONG|MAO must beat
                // MAY|ZANDER, or the check returns INCREASE. Below, B|C must beat A|B for A B|C,
                // or it returns DECREASE.
                if (score("MAO|ZEDONG", "ZEDONG|MAO")
                        <= score("MAO|ZEDONG", "MAY|ZANDER")) {
                    return INCREASE;
                }
                if (score("MYRA|EDWARDS",
                        "MYRA E|PIERCE")
                        >= score("MYRA|EDWARDS",
                        "M P|EDWARDS")) {
                    return INCREASE;
                }
                if (score("A B|C", "A|B") >= score("A B|C", "B|C")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("initialAndSuffixScore",
                "initialsScore,hmmNormBias") {
            @Override
            public Remedy check() {
                // V. Dike must score strictly between D. Dike and Von Dike against Vandyke, which
                // bounds initialAndSuffixScore from both sides.
                if (score("Vandyke", "V. Dike")
                        <= score("Vandyke", "D. Dike")) {
                    return INCREASE;
                }
                if (score("Vandyke", "V. Dike")
                        >= score("Vandyke", "Von Dike")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("joinedTokenPenalty",
                "hmmNormBias") {
            @Override
            public Remedy check() {
                // The joined form VaDike must score strictly below the split form Van Dike.
                if (score("Vandyke", "VaDike")
                        >= score("Vandyke", "Van Dike")) {
                    return INCREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("nicknameOverrideScore",
                "initialsScore, hmmNormBias") {
            @Override
            public Remedy check() {
                // PEGGY A LEE must beat M A LEE in the full-name test, yet the bare nickname PEGGY
                // must score below the misspelling MARGRET.
                if (score("MARGARET A LEE", "M A LEE")
                        >= score("MARGARET A LEE", "PEGGY A LEE")) {
                    return INCREASE;
                }
                if (score("MARGARET", "PEGGY")
                        >= score("MARGARET", "MARGRET")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("reorderPenalty",
                "boostWeightAtBothEnds, initialsScore, deletionScore, crossFieldJoinPenalty, crossFieldMatchPenalty, hmmNormBias") {
            public Remedy check() {
                // The second target ends with a space after BERNARD. The boostWeightAtBothEnds
                // check reuses this same pair of scores but returns DECREASE on failure.
                if (score("WAYNE H|BERNARD", "HENRY|BERNARD")
                        <= score("WAYNE H|BERNARD", "R W|BERNARD ")) {
                    return INCREASE;
                }

                if (score("RICHARD SANTOS| DIAZ", "RICHARD| DIAZ")
                        >= score("RICHARD SANTOS| DIAZ", "RICHARD|SANTO DIAZ")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        // Another reorderPenalty check, with a different parameter list; its check always returns
        // OK.
        new ParameterCheck("reorderPenalty",
                "boostWeightAtBothEnds, outOfOrderDeletionScore, initialsScore") {
            public Remedy check() {
                return OK;
            }
        };

        // Second initialismScore check. Unlike the value check above, it scores names and only
        // ever returns DECREASE.
        new ParameterCheck("initialismScore",
                "hmmNormBias, initialsScore, fieldBlockedScore, crossFieldInitialsPenalty, deletionScore, crossFieldJoinPenalty, crossFieldJoinInitialPenalty, initialsDeletionPenalty") {
            public Remedy check() {

                if (score("ANNA|NEAL",
                        "THERESA AN N|GIBSON")
                        >= score("ANNA|NEAL",
                        "ANNA N|BRENNEMAN")) {
                    return DECREASE;
                }

                // The spaces around these pipes stay in the fields after splitting.
                if (score("DONALD | LA ROSE",
                        "DONALD LEON | AYTCH")
                        >= score("DONALD | LA ROSE",
                        "DANIEL | DE LA ROSA")) {
                    return DECREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("stuckInitialScore",
                "hmmNormBias, boostWeightAtBothEnds, deletionScore") {
            @Override
            public Remedy check() {
                // DAVIDK, with the initial joined to the given name, must score strictly between
                // DAVID|SMITH and DAVID K|SMITH.
                if (score("DAVID KEITH|SMITH", "DAVIDK|SMITH")
                        <= score("DAVID KEITH|SMITH", "DAVID|SMITH")) {
                    return INCREASE;
                }
                if (score("DAVID KEITH|SMITH", "DAVIDK|SMITH")
                        >= score("DAVID KEITH|SMITH", "DAVID K|SMITH")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("zho_zho.deletionScore",
                "reorderPenalty, boostWeightAtBothEnds, initialsScore, conflictThreshold, conflictScore, hmmNormBias") {
            @Override
            public Remedy check() {
                // Uses the eight-argument overload and writes out the person type on both sides.
                if (score("乔治・布什", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_PERSON,
                        "乔治・维・布什", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_PERSON)
                        <= score("乔治・布什", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_PERSON,
                        "乔治・布尔", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_PERSON)) {
                    return INCREASE;
                }
                // The second score mixes scripts: a Han-script Chinese source against a Latin
                // English target, each passed with its own language and script.
                if (score("威廉姆斯", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_PERSON,
                        "\u5e03\u840a\u6068\u30fb\u5a01\u5ec9\u59c6\u65af", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_PERSON)
                        >= score("威廉姆斯", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_PERSON,
                        "T. Williams", LanguageCode.ENGLISH, ISO15924.Latn, NEConstants.NE_TYPE_PERSON)) {
                    return DECREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("haniAbbreviationScore",
                "hmmNormBias, zho_zho.deletionScore") {
            @Override
            public Remedy check() {

                // Uses the default entity type NE_TYPE_PERSON. The bank test below uses NE_TYPE_ORGANIZATION. The
                // comparisons here are strict, so ties pass.
                if (score("田中", LanguageCode.CHINESE, ISO15924.Hani, "田井中彩智", LanguageCode.CHINESE, ISO15924.Hani)
                        > score("田中角", LanguageCode.CHINESE, ISO15924.Hani, "田中角荣", LanguageCode.CHINESE, ISO15924.Hani)) {
                    return DECREASE;
                }
                if (score("浦发银行", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "浦东发展银行", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION)
                        < score("浦发银行", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION,
                        "广发银行", LanguageCode.CHINESE, ISO15924.Hani, NEConstants.NE_TYPE_ORGANIZATION)) {
                    return INCREASE;
                }
                return OK;
            }
        };

        // The check always returns OK and runs no score test.
        new ParameterCheck("zho_eng.affixGlueThreshold",
                "hmmNormBias, deletionScore, outOfOrderDeletionScore") {
            @Override
            public Remedy check() {
                return OK;
            }
        };
        new ParameterCheck("boostWeightAtBothEnds",
                "reorderPenalty, initialsScore, deletionScore, crossFieldJoinPenalty, crossFieldMatchPenalty, hmmNormBias") {
            public Remedy check() {
                if (score("ANDRE ROBERT|CARRIERE", "ROBERT|CARRIER")
                        <= score("ANDRE ROBERT|CARRIERE", "ANDRE D|CARRIER")) {
                    return DECREASE;
                }
                if (score("WAYNE H|BERNARD", "HENRY|BERNARD")
                        <= score("WAYNE H|BERNARD", "R W|BERNARD ")) {
                    return DECREASE;
                }
                // The 1.01 factor requires a margin: the version with the differing token in the
                // middle must score at least 1% above the version with it at the end. If the end
                // version scores 0.80, the first needs at least 0.808 to pass.
                if (score("Muammar Nur Gaddaffi", "Muammar Herbert Gaddaffi")
                        < 1.01 * score("Muammar Gaddaffi Nur", "Muammar Gaddaffi Herbert")) {
                    return INCREASE;
                }

                if (score("Muammar Nur Gaddaffi", "Muammar H Gaddaffi")
                        < 1.01 * score("Muammar Gaddaffi Nur", "Muammar Gaddaffi H")) {
                    return INCREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("reorderCorrection",
                "reorderPenalty, boostWeightAtBothEnds") {
            public Remedy check() {
                // Both targets hold the same four tokens. Moving whole blocks, CCCCC DDDDD before
                // AAAAA BBBBB, must score strictly above interleaving them.
                if (score("AAAAA BBBBB CCCCC DDDDD", "CCCCC DDDDD AAAAA BBBBB")
                        <= score("AAAAA BBBBB CCCCC DDDDD", "CCCCC AAAAA DDDDD BBBBB")) {
                    return INCREASE;
                }
                return OK;
            }
        };

        new ParameterCheck("truncationScorerBias", "hmmNormBias") {
            @Override
            public Remedy check() {
                // The truncated Willia must score strictly between the distant Wellem and the
                // one-letter deletion Wiliam.
                if (score("William", "Willia")
                        <= score("William", "Wellem")) {
                    return DECREASE;
                }
                if (score("William", "Willia")
                        >= score("William", "Wiliam")) {
                    return INCREASE;
                }
                return OK;
            }
        };
        new ParameterCheck("adjustOneSidedDeletionScores", "hmmNormBias") {
            public Remedy check() {
                // The left pair is five tokens against two, with both target tokens in the source.
                // The right pair is three against three, with two tokens shared. The left score
                // must be strictly higher or the check returns INCREASE.
                if (score("One Two Three Four Five",
                        "Two Four")
                        <= score("One Two Four",
                        "Two Three Four")) {
                    return INCREASE;
                }
                return OK;
            }
        };
    }

    /**
     * Concatenates the names returned by each calculateFinalBiases call, in call order. With
     * updateValues true, each call writes its values before the next call starts.
     */
    protected List<String> checkFinalBias(boolean updateValues) {
        List<String> updatedFinalBiases = new ArrayList<>();
        // Only the Arabic pair goes through the explicit-profile overload with an entity type. The
        // Arabic and Chinese calls pass ENGLISH as language of origin; the rest use UNKNOWN.
        updatedFinalBiases.addAll(calculateFinalBiases("ara:eng_eng", LanguageCode.ARABIC, ISO15924.Arab, NEConstants.NE_TYPE_PERSON, LanguageCode.ENGLISH, "\u0633\u062a\u0650\u064a\u0641 \u0648\u0650\u064a\u0644\u0652\u0633\u064f\u0648\u0646", "\u0633\u062a\u0650\u064a\u0641 \u0648\u0650\u0646\u0652\u0633\u062a\u064f\u0648\u0646", "Steve Wilson", "Steve Winston", updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.CHINESE, ISO15924.Hani, "\u53f2\u5e1d\u592b\u30fb\u5384\u6587", "\u53f2\u8482\u592b\u30fb\u5c14\u6e29", "Steve Even", "Steve Erwin", LanguageCode.ENGLISH, updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.JAPANESE, ISO15924.Jpan, "佐藤亮介", "佐藤裕介", "Satou Ryousuke", "Satou Yuusuke", updateValues));

        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.KOREAN, ISO15924.Hang, "김정현", "림종현", "Kim Jeonghyeon", "Rim Jonghyeon", updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.PUSHTO, ISO15924.Arab, "\u0627\u0628\u0648 \u062d\u0646\u064a\u0641\u0647", "\u0627\u0628\u0648 \u062d\u062f\u064a\u0642\u0647", "Abu Hanayfah", "Abu Hadiqah", updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.RUSSIAN, ISO15924.Cyrl, "Милошев Иванов", "Милослав Иванов", "Miloshev Ivanov", "Miloslav Ivanov", updateValues));
        // The Spanish native strings are identical to the English ones; only the language tag
        // differs between the pairs.
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.SPANISH, ISO15924.Latn, "Roburto Mancini", "Robert Manchini", "Roburto Mancini", "Robert Manchini", updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.WESTERN_FARSI, ISO15924.Arab, "\u0633\u0639\u06cc\u062f \u0645\u0631\u062a\u0636\u0648\u06cc", "\u0635\u0627\u062f\u0642 \u0645\u0631\u062a\u0636\u0648\u06cc", "Sa'id Mortazavi", "Sadeq Mortazavi", updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.THAI, ISO15924.Thai, "กรณี อรรถสิทธิ์", "ฆรณี อรรถสิทธิ์", "Korani Atthasit", "Khorani Atthasit", updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.GREEK, ISO15924.Grek, "\u039a\u03bb\u03ac\u03bf\u03c5\u03c2 \u0395\u03b2\u03bd\u03b5\u03c1", "\u039a\u03bb\u03ac\u03bf\u03c5\u03c2 \u0388\u03bc\u03c0\u03bd\u03b5\u03c1", "Klaus Evner", "Klaus Ember", updateValues));
        updatedFinalBiases.addAll(calculateFinalBiases(LanguageCode.HUNGARIAN, ISO15924.Latn, "Zsófia Sárközi", "Sófi Sárközy", "Sophia Sarkozi", "Sophie Sarkozy", updateValues));
        return updatedFinalBiases;
    }


}
