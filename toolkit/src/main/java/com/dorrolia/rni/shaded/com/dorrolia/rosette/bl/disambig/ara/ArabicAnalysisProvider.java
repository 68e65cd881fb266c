package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.ara;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.APOS;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalyzerInner;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicTransforms;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.DisambiguatableAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.AnalysisProvider;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.util.LanguageCode;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sequentially invoked {@code AnalysisProvider} class taking in blocks of Tokens per sentence. Some of the Tokens may already have
 * an existing Analysis to be selected, and all of the Tokens may already have a list of Analysis from another analyzer.
 */
public class ArabicAnalysisProvider implements AnalysisProvider {

    /**
     * The analyzer, created by {@link #initialize()} when a dictionary directory is set.
     */
    private ArabicAnalyzerInner arabicAnalyzer;

    /**
     * The location of the analyzer's dictionary files on the filesystem.
     */
    private Path dictionaryDirectory;

    /**
     * The license file to use.
     */
    private Path licenseFile;

    /**
     * If true, a token whose selected analysis can't be found does not mark
     * the sentence as bad. Set via {@link #setDontSeekCorrectSolution};
     * {@link ArabicRuntime} sets it to true.
     */
    private boolean dontSeekCorrectSolution;

    /**
     * Handles Arabic-specific normalizations.
     */
    private final ArabicTransforms transforms = new ArabicTransforms();

    // Metering
    private int badSentenceCount;
    private int tokensCount;
    private int tokensProcessedCount;
    private int badSentenceTokensCondemnedCount;
    private int tokensProcessedNotUsed;
    private int sentenceCount;
    private int analysisCount;
    private int analysisDupDiscardedCount;
    private int analysisSelectedCount;
    private int analysisMovedCount;
    private int analysisPassedCount;
    private int analysisPruneDiscardedCount;

    /**
     * Whether cased analyses are mapped to or pruned in favor of a matching uncased analysis.
     */
    private static final boolean PRUNING_ENABLED = true;

    private static final Logger LOG = LoggerFactory.getLogger(ArabicAnalysisProvider.class);

    /**
     * With no dictionary directory, the analyzer stays null and provideAnalyses keeps whatever
     * analyses the tokens already carry.
     */
    @PostConstruct
    public void initialize() {
        if (dictionaryDirectory == null) {
            return;
        }
        // Dictionaries are read from a subdirectory named by the ISO 639-3 code for Arabic.
        final Path dir = dictionaryDirectory.resolve(LanguageCode.ARABIC.ISO639_3());
        try {
            arabicAnalyzer = new ArabicAnalyzerInner(dir, false);
        } catch (IOException | Take5Exception | RosetteException e) {
            // Checked failures are rethrown unchecked, so a bad dictionary stops startup instead
            // of leaving a null analyzer.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clearMeters() {
        //Metering
        badSentenceCount = 0;
        tokensCount = 0;
        tokensProcessedCount = 0;
        badSentenceTokensCondemnedCount = 0;
        tokensProcessedNotUsed = 0;
        sentenceCount = 0;
        analysisCount = 0;
        analysisDupDiscardedCount = 0;

        analysisSelectedCount = 0;
        analysisMovedCount = 0;
        analysisPassedCount = 0;
        analysisPruneDiscardedCount = 0;
    }

    @Override
    public boolean provideAnalyses(List<Token> tokens) {

        // Nothing breaks out of the token loop, so this ends equal to tokens.size().
        int tokensProcessedHere = 0;
        boolean sentenceBad = false;

        sentenceCount++;
        tokensCount += tokens.size();
        for (Token t : tokens) {
            tokensProcessedHere++;

            // Figure out which external Analysis was selected by the corpus training set.
            String correctTagList = "!no analysis selected!";
            // The selected analysis must be a DisambiguatableAnalysis, or this cast throws.
            final DisambiguatableAnalysis selectedAnalysis = (DisambiguatableAnalysis) t.getSelectedAnalysis();

            if (selectedAnalysis != null) {
                // With no selection, the placeholder text is what gets compared against each
                // analysis's characteristic string.
                correctTagList = selectedAnalysis.characteristicString();
            }
            String aTokenText = new String(t.getSurfaceChars(), t.getSurfaceStart(), t.getLength());

            // Normalize before analyzing.
            String normalized = transforms.normalize(aTokenText, false);

            try {
                if (arabicAnalyzer != null) {
                    // This replaces any analyses already on the token with fresh ones from the
                    // analyzer.
                    List<ArabicAnalysis> alternatives = arabicAnalyzer.analyze3(normalized, true, true);
                    t.setAnalyses(alternatives.toArray(new Analysis[0]));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Dedup, and find correct one.
            List<ArabicAnalysis> analyses = new ArrayList<>();
            ArabicAnalysis correctAnalysis = null;
            // Duplicates are detected with equals, keeping the first occurrence and the original
            // order. The check is quadratic in the number of analyses.
            for (Analysis aAnalysis : t.getAnalyses()) {
                final ArabicAnalysis an = (ArabicAnalysis) aAnalysis;
                analysisCount++;

                if (analyses.contains(an)) {
                    //Metering
                    analysisDupDiscardedCount++;
                } else {
                    analyses.add(an);

                    // Only the first match is taken as correct.
                    if (correctAnalysis == null && an.characteristicString().contentEquals(correctTagList)) {
                        correctAnalysis = an;

                        //Metering
                        analysisSelectedCount++;
                    }
                }
            }

            List<ArabicAnalysis> survivingAnalyses = new ArrayList<>();
            for (final ArabicAnalysis an : analyses) {
                // Identity comparison is enough here, because correctAnalysis is always one of the
                // elements in the list.
                final boolean thisIsCorrectAnalysis = correctAnalysis == an;

                // A non-null result means this cased analysis has an uncased twin, so it does not
                // survive itself.
                ArabicAnalysis mappedTo = findUncasedBase(an, analyses, thisIsCorrectAnalysis);

                if (mappedTo == null) {
                    //Metering
                    analysisPassedCount++;

                    // Keep it, as is
                    survivingAnalyses.add(an);
                } else if (thisIsCorrectAnalysis) {
                    // The correct analysis is replaced by its uncased twin. Since correctAnalysis
                    // changes mid-loop, a twin that comes later in the list is then checked as the
                    // correct one.
                    correctAnalysis = mappedTo;

                    //Metering
                    analysisMovedCount++;
                } else {
                    //Metering
                    analysisPruneDiscardedCount++;
                }
            }

            // Replace the token's analyses with the surviving ones.
            t.setAnalyses(survivingAnalyses.toArray(new ArabicAnalysis[0]));

            // The selected analysis is always either a survivor or a twin that itself survives.
            if (correctAnalysis != null) {
                t.setSelectedAnalysis(correctAnalysis);
            } else if (!dontSeekCorrectSolution) {
                // Can't find the analysis indicated as selected: report the sentence bad.
                LOG.warn("Can't find indicated analysis for token \"{}\"", aTokenText);

                // Actual control flag
                sentenceBad = true;
            }
        } // end token loop

        // Metering, once per sentence: a bad sentence's tokens count as not used, not as used.
        if (sentenceBad) {
            badSentenceCount++; // per sentence metering
            badSentenceTokensCondemnedCount += tokens.size();
            tokensProcessedNotUsed += tokensProcessedHere;
        } else {
            tokensProcessedCount += tokensProcessedHere;
        }

        // When dontSeekCorrectSolution is true, sentenceBad is never set, so this always returns
        // true.
        return !sentenceBad;
    }

    @Override
    public void reportMeters() {
        LOG.info("Sentences: total {}, bad (can't find at least 1 selected analysis) {}", sentenceCount, badSentenceCount);
        LOG.info("Tokens: total {}, Processed and used {}, Processed and not used {}, Skipped for bad sentence {}", tokensCount, tokensProcessedCount,
                tokensProcessedNotUsed, badSentenceTokensCondemnedCount);
        LOG.info("Analyses: total {}; Passed unchanged {}, selected {}, prune-moved {}; Discarded dups: identical {}, rejected to uncased {}.", analysisCount,
                analysisPassedCount, analysisSelectedCount, analysisMovedCount, analysisDupDiscardedCount, analysisPruneDiscardedCount);
    }

    /**
     * The location of the analyzer's dictionary files on the filesystem.
     * @return the dictionary directory
     */
    public Path getDictionaryDirectory() {
        return dictionaryDirectory;
    }

    /**
     * The location of the analyzer's dictionary files on the filesystem.
     * @param dictionaryDirectory the dictionary directory
     */
    public void setDictionaryDirectory(Path dictionaryDirectory) {
        this.dictionaryDirectory = dictionaryDirectory;
    }

    /**
     * The license file to use.
     * @return the path to the file.
     */
    public Path getLicenseFile() {
        return licenseFile;
    }

    /**
     * The license file to use.
     * @param licenseFile the path to the file.
     */
    public void setLicenseFile(Path licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * Set this to true so that a token whose selected analysis can't be found
     * does not mark its sentence as bad.
     *
     * @param b the new value
     */
    public void setDontSeekCorrectSolution(boolean b) {
        this.dontSeekCorrectSolution = b;
    }

    /**
     * Find another, uncased analysis that equals the given analysis but for case.
     *
     * @param selectedBw selected morphological analysis
     * @param allBw all analyses of the token
     * @param isCorrectAnalysis whether the given analysis is the correct one
     * @return the matching uncased analysis, or null
     */
    private static ArabicAnalysis findUncasedBase(ArabicAnalysis selectedBw, List<ArabicAnalysis> allBw, boolean isCorrectAnalysis) {
        // There are three early outs: analyses tagged as having no case, uncased analyses that are
        // not the correct one, and genitive case after a PREP prefix tag. All three keep the
        // analysis as it is.
        if (selectedBw.getNnullCaseTag()) { // short-circuit if "no case" tag
            return null;
        }

        final APOS casing = selectedBw.getCasing();

        // An uncased analysis is only mapped when it is the correct one
        if (casing == null && !isCorrectAnalysis) {
            return null;
        }

        // Genitive case after a preposition is kept
        if ((casing == APOS.CASE_DEF_GEN || casing == APOS.CASE_INDEF_GEN)
                && selectedBw.getPrefixTags().contains(APOS.PREP)) {
            return null;
        }

        // The first uncased twin in list order wins, and the identity check keeps the analysis
        // from matching itself.
        for (final ArabicAnalysis other : allBw) {
            if (other != selectedBw && other.getCasing() == null && selectedBw.equalsButForCase(other)) {
                return other;
            }
        }

        return null;
    }
}
