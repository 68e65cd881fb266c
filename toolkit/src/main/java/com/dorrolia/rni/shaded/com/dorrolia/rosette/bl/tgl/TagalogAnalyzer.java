package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tgl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An {@link Analyzer} that augments the capabilities of Tagalog.
 * When an analysis is not available for a token, it attempts to
 * produce an analysis in the order of:
 * <ul>
 * <li>English</li>
 * <li>Removal of hyphenated prefixes, followed by Tagalog</li>
 * <li>Hyphen-separated English, with TAGALOG_PREFIXES removed</li>
 * <li>All-lowercase, as the lemma</li>
 * </ul>
 */
public class TagalogAnalyzer implements Analyzer {
    /**
     * Entries are all lowercase. The prefixed-Tagalog path lowercases the first hyphen component
     * before lookup. The hyphen-separated English path compares components as they are.
     */
    private static final Set<String> TAGALOG_PREFIXES = Set.of(
            "de",
            "i",
            "ikapag",
            "ipag",
            "ka",
            "kaka",
            "ma",
            "mag",
            "magi",
            "magka",
            "magkaka",
            "magpa",
            "magpaka",
            "mai",
            "makipag",
            "mang",
            "mapag",
            "nag",
            "nagi",
            "nagka",
            "nagkaka",
            "naka",
            "nakakapag",
            "nakikipag",
            "pa"
    );
    private final Analyzer delegate;
    private final Analyzer englishAnalyzer;

    public TagalogAnalyzer(Analyzer delegate, Analyzer englishAnalyzer) {
        this.delegate = delegate;
        this.englishAnalyzer = englishAnalyzer;
    }

    @Override
    public void analyze(List<Token> tokens) {
        // The delegate runs over the whole list first. The fallbacks below only fill tokens whose
        // first analysis still has no lemma.
        delegate.analyze(tokens);
        for (Token token : tokens) {
            analyze0(token);
        }
    }

    private void analyze0(Token token) {
        Analysis[] analyses = token.getAnalyses();
        // Tokens the delegate already lemmatized are left untouched. Otherwise each fallback
        // either sets a lemma and stops, or falls through to the next one.
        if ((analyses == null || analyses.length == 0) || analyses[0].getLemma() == null) {
            // The first try is English.
            if (analyzeAsEnglish(token, analyses)) {
                return;
            }

            // Hyphen handling is tried only after the whole surface form fails as English.
            if (token.toString().contains("-")) {
                if (analyzeHyphenated(token, analyses, token.toString())) {
                    return;
                }
            }

            // Resort to just lowercasing the input and using it for the lemma.
            setLemma(token, analyses, token.toString().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Analyzes a token as English.
     * If English analyses are unavailable or unreliable, return false, otherwise returns true.
     * @param token The token currently being analyzed. Cloned for purposes of analyzing.
     * @param analyses The analyses set on the token currently being analyzed.
     * @return whether English analysis led to usable lemma.
     */
    private boolean analyzeAsEnglish(Token token, Analysis[] analyses) {
        // The English analyzer works on a clone with cleared analyses, so its results never land
        // on the Tagalog token unless judged confident.
        Token englishToken = (Token) (token.clone());
        englishToken.setAnalyses(null);
        englishAnalyzer.analyze(englishToken);
        Analysis[] englishAnalyses = englishToken.getAnalyses();
        if (englishAnalyses != null && englishAnalyses.length != 0) {
            Analysis englishAnalysis = englishAnalyses[0];
            String englishLemma = englishAnalysis.getLemma();
            if (englishLemma == null) {
                return false;
            }
            final boolean confident;
            // A BL1 analysis whose raw string carries "[+guessed]" or "[+open]" does not count as
            // a confident lemma. The caller then moves on to the next strategy.
            if (englishAnalysis instanceof Bl1Analysis) {
                String rawAnalysisString = ((Bl1Analysis) englishAnalysis).getRawAnalysisString();
                confident = !(rawAnalysisString.contains("[+guessed]")
                        || rawAnalysisString.contains("[+open]"));
            } else {
                // If an English analysis is confirmed to exist and is of some other class, we trust the analysis.
                confident = true;
            }
            if (confident) {
                setLemma(token, analyses, englishLemma.toLowerCase(Locale.ROOT));
                return true;
            }
        }
        return false;
    }

    /**
     * Handles analysis of words that may have hyphens.
     * @param token The token to set analyses on.
     * @param analyses The analyses array already set on the token.
     * @param surfaceForm The surface text of the token.
     * @return Whether the analysis succeeded.
     */
    private boolean analyzeHyphenated(Token token, Analysis[] analyses, String surfaceForm) {
        // A limit of -1 keeps empty components, e.g. "mag-" splits into ["mag", ""] and "-x" into
        // ["", "x"].
        String[] divided = surfaceForm.split("-", -1);
        // The prefixed-Tagalog reading is tried first; the English split runs only when it returns
        // false.
        return analyzeAsPrefixedTagalog(token, analyses, divided)
                || analyzeAsEnglish(token, analyses, divided);
    }

    /**
     * Analyzes an array of words assuming that the first is a Tagalog prefix
     * that can be removed.
     * If the remainder yields a lemma, then we take the lemma and apply it.
     * @param token The token to set analyses on.
     * @param analyses The analyses array already set on the token.
     * @param divided The components separated by hyphens.
     * @return Whether the analysis succeeded.
     */
    private boolean analyzeAsPrefixedTagalog(Token token, Analysis[] analyses, String[] divided) {
        if (!TAGALOG_PREFIXES.contains(divided[0].toLowerCase(Locale.ROOT))) {
            return false;
        }

        // Rejoins the rest with hyphens, e.g. "mag-ice-cream" gives "ice-cream".
        StringBuilder unprefixedSurfaceForm = new StringBuilder();
        for (int i = 1; i < divided.length; i++) {
            if (i != 1) {
                unprefixedSurfaceForm.append('-');
            }
            unprefixedSurfaceForm.append(divided[i]);
        }
        Token unprefixedToken = new Token(unprefixedSurfaceForm.toString());
        // Recursion runs the full chain on the remainder, so further hyphenated prefixes are
        // stripped in turn. Because that chain ends by setting the lowercased surface as lemma,
        // this path normally succeeds once the prefix matches.
        analyze(unprefixedToken);
        Analysis[] unprefixedAnalyses = unprefixedToken.getAnalyses();
        if (unprefixedAnalyses == null || unprefixedAnalyses.length == 0) {
            return false;
        }
        String unprefixedLemma = unprefixedAnalyses[0].getLemma();
        if (unprefixedLemma == null) {
            return false;
        }
        setLemma(token, analyses, unprefixedLemma);
        return true;
    }

    /**
     * Analyzes an array of words assuming that all words are English,
     * skipping leading Tagalog prefixes.
     * Returns false if any remaining component has no confident English analysis.
     * @param token The token to set analyses on.
     * @param analyses The analyses array already set on the token.
     * @param divided The components separated by hyphens.
     * @return Whether the analysis succeeded.
     */
    private boolean analyzeAsEnglish(
            Token token,
            Analysis[] analyses,
            String[] divided) {
        // Do analyses individually.
        StringBuilder englishLemmaBuilder = new StringBuilder();
        for (String component : divided) {
            // Prefixes are skipped only while nothing has been kept yet. After the first kept
            // component, every component is analyzed, even a listed prefix.
            if (englishLemmaBuilder.length() != 0 || !TAGALOG_PREFIXES.contains(component)) {
                if (englishLemmaBuilder.length() != 0) {
                    englishLemmaBuilder.append('-');
                }
                Token englishToken = new Token(component);
                // Each component must get a confident English lemma, or the whole split fails.
                // Passing null analyses makes setLemma give the component token a fresh analysis.
                if (!analyzeAsEnglish(englishToken, null)) {
                    return false;
                }
                Analysis[] englishAnalyses = englishToken.getAnalyses();
                if (englishAnalyses == null || englishAnalyses.length == 0 || englishAnalyses[0].getLemma() == null) {
                    englishLemmaBuilder.append(component);
                } else {
                    englishLemmaBuilder.append(englishAnalyses[0].getLemma());
                }
            }
        }
        setLemma(token, analyses, englishLemmaBuilder.toString().toLowerCase(Locale.ROOT));
        return true;
    }

    /**
     * Sets up the lemma.
     * @param token The token to set analyses on.
     * @param analyses The analyses array already set on the token.
     * @param lemma the lemma to set
     */
    private void setLemma(Token token, Analysis[] analyses, String lemma) {
        // With no prior analyses, a single new Analysis is installed. Otherwise the first existing
        // analysis is overwritten in place.
        if (analyses == null || analyses.length == 0) {
            token.setAnalyses(new Analysis[] {new Analysis()});
        }
        token.getAnalyses()[0].setLemma(lemma);
    }

    @Override
    public void analyze(Token token) {
        // A single token goes through the same delegate-then-fallback path as a list.
        analyze(List.of(token));
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        if (delegate.supportsDisambiguation()) {
            delegate.disambiguate(tokens);
        }
    }

    @Override
    public boolean supportsDisambiguation() {
        return delegate.supportsDisambiguation();
    }

    @Override
    public LanguageCode language() {
        return delegate.language();
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
