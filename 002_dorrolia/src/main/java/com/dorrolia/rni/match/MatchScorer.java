/*
 * Scores how alike two names, two dates or two addresses are, giving results whose scores run from
 * 0.0 to 1.0. For names, getResult checks that the pair of text domains is supported and completes
 * both names. It then wraps the first name in a CachedScorer, which picks one language-pair
 * pipeline in makeScorers, caches it per target ScorerKey, and applies override, same-data and
 * perfect-match corrections. Each pipeline is a ReorderingNameScorer built from ordered token and
 * sub-name scorers, many of them sharing HMM operators that are loaded lazily into static fields
 * under a class-wide lock. A native handle made in the constructor backs the JNI token scorers and
 * is released by close. Dates go to a DateScorer and addresses to a newly built
 * BasicAddressScorer.
 */
package com.dorrolia.rni.match;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ProfileDefinitions;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.rni.index.internal.FullnameScoreOverride;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.AddressMatchResult;
import com.dorrolia.rni.match.internal.AddressTokenOverrideScorer;
import com.dorrolia.rni.match.internal.BasicAddressScorer;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rni.match.internal.CompleteAddressSpec;
import com.dorrolia.rni.match.internal.DataTargetType;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.DateScorer;
import com.dorrolia.rni.match.internal.EditDistanceTokenScorer;
import com.dorrolia.rni.match.internal.EmbeddingTokenScorer;
import com.dorrolia.rni.match.internal.ExactMatchSubNameScorer;
import com.dorrolia.rni.match.internal.ExactMatchTokenScorer;
import com.dorrolia.rni.match.internal.ExpansionWrappedTokenScorer;
import com.dorrolia.rni.match.internal.HMMTokenScorer;
import com.dorrolia.rni.match.internal.HMMTokenScorer.Ordering;
import com.dorrolia.rni.match.internal.HaniAbbreviationScorer;
import com.dorrolia.rni.match.internal.IdentifierEditDistanceTokenScorer;
import com.dorrolia.rni.match.internal.InitialSubNameScorer;
import com.dorrolia.rni.match.internal.InitialTokenScorer;
import com.dorrolia.rni.match.internal.JNI;
import com.dorrolia.rni.match.internal.JNITokenScorer;
import com.dorrolia.rni.match.internal.JaccardTokenScorer;
import com.dorrolia.rni.match.internal.LogTokenScorer;
import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultTuple;
import com.dorrolia.rni.match.internal.NameScorer;
import com.dorrolia.rni.match.internal.RealWorldIdNameScorer;
import com.dorrolia.rni.match.internal.RemoteTokenScorer;
import com.dorrolia.rni.match.internal.RemoteTokenScorerResources;
import com.dorrolia.rni.match.internal.ReorderingNameScorer;
import com.dorrolia.rni.match.internal.Seq2SeqTokenScorer;
import com.dorrolia.rni.match.internal.SimpleMatchResult;
import com.dorrolia.rni.match.internal.StuckInitialSubNameScorer;
import com.dorrolia.rni.match.internal.SubNameScorer;
import com.dorrolia.rni.match.internal.TokenOverrideScorer;
import com.dorrolia.rni.match.internal.TokenScorer;
import com.dorrolia.rni.match.internal.TruncationTokenScorer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The MatchScorer is the main class for scoring the similarity of names and other entities.
 * See {@link #score(Name, Name)}.  It aggregates all of the various match scoring functions.
 * The methods enter the scoring functions through a central <code>getResult</code>
 * method ({@link #getResult(Name, Name)}) which coordinates access to all of the different
 * scoring functions.
 * </p>
 *
 * Currently supported entities include names (individuals,
 * organizations, locations, etc.), addresses and dates.
 */
public class MatchScorer implements CloseableThrowsNothing {
    private static final Logger LOG = LoggerFactory.getLogger(MatchScorer.class);
    /**
     * When the PURE_JAVA property is true, the constructor skips creating the native scorer and
     * leaves the handle at 0, so close and finalize have no native state to destroy; the property
     * defaults to false.
     */
    private static final boolean PURE_JAVA = ImmutableProperties.get(
            "PURE_JAVA", false);

    /**
     * Parameters for MatchScorer.
     */
    public static class Params extends StaticParameterSet {
        /**
         * When set, a pair where both names are exactly English gets a JaccardTokenScorer instead
         * of the HMM, truncation and expansion-wrapped scorers in newEngEngReorderingNameScorer.
         */
        boolean engEngFastMode;
        /**
         * Fraction in [0, 1] of the gap up to 1.0 that is given back when query and target have
         * identical data but an unknown-field match still lowered the score; 0 leaves that lower
         * score unchanged.
         */
        double sameNameUnknownFieldMatchInterpolator;
        /**
         * Multiplier used when a pipeline scores 1.0 but the two names are not equal for a perfect
         * match, so such a pair lands just under a true exact match.
         */
        double notExactMatchPenalty;
        /**
         * Multiplier used instead of notExactMatchPenalty when both names are Japanese, both
         * completed strings are in Han script and the strings differ.
         */
        double kanjiMismatchPenalty;
        /**
         * When set, a LogTokenScorer is appended to the Japanese-English token scorer list after
         * the override scorer.
         */
        boolean enableTokenPairLogging;
        /**
         * Only consulted when enableRemoteTokenScorer is off; it replaces the Japanese-English HMM
         * scorers with a sequence-to-sequence model read from files under btRoot.
         */
        boolean enableSeq2SeqTokenScorer;
        /** Enable the remote token scorer. **/
        boolean enableRemoteTokenScorer;

        /**
         * Reads each value from the active profile. Both penalties are bounded to [0.0,
         * 0.9999999999], so multiplying a score of 1.0 by either one gives less than 1.0. The
         * interpolator is bounded to [0.0, 1.0], so interpolating can never push a score past 1.0.
         */
        @Override
        protected void setUp() {
            this.engEngFastMode = this.getBoolean("engEngFastMode");
            this.sameNameUnknownFieldMatchInterpolator = this.getDouble("sameNameUnknownFieldMatchInterpolator", 0.0, 1.0);
            this.notExactMatchPenalty = this.getDouble("notExactMatchPenalty", 0.0, 0.9999999999);
            this.kanjiMismatchPenalty = this.getDouble("kanjiMismatchPenalty", 0.0, 0.9999999999);
            this.enableTokenPairLogging = this.getBoolean("enableTokenPairLogging");
            this.enableSeq2SeqTokenScorer = this.getBoolean("enableSeq2SeqTokenScorer");
            this.enableRemoteTokenScorer = this.getBoolean("enableRemoteTokenScorer");
        }
    }

    /**
     * Read once for the class, so every MatchScorer instance uses these values, whichever universe
     * it was built with or a call passes in.
     */
    private static final Params PARAM =
            ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Multiplier applied by both Chinese-English wrappers in makeScorers. For example, an inner
     * score of 1.0 becomes 0.99 before CachedScorer.getResult applies its same-data and
     * perfect-match corrections.
     */
    private static final double ZHO_ENG_PENALTY = 0.99;

    /**
     * Result returned by a scorer.  This result can take several
     * specific sub-types.
     *
     * @param <T> the type being scored.
     */
    public interface Result<T> {
        double getScore();
    }

    /**
     * Base level interface for scorer.  This subtree of the API handles names, dates and addresses.
     * @param <T> the object type this scorer consumes.
     */
    public interface Scorer<T> extends CloseableThrowsNothing {
        /**
         * Scores the argument against whatever the implementation holds fixed, such as the cached
         * query name, the source date or the completed source address.
         */
        Result<T> getResult(T t) throws NameMatchingException;

        /**
         * Keeps only the numeric score of getResult, so any exception thrown by getResult
         * propagates unchanged.
         */
        default double score(T t) throws NameMatchingException {
            return getResult(t).getScore();
        }

        /**
         * Checks if a name is from a supported text domain.  Name matching is one field entity where
         * different text domains are not all compatible with each other.
         * @param e any {@code Name}.
         * @return {@code true} if this name is from a supported text domain for this scorer.
         */
        default boolean supportedTextDomain(T e) {
            // Accepts every input unless an implementation narrows it; CachedScorer restricts it
            // to the domains that are paired with its query's domain.
            return true;
        }

        /**
         * Close this scorer.
         */
        @Override
        default void close() {
        }
    }

    /**
     * HMM models shared by every instance. Each is null until its ensureStaticObjectsFor... loader
     * assigns it and sets the matching flag. Several fields load the same Latin-to-Latin model
     * file, but each is a separate Operator object.
     */
    private static Operator operatorEngEngHMM;
    private static Operator operatorJpnEngHMM;
    private static Operator operatorZhoEngHMMForeign;
    private static Operator operatorKorEngHMM;
    private static Operator operatorKorEngHMMLocNative;
    private static Operator operatorKorKorHMM;
    private static Operator operatorRusEngHMM;
    private static Operator operatorRusEngHMMNative;
    private static Operator operatorRusRusHMM;
    private static Operator operatorThaThaHMM;
    private static Operator operatorThaEngHMM;
    private static Operator operatorEllEllHMM;
    private static Operator operatorEllEngHMM;
    private static Operator operatorHebEngHMM;
    private static Operator operatorHebHebHMM;
    private static Operator operatorHunEngHMM;
    private static Operator operatorHunHunHMM;
    private static Operator operatorMyaMyaHMM;
    private static Operator operatorMyaEngHMM;
    private static Operator operatorAraEngHMM;
    private static Operator operatorVieVieHMM;
    private static Operator operatorVieEngHMM;

    //Internal orderings
    private static Ordering operatorZhoEngHMMOrdering;
    /**
     * Written together with their operators during loading. newZhoEngReorderingNameScorer and
     * newRusEngReorderingNameScorer read these fields instead of using fixed Ordering values.
     */
    private static Ordering operatorRusEngHMMOrdering;
    private static Ordering operatorRusEngHMMNativeOrdering;

    /**
     * Flags for double-checked loading. Each is volatile and is set only after its operators (and
     * orderings) have been assigned inside the synchronized block, so a thread that reads true
     * also sees those assignments.
     */
    private static volatile boolean engEngLoaded;
    private static volatile boolean jpnEngLoaded;
    private static volatile boolean zhoEngLoaded;
    private static volatile boolean korEngLoaded;
    private static volatile boolean korKorLoaded;
    private static volatile boolean rusEngLoaded;
    private static volatile boolean rusRusLoaded;
    private static volatile boolean thaThaLoaded;
    private static volatile boolean thaEngLoaded;
    private static volatile boolean ellEllLoaded;
    private static volatile boolean ellEngLoaded;
    private static volatile boolean hunEngLoaded;
    private static volatile boolean hunHunLoaded;
    private static volatile boolean myaMyaLoaded;
    private static volatile boolean myaEngLoaded;
    private static volatile boolean araEngLoaded;
    private static volatile boolean hebEngLoaded;
    private static volatile boolean hebHebLoaded;
    private static volatile boolean vieEngLoaded;
    private static volatile boolean vieVieLoaded;

    /**
     * Languages routed as English in makeScorers; for example, a French query against a Spanish
     * target falls through to the English-English pipeline. Vietnamese is in this set. A
     * Vietnamese query therefore takes the English-like branch against a Korean or Japanese
     * target. It reaches the Vietnamese branches only when the other side is Vietnamese or
     * English-like.
     */
    private static final Set<LanguageCode> LANG_TREATED_AS_ENG =
            EnumSet.of(LanguageCode.ENGLISH, LanguageCode.FRENCH, LanguageCode.GERMAN,
                    LanguageCode.ITALIAN, LanguageCode.PORTUGUESE,
                    LanguageCode.SPANISH, LanguageCode.VIETNAMESE);

    /**
     * Languages grouped with Arabic in makeScorers. Any pair drawn from this set and Arabic uses
     * the JNI-based Arabic pipeline. A foreign-origin name in this group, matched against an
     * English-like name, uses the English-English pipeline instead.
     */
    private static final Set<LanguageCode> LANG_TREATED_AS_FAS =
        EnumSet.of(LanguageCode.WESTERN_FARSI, LanguageCode.PERSIAN, LanguageCode.PUSHTO, LanguageCode.URDU, LanguageCode.DARI);

    //this is native JNICore state.
    private long handle;

    /**
     * Base directory that every HMM model path, both sequence-to-sequence files and the native
     * scorer creation are resolved against.
     */
    private final String btRoot =
            new Pathnames().getBTRootDirectory();

    /**
     * Romanizes names for getPinyinName and prepNameForCachedScorer, and is closed by close.
     */
    private final CommonNameTranslators translators;
    /**
     * Passed to every RemoteTokenScorer this instance builds, so they share one set of resources
     * until close.
     */
    private final RemoteTokenScorerResources remoteTokenScorerResources;
    /**
     * Universe used by every name and address overload that does not take one; the date overloads
     * without one use dateScorer, which was built for the same universe.
     */
    private final ParameterUniverse defaultUniverse;

    /**
     * Built once for the constructor's universe and used by getDateScorer and the date overloads
     * without a universe. The overload that takes a universe builds a new DateScorer on each call
     * instead.
     */
    private final DateScorer dateScorer;

    /**
     * Wrapper for a NameScorer to  flip its arguments.
     *
     */
    public class FlipNameScorer implements NameScorer  {
        /**
         * The wrapper owns this scorer, and close passes straight through to it.
         */
        private NameScorer scorer;

        FlipNameScorer(NameScorer scorer) {
            this.scorer = scorer;
        }

        /**
         * Calls the wrapped scorer with target and query swapped, then flips the result back into
         * query-first order. makeScorers uses it when the query is the non-English side of a pair
         * whose pipeline also serves English-like queries unwrapped. That way the pipeline
         * receives the English-like name as its first argument in both directions.
         */
        @Override
        public MatchResult score(Name qname, Name n) throws NameMatchingException {
            return scorer.score(n, qname).flip();
        }

        @Override
        public void close() {
            scorer.close();
        }
    }

    /**
     * Create an instance of the match scorer, with the default universe.
     * @see #MatchScorer(ParameterUniverse)
     */
    public MatchScorer() {
        // Delegates to the full constructor with ParameterUniverse.STANDARD.
        this(ParameterUniverse.STANDARD);
    }

    /**
     * Create an instance of the match scorer.
     *
     * @param universe parameter universe to use.
     */
    public MatchScorer(ParameterUniverse universe) {
        this.defaultUniverse = universe;
        // The license is checked first, before the translators, remote resources, date scorer and
        // native scorer are created.
        LicenseChecker.checkLicense();
        this.translators = new CommonNameTranslators();
        this.remoteTokenScorerResources = new RemoteTokenScorerResources();
        this.dateScorer = new DateScorer(universe);
        // A zero handle marks that no native scorer exists. The JNI token scorers receive whatever
        // value is here, and close and finalize test it before destroying anything.
        if (!PURE_JAVA) {
            handle = JNI.scorerCreate(btRoot);
        } else {
            handle = 0;
        }
    }

    /**
     * Loads an HMM model file relative to btRoot and turns the checked IOException into a
     * RuntimeException, so the loaders and pipeline builders need no throws clause. A missing
     * model file therefore fails the first time its language pair is scored, not at construction.
     */
    private Operator newOperator(String path) {
        try {
            return new Operator(new File(btRoot, path));
        } catch (IOException e) {
            throw new RuntimeException("Error initializing HMM model", e);
        }
    }

    /**
     * Double-checked lazy load. The unsynchronized read of the volatile flag keeps later calls
     * cheap. The second check under the class lock stops two threads that both saw false from
     * loading the model twice. The flag is set last, so if newOperator throws, it stays false and
     * the next call retries the load.
     */
    private void ensureStaticObjectsForEngEngInitialized() {
        if (engEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (engEngLoaded) {
                return;
            }
            assert operatorEngEngHMM == null;
            operatorEngEngHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            engEngLoaded = true;
        }
    }

    /**
     * Same pattern, for the Japanese-English model, which is used only for Japanese names in Kana
     * script that have a foreign origin.
     */
    private void ensureStaticObjectsForJpnEngInitialized() {
        if (jpnEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (jpnEngLoaded) {
                return;
            }
            assert operatorJpnEngHMM == null;
            operatorJpnEngHMM = newOperator("rlpnc/data/rnm/ref/jpn_eng/jpn_eng_model.txt");
            jpnEngLoaded = true;
        }
    }

    /**
     * Besides loading the foreign-origin Chinese model, this sets its ordering to FORWARDS before
     * publishing the flag, so any thread that sees zhoEngLoaded also sees the ordering.
     */
    private void ensureStaticObjectsForZhoEngInitialized() {
        if (zhoEngLoaded) {
            return;
        }
        synchronized (MatchScorer.class) {
            if (zhoEngLoaded) {
                return;
            }
            assert operatorZhoEngHMMForeign == null;
            operatorZhoEngHMMForeign = newOperator("rlpnc/data/rnm/ref/latn_zho_foreign/latn_zho_foreign_model.txt");
            operatorZhoEngHMMOrdering = Ordering.FORWARDS;
            zhoEngLoaded = true;
        }
    }

    /**
     * Loads two Korean-English models in one locked step: the second is used for entity type
     * 196608 and the first for every other type, as chosen in newKorEngReorderingNameScorer.
     */
    private void ensureStaticObjectsForKorEngInitialized() {
        if (korEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (korEngLoaded) {
                return;
            }
            assert operatorKorEngHMM == null;
            assert operatorKorEngHMMLocNative == null;
            operatorKorEngHMM = newOperator("rlpnc/data/rnt/ref/kor_eng/bt_kor_eng_matching_model.txt");
            operatorKorEngHMMLocNative = newOperator("rlpnc/data/rnt/ref/kor_eng/bt_kor_eng_native_loc_model.txt");
            korEngLoaded = true;
        }
    }

    /**
     * Same pattern, for the Korean-Korean model used with ALTERNATE_SYMMETRICAL ordering.
     */
    private void ensureStaticObjectsForKorKorInitialized() {
        if (korKorLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (korKorLoaded) {
                return;
            }
            assert operatorKorKorHMM == null;
            operatorKorKorHMM = newOperator("rlpnc/data/rnt/ref/kor_kor/bt_kor_kor_model.txt");
            korKorLoaded = true;
        }
    }

    /**
     * Same pattern, for the Russian-Russian model.
     */
    private void ensureStaticObjectsForRusRusInitialized() {
        if (rusRusLoaded) {
            return;
        }
        synchronized (MatchScorer.class) {
            if (rusRusLoaded) {
                return;
            }
            assert operatorRusRusHMM == null;
            operatorRusRusHMM = newOperator("rlpnc/data/rnm/ref/rus_rus/rus_rus_model.txt");
            rusRusLoaded = true;
        }
    }

    /**
     * Loads the same model file twice into two separate operators, one for native-origin names of
     * entity type 65536 and one for all others. Both orderings are set to ALTERNATE_FORWARDS
     * before the flag is published.
     */
    private void ensureStaticObjectsForRusEngInitialized() {
        if (rusEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (rusEngLoaded) {
                return;
            }
            assert operatorRusEngHMM == null;
            assert operatorRusEngHMMNative == null;
            operatorRusEngHMM = newOperator("rlpnc/data/rnt/ref/rus_eng/bt_rus_eng_model.txt");
            operatorRusEngHMMNative = newOperator("rlpnc/data/rnt/ref/rus_eng/bt_rus_eng_model.txt");

            operatorRusEngHMMOrdering = Ordering.ALTERNATE_FORWARDS;
            operatorRusEngHMMNativeOrdering = Ordering.ALTERNATE_FORWARDS;
            rusEngLoaded = true;
        }
    }

    /**
     * Same pattern; loads the Latin-to-Latin model file into the Thai-Thai field.
     */
    private void ensureStaticObjectsForThaThaInitialized() {
        if (thaThaLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (thaThaLoaded) {
                return;
            }
            assert operatorThaThaHMM == null;
            operatorThaThaHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            thaThaLoaded = true;
        }
    }

    /**
     * Same pattern, for the Thai-English model, which newThaEngReorderingNameScorer uses with
     * FORWARDS ordering.
     */
    private void ensureStaticObjectsForThaEngInitialized() {
        if (thaEngLoaded) {
           return;
        }

        synchronized (MatchScorer.class) {
            if (thaEngLoaded) {
                return;
            }
            assert operatorThaEngHMM == null;
            operatorThaEngHMM = newOperator("rlpnc/data/rnt/ref/tha_eng/bt_tha_eng_model.txt");
            thaEngLoaded = true;
        }
    }

    /**
     * Same pattern; loads the Latin-to-Latin model file into the Greek-Greek field.
     */
    private void ensureStaticObjectsForEllEllInitialized() {
        if (ellEllLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (ellEllLoaded) {
                return;
            }
            assert operatorEllEllHMM == null;
            operatorEllEllHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            ellEllLoaded = true;
        }
    }

    /**
     * Same pattern, for the Greek-English model.
     */
    private void ensureStaticObjectsForEllEngInitialized() {
        if (ellEngLoaded) {
            return;
        }
        synchronized (MatchScorer.class) {
            if (ellEngLoaded) {
                return;
            }
            assert operatorEllEngHMM == null;
            operatorEllEngHMM = newOperator("rlpnc/data/rnt/ref/ell_eng/bt_ell_eng_model.txt");
            ellEngLoaded = true;
        }
    }

    /**
     * Same pattern, for the Hungarian-English model.
     */
    private void ensureStaticObjectsForHunEngInitialized() {
        if (hunEngLoaded) {
            return;
        }
        synchronized (MatchScorer.class) {
            if (hunEngLoaded) {
                return;
            }
            assert operatorHunEngHMM == null;
            operatorHunEngHMM = newOperator("rlpnc/data/rnt/ref/hun_eng/bt_hun_eng_model.txt");
            hunEngLoaded = true;
        }
    }

    /**
     * Same pattern, for the Hungarian-Hungarian model.
     */
    private void ensureStaticObjectsForHunHunInitialized() {
        if (hunHunLoaded) {
            return;
        }
        synchronized (MatchScorer.class) {
            if (hunHunLoaded) {
                return;
            }
            assert operatorHunHunHMM == null;
            operatorHunHunHMM = newOperator("rlpnc/data/rnt/ref/hun_hun/bt_hun_hun_model.txt");
            hunHunLoaded = true;
        }
    }

    /**
     * Same pattern; loads the Latin-to-Latin model file into the Burmese-Burmese field.
     */
    private void ensureStaticObjectsForMyaMyaInitialized() {
        if (myaMyaLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (myaMyaLoaded) {
                return;
            }
            assert operatorMyaMyaHMM == null;
            operatorMyaMyaHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            myaMyaLoaded = true;
        }
    }

    /**
     * Same pattern; loads the Latin-to-Latin model file into the Burmese-English field.
     */
    private void ensureStaticObjectsForMyaEngInitialized() {
        if (myaEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (myaEngLoaded) {
                return;
            }
            assert operatorMyaEngHMM == null;
            operatorMyaEngHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            myaEngLoaded = true;
        }
    }

    /**
     * Same pattern, for the Arabic-English model.
     */
    private void ensureStaticObjectsForAraEngInitialized() {
        if (araEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (araEngLoaded) {
                return;
            }
            assert operatorAraEngHMM == null;
            operatorAraEngHMM = newOperator("rlpnc/data/rnm/ref/ara_eng/ara_eng_model.txt");
            araEngLoaded = true;
        }
    }

    /**
     * Same pattern, for the Hebrew-English model.
     */
    private void ensureStaticObjectsForHebEngInitialized() {
        if (hebEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (hebEngLoaded) {
                return;
            }
            assert operatorHebEngHMM == null;
            operatorHebEngHMM = newOperator("rlpnc/data/rnm/ref/heb_eng/heb_eng_model.txt");
            hebEngLoaded = true;
        }
    }

    /**
     * Same pattern; loads the Latin-to-Latin model file into the Vietnamese-Vietnamese field.
     */
    private void ensureStaticObjectsForVieVieInitialized() {
        if (vieVieLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (vieVieLoaded) {
                return;
            }
            assert operatorVieVieHMM == null;
            operatorVieVieHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            vieVieLoaded = true;
        }
    }

    /**
     * Same pattern; loads the Latin-to-Latin model file into the Hebrew-Hebrew field.
     */
    private void ensureStaticObjectsForHebHebInitialized() {
        if (hebHebLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (hebHebLoaded) {
                return;
            }
            assert operatorHebHebHMM == null;
            operatorHebHebHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            hebHebLoaded = true;
        }
    }

    /**
     * Same pattern; loads the Latin-to-Latin model file into the Vietnamese-English field.
     */
    private void ensureStaticObjectsForVieEngInitialized() {
        if (vieEngLoaded) {
            return;
        }

        synchronized (MatchScorer.class) {
            if (vieEngLoaded) {
                return;
            }
            assert operatorVieEngHMM == null;
            operatorVieEngHMM = newOperator("rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
            vieEngLoaded = true;
        }
    }

    /**
     * Builds the pipeline for two English-like names, and for a foreign-origin Arabic or
     * Farsi-group name against an English-like one. Token scorers are added in this order: exact,
     * optional embedding, initials, overrides, edit distance, then the Jaccard or HMM group. The
     * TokenOverrideScorer also supplies the sub-name override scorer, so token and sub-name
     * overrides come from one object. Optional scorers are added only when mightDoSomething
     * reports they could contribute.
     */
    private NameScorer newEngEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForEngEngInitialized();

        List<TokenScorer> ts = new ArrayList<>();
        List<SubNameScorer> sns = new ArrayList<>();

        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);

        ts.add(new ExactMatchTokenScorer(pf));
        if (embeddingTokenScorer.mightDoSomething()) {
            ts.add(embeddingTokenScorer);
        }
        ts.add(new InitialTokenScorer(pf));
        ts.add(tos);
        ts.add(new EditDistanceTokenScorer(pf));
        // Fast mode needs both languages to be exactly English; a French or Spanish side keeps the
        // HMM path even when engEngFastMode is on.
        if (PARAM.engEngFastMode
                && sKey.language == LanguageCode.ENGLISH && tKey.language == LanguageCode.ENGLISH) {
            ts.add(new JaccardTokenScorer(pf));
        } else {
            // One HMM scorer instance is shared by the list, the truncation scorer and the
            // expansion wrapper, so all three score with the same model and SYMMETRICAL ordering.
            HMMTokenScorer hmmScorer =
                    new HMMTokenScorer(operatorEngEngHMM, Ordering.SYMMETRICAL, pf);
            ExpansionWrappedTokenScorer wrappedHMMScorer =
                    new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
            ts.add(hmmScorer);
            ts.add(new TruncationTokenScorer(pf, hmmScorer, SpanMatch.Reason.TRUNCATED_HMM_MATCH));
            if (wrappedHMMScorer.mightDoSomething()) {
                ts.add(wrappedHMMScorer);
            }
        }

        sns.add(new InitialSubNameScorer(pf));
        sns.add(new StuckInitialSubNameScorer(pf));
        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo);
    }

    /**
     * Russian-Russian pipeline. It starts with the HMM (ALTERNATE_SYMMETRICAL ordering) instead of
     * an exact-match scorer, and it adds truncation, initials, overrides and edit distance. The
     * sub-name list matches the English one: initials, stuck initials, overrides and exact match.
     */
    private NameScorer newRusRusReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForRusRusInitialized();

        List<TokenScorer> rusTS = new ArrayList<>();
        List<SubNameScorer> rusSNS = new ArrayList<>();

        TokenScorer hmmScorer = new HMMTokenScorer(operatorRusRusHMM, Ordering.ALTERNATE_SYMMETRICAL, pf);
        rusTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            rusTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            rusTS.add(embeddingTokenScorer);
        }
        rusTS.add(new TruncationTokenScorer(pf, hmmScorer, SpanMatch.Reason.TRUNCATED_HMM_MATCH));
        rusTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        rusTS.add(tos);
        rusTS.add(new EditDistanceTokenScorer(pf));

        rusSNS.add(new InitialSubNameScorer(pf));
        rusSNS.add(new StuckInitialSubNameScorer(pf));
        rusSNS.add(tos.getSubNameOverrideScorer());
        rusSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, rusTS, rusSNS, true, includeDebugInfo);
    }

    /**
     * Called with the Chinese key first in both directions; the makeScorers wrappers romanize the
     * Chinese name before calling the result. A foreign-origin Chinese name is scored with the
     * foreign model and its stored ordering, and any other Chinese name with the English model
     * symmetrically, so both loaders run here. This pipeline has no initials, edit-distance or
     * truncation token scorer.
     */
    private NameScorer newZhoEngReorderingNameScorer(ScorerKey zhoKey, ScorerKey engKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForZhoEngInitialized();
        ensureStaticObjectsForEngEngInitialized();

        List<TokenScorer> zhoTS = new ArrayList<>();
        List<SubNameScorer> zhoSNS = new ArrayList<>();

        TokenScorer hmmScorer;
        if (zhoKey.isForeignOrigin()) {
            hmmScorer = new HMMTokenScorer(operatorZhoEngHMMForeign, operatorZhoEngHMMOrdering, pf);
        } else {
            hmmScorer = new HMMTokenScorer(operatorEngEngHMM, Ordering.SYMMETRICAL, pf);
        }

        zhoTS.add(hmmScorer);
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(zhoKey.language, engKey.language, pf);

        if (embeddingTokenScorer.mightDoSomething()) {
            zhoTS.add(embeddingTokenScorer);
        }
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, zhoKey.language, engKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            zhoTS.add(wrappedHMMScorer);
        }
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        zhoTS.add(tos);

        zhoSNS.add(tos.getSubNameOverrideScorer());
        zhoSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, zhoTS, zhoSNS, true, includeDebugInfo);
    }

    /**
     * Chinese-Chinese pairs are scored natively, and no model is loaded here. The JNITokenScorer
     * receives this instance's handle and the CachedScorer's qnameHandle map; the handles kept in
     * that map are destroyed by CachedScorer.close when requireClose is set.
     * HaniAbbreviationScorer comes first in the sub-name list.
     */
    private NameScorer newZhoZhoReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, Map<String, Long> qnameHandle, boolean requireClose, ParameterProfile pf, boolean includeDebugInfo) {
        List<TokenScorer> zhoZhoTS = new ArrayList<>();
        zhoZhoTS.add(new ExactMatchTokenScorer(pf));
        zhoZhoTS.add(new JNITokenScorer(this.handle, qnameHandle, requireClose, pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        zhoZhoTS.add(tos);

        List<SubNameScorer> zhoZhoSNS = new ArrayList<>();
        zhoZhoSNS.add(new HaniAbbreviationScorer(pf));
        zhoZhoSNS.add(tos.getSubNameOverrideScorer());
        zhoZhoSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, zhoZhoTS, zhoZhoSNS, true, includeDebugInfo);
    }

    /**
     * The Korean key comes first. Entity type 196608 selects the second Korean-English model and
     * any other type selects the general one, both with ALTERNATE_FORWARDS ordering. The embedding
     * scorer is built with the English-like language first, the reverse of the order given to the
     * expansion wrapper.
     */
    private NameScorer newKorEngReorderingNameScorer(ScorerKey korKey, ScorerKey engKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForKorEngInitialized();

        List<TokenScorer> korTS = new ArrayList<>();
        List<SubNameScorer> korSNS = new ArrayList<>();

        TokenScorer hmmScorer;

        if (entityType == 196608) {
            hmmScorer = new HMMTokenScorer(operatorKorEngHMMLocNative, Ordering.ALTERNATE_FORWARDS, pf);
        } else {
            hmmScorer = new HMMTokenScorer(operatorKorEngHMM, Ordering.ALTERNATE_FORWARDS, pf);
        }

        korTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, korKey.language, engKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            korTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(engKey.language, korKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            korTS.add(embeddingTokenScorer);
        }
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        korTS.add(tos);

        korSNS.add(tos.getSubNameOverrideScorer());
        korSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, korTS, korSNS, true, includeDebugInfo);
    }

    /**
     * Korean-Korean pipeline: the Korean model with ALTERNATE_SYMMETRICAL ordering, then the
     * expansion wrapper, optional embedding and overrides, with no initials or edit-distance
     * scorer.
     */
    private NameScorer newKorKorReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForKorKorInitialized();

        List<TokenScorer> korTS = new ArrayList<>();
        List<SubNameScorer> korSNS = new ArrayList<>();

        TokenScorer hmmScorer = new HMMTokenScorer(operatorKorKorHMM, Ordering.ALTERNATE_SYMMETRICAL, pf);

        korTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            korTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            korTS.add(embeddingTokenScorer);
        }
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        korTS.add(tos);

        korSNS.add(tos.getSubNameOverrideScorer());
        korSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, korTS, korSNS, true, includeDebugInfo);
    }

    /**
     * The token scorer source has three exclusive modes, tested in order: the remote scorer if
     * enabled, else the sequence-to-sequence model if enabled, else an HMM. Both HMM models are
     * loaded and built before that choice, even when a non-HMM mode wins. The embedding, initials
     * and override scorers are added in every mode.
     */
    private NameScorer newJpnEngReorderingNameScorer(ScorerKey jpnKey, ScorerKey engKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForEngEngInitialized();
        ensureStaticObjectsForJpnEngInitialized();

        List<TokenScorer> jpnTS = new ArrayList<>();
        List<SubNameScorer> jpnSNS = new ArrayList<>();

        TokenScorer enghmmScorer =
                new HMMTokenScorer(operatorEngEngHMM, Ordering.SYMMETRICAL, pf);
        TokenScorer jpnhmmScorer =
                new HMMTokenScorer(operatorJpnEngHMM, Ordering.ALTERNATE_FORWARDS, pf);

        if (PARAM.enableRemoteTokenScorer) {
            jpnTS.add(new RemoteTokenScorer(pf, this.remoteTokenScorerResources, false, true));
        } else if (PARAM.enableSeq2SeqTokenScorer) {
            // Both files are resolved under btRoot each time this pipeline is built, which happens
            // once per new target key in each CachedScorer.
            File s2sModel = new File(btRoot, "rlpnc/data/rnm/ref/s2s/jpn_eng/jpn_eng.zip");
            File vocabFile = new File(btRoot, "rlpnc/data/rnm/ref/s2s/jpn_eng/jpn_eng_vocab.ser");
            jpnTS.add(new Seq2SeqTokenScorer(s2sModel, vocabFile, pf));
        } else {
            // Only a Kana-script Japanese name of foreign origin uses the Japanese-English model;
            // every other Japanese name is scored with the English model, and the expansion
            // wrapper always wraps the English HMM with the English-like language on both sides.
            if (jpnKey.script ==  ISO15924.Kana && jpnKey.isForeignOrigin()) {
                jpnTS.add(jpnhmmScorer);
            } else {
                jpnTS.add(enghmmScorer);
            }
            ExpansionWrappedTokenScorer wrappedHMMScorer =
                    new ExpansionWrappedTokenScorer(pf, engKey.language, engKey.language, enghmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
            if (wrappedHMMScorer.mightDoSomething()) {
                jpnTS.add(wrappedHMMScorer);
            }
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(engKey.language, jpnKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            jpnTS.add(embeddingTokenScorer);
        }
        jpnTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        jpnTS.add(tos);
        // Added last, after the override scorer, when token-pair logging is enabled.
        if (PARAM.enableTokenPairLogging) {
            jpnTS.add(new LogTokenScorer());
        }

        jpnSNS.add(new InitialSubNameScorer(pf));
        jpnSNS.add(tos.getSubNameOverrideScorer());
        jpnSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, jpnTS, jpnSNS, true, includeDebugInfo);
    }

    /**
     * Japanese-Japanese pairs reuse the English HMM with SYMMETRICAL ordering, plus the expansion
     * wrapper, optional embedding, initials and overrides; only the English model is loaded.
     */
    private NameScorer newJpnJpnReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForEngEngInitialized();

        List<TokenScorer> jpnTS = new ArrayList<>();
        List<SubNameScorer> jpnSNS = new ArrayList<>();

        // uses the eng-eng HMM model
        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorEngEngHMM, Ordering.SYMMETRICAL, pf);

        jpnTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            jpnTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            jpnTS.add(embeddingTokenScorer);
        }
        jpnTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        jpnTS.add(tos);

        jpnSNS.add(new InitialSubNameScorer(pf));
        jpnSNS.add(tos.getSubNameOverrideScorer());
        jpnSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, jpnTS, jpnSNS, true, includeDebugInfo);
    }

    /**
     * The Russian key comes first. The native-origin operator is chosen only when the Russian
     * name's language of origin equals its language and the entity type is 65536. Both operators
     * come from the same file, so the choice picks which loaded instance and stored ordering are
     * used. The truncation scorer wraps whichever HMM was chosen.
     */
    private NameScorer newRusEngReorderingNameScorer(ScorerKey rusKey, ScorerKey engKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForRusEngInitialized();

        List<TokenScorer> rusTS = new ArrayList<>();
        List<SubNameScorer> rusSNS = new ArrayList<>();

        TokenScorer hmmScorer;

        if (rusKey.language == rusKey.languageOfOrigin && entityType == 65536) {
            hmmScorer = new HMMTokenScorer(operatorRusEngHMMNative, operatorRusEngHMMNativeOrdering, pf);
        } else {
            hmmScorer = new HMMTokenScorer(operatorRusEngHMM, operatorRusEngHMMOrdering, pf);
        }

        rusTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, rusKey.language, engKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            rusTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(engKey.language, rusKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            rusTS.add(embeddingTokenScorer);
        }
        rusTS.add(new InitialTokenScorer(pf));
        rusTS.add(new TruncationTokenScorer(pf, hmmScorer, SpanMatch.Reason.TRUNCATED_HMM_MATCH));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        rusTS.add(tos);
        rusSNS.add(new InitialSubNameScorer(pf));
        rusSNS.add(new StuckInitialSubNameScorer(pf));
        rusSNS.add(tos.getSubNameOverrideScorer());
        rusSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, rusTS, rusSNS, true, includeDebugInfo);
    }

    /**
     * Thai-Thai pipeline: the Thai-Thai operator with SYMMETRICAL ordering, the expansion wrapper,
     * initials and overrides, with no embedding or edit-distance scorer.
     */
    private NameScorer newThaThaReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForThaThaInitialized();

        List<TokenScorer> thaTS = new ArrayList<>();
        List<SubNameScorer> thaSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorThaThaHMM, Ordering.SYMMETRICAL, pf);

        thaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            thaTS.add(wrappedHMMScorer);
        }
        thaTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        thaTS.add(tos);

        thaSNS.add(new InitialSubNameScorer(pf));
        thaSNS.add(tos.getSubNameOverrideScorer());
        thaSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, thaTS, thaSNS, true, includeDebugInfo);
    }

    /**
     * Thai-English pipeline: the same shape as Thai-Thai, but with the Thai-English model and
     * FORWARDS ordering.
     */
    private NameScorer newThaEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForThaEngInitialized();

        List<TokenScorer> thaTS = new ArrayList<>();
        List<SubNameScorer> thaSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorThaEngHMM, Ordering.FORWARDS, pf);

        thaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            thaTS.add(wrappedHMMScorer);
        }
        thaTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        thaTS.add(tos);

        thaSNS.add(new InitialSubNameScorer(pf));
        thaSNS.add(tos.getSubNameOverrideScorer());
        thaSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, thaTS, thaSNS, true, includeDebugInfo);
    }

    /**
     * Hebrew-Hebrew pipeline. The embedding scorer is built target language first, and edit
     * distance comes before overrides. The sub-name list holds initials, overrides and exact
     * match.
     */
    private NameScorer newHebHebReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForHebHebInitialized();

        List<TokenScorer> hebTS = new ArrayList<>();
        List<SubNameScorer> hebSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorHebHebHMM, Ordering.SYMMETRICAL, pf);

        hebTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            hebTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(tKey.language, sKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            hebTS.add(embeddingTokenScorer);
        }
        hebTS.add(new InitialTokenScorer(pf));
        hebTS.add(new EditDistanceTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        hebTS.add(tos);

        hebSNS.add(new InitialSubNameScorer(pf));
        hebSNS.add(tos.getSubNameOverrideScorer());
        hebSNS.add(new ExactMatchSubNameScorer());


        return new ReorderingNameScorer(pf, hebTS, hebSNS, true, includeDebugInfo);
    }

    /**
     * Hebrew-English pipeline with ALTERNATE_FORWARDS ordering. Edit distance comes after
     * overrides here. The only sub-name scorer is the override scorer, so no initials or exact
     * sub-name matching is added.
     */
    private NameScorer newHebEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForHebEngInitialized();

        List<TokenScorer> hebTS = new ArrayList<>();
        List<SubNameScorer> hebSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorHebEngHMM, Ordering.ALTERNATE_FORWARDS, pf);

        hebTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            hebTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(tKey.language, sKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            hebTS.add(embeddingTokenScorer);
        }
        hebTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        hebTS.add(tos);
        hebTS.add(new EditDistanceTokenScorer(pf));

        hebSNS.add(tos.getSubNameOverrideScorer());

        return new ReorderingNameScorer(pf, hebTS, hebSNS, true, includeDebugInfo);
    }

    /**
     * Greek-Greek pipeline. It passes DataTargetType.BOTH to the edit-distance scorer, where the
     * Greek-English pipeline passes TRANSLITERATED. It has no embedding scorer.
     */
    private NameScorer newEllEllReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForEllEllInitialized();

        List<TokenScorer> ellTS = new ArrayList<>();
        List<SubNameScorer> ellSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorEllEllHMM, Ordering.SYMMETRICAL, pf);

        ellTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            ellTS.add(wrappedHMMScorer);
        }
        ellTS.add(new InitialTokenScorer(pf));
        ellTS.add(new EditDistanceTokenScorer(pf, DataTargetType.BOTH));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ellTS.add(tos);

        ellSNS.add(new InitialSubNameScorer(pf));
        ellSNS.add(tos.getSubNameOverrideScorer());
        ellSNS.add(new ExactMatchSubNameScorer());


        return new ReorderingNameScorer(pf, ellTS, ellSNS, true, includeDebugInfo);
    }

    /**
     * Greek-English pipeline with ALTERNATE_FORWARDS ordering. Edit distance on transliterated
     * data is added last, after overrides.
     */
    private NameScorer newEllEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForEllEngInitialized();

        List<TokenScorer> ellTS = new ArrayList<>();
        List<SubNameScorer> ellSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorEllEngHMM, Ordering.ALTERNATE_FORWARDS, pf);

        ellTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            ellTS.add(wrappedHMMScorer);
        }
        ellTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ellTS.add(tos);
        ellTS.add(new EditDistanceTokenScorer(pf, DataTargetType.TRANSLITERATED));

        ellSNS.add(new InitialSubNameScorer(pf));
        ellSNS.add(tos.getSubNameOverrideScorer());
        ellSNS.add(new ExactMatchSubNameScorer());


        return new ReorderingNameScorer(pf, ellTS, ellSNS, true, includeDebugInfo);
    }

    /**
     * Burmese-Burmese pipeline: HMM with SYMMETRICAL ordering, the expansion wrapper, initials,
     * overrides, then edit distance.
     */
    private NameScorer newMyaMyaReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForMyaMyaInitialized();

        List<TokenScorer> myaTS = new ArrayList<>();
        List<SubNameScorer> myaSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorMyaMyaHMM, Ordering.SYMMETRICAL, pf);

        myaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            myaTS.add(wrappedHMMScorer);
        }
        myaTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        myaTS.add(tos);

        myaTS.add(new EditDistanceTokenScorer(pf));
        myaSNS.add(new InitialSubNameScorer(pf));
        myaSNS.add(tos.getSubNameOverrideScorer());
        myaSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, myaTS, myaSNS, true, includeDebugInfo);
    }

    /**
     * Burmese-English pipeline: built exactly like Burmese-Burmese, but from the Burmese-English
     * operator field.
     */
    private NameScorer newMyaEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForMyaEngInitialized();

        List<TokenScorer> myaTS = new ArrayList<>();
        List<SubNameScorer> myaSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorMyaEngHMM, Ordering.SYMMETRICAL, pf);

        myaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            myaTS.add(wrappedHMMScorer);
        }
        myaTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        myaTS.add(tos);

        myaTS.add(new EditDistanceTokenScorer(pf));
        myaSNS.add(new InitialSubNameScorer(pf));
        myaSNS.add(tos.getSubNameOverrideScorer());
        myaSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, myaTS, myaSNS, true, includeDebugInfo);
    }

    /**
     * Vietnamese-Vietnamese pipeline: HMM with SYMMETRICAL ordering, the expansion wrapper,
     * initials and edit distance before overrides, and a full sub-name list.
     */
    private NameScorer newVieVieReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForVieVieInitialized();

        List<TokenScorer> vieTS = new ArrayList<>();
        List<SubNameScorer> vieSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorVieVieHMM, Ordering.SYMMETRICAL, pf);

        vieTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            vieTS.add(wrappedHMMScorer);
        }
        vieTS.add(new InitialTokenScorer(pf));
        vieTS.add(new EditDistanceTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        vieTS.add(tos);

        vieSNS.add(new InitialSubNameScorer(pf));
        vieSNS.add(tos.getSubNameOverrideScorer());
        vieSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, vieTS, vieSNS, true, includeDebugInfo);
    }

    /**
     * Vietnamese-English pipeline: edit distance after overrides, and a sub-name list of initials
     * and overrides only, with no exact-match sub-name scorer.
     */
    private NameScorer newVieEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForVieEngInitialized();

        List<TokenScorer> vieTS = new ArrayList<>();
        List<SubNameScorer> vieSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorVieEngHMM, Ordering.SYMMETRICAL, pf);

        vieTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            vieTS.add(wrappedHMMScorer);
        }
        vieTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        vieTS.add(tos);

        vieTS.add(new EditDistanceTokenScorer(pf));
        vieSNS.add(new InitialSubNameScorer(pf));
        vieSNS.add(tos.getSubNameOverrideScorer());

        return new ReorderingNameScorer(pf, vieTS, vieSNS, true, includeDebugInfo);
    }

    /**
     * Hungarian pipelines put exact, initials, edit distance and overrides before the HMM, unlike
     * most pipelines, where the HMM comes first. The sub-name list is exact match followed by
     * overrides, with no initials scorers.
     */
    private NameScorer newHunHunReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForHunHunInitialized();

        List<TokenScorer> ts = new ArrayList<>();
        List<SubNameScorer> sns = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorHunHunHMM, Ordering.SYMMETRICAL, pf);
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);

        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);

        ts.add(new ExactMatchTokenScorer(pf));
        ts.add(new InitialTokenScorer(pf));
        ts.add(new EditDistanceTokenScorer(pf));
        ts.add(tos);
        ts.add(hmmScorer);
        if (wrappedHMMScorer.mightDoSomething()) {
            ts.add(wrappedHMMScorer);
        }
        ts.add(new TruncationTokenScorer(pf, hmmScorer, SpanMatch.Reason.TRUNCATED_HMM_MATCH));

        sns.add(new ExactMatchSubNameScorer());
        sns.add(tos.getSubNameOverrideScorer());

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo);
    }

    /**
     * Hungarian-English pipeline: the same order as Hungarian-Hungarian, but with the
     * Hungarian-English model and FORWARDS ordering.
     */
    private NameScorer newHunEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForHunEngInitialized();

        List<TokenScorer> ts = new ArrayList<>();
        List<SubNameScorer> sns = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorHunEngHMM, Ordering.FORWARDS, pf);
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);

        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);

        ts.add(new ExactMatchTokenScorer(pf));
        ts.add(new InitialTokenScorer(pf));
        ts.add(new EditDistanceTokenScorer(pf));
        ts.add(tos);
        ts.add(hmmScorer);
        if (wrappedHMMScorer.mightDoSomething()) {
            ts.add(wrappedHMMScorer);
        }
        ts.add(new TruncationTokenScorer(pf, hmmScorer, SpanMatch.Reason.TRUNCATED_HMM_MATCH));

        sns.add(new ExactMatchSubNameScorer());
        sns.add(tos.getSubNameOverrideScorer());

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo);
    }

    /**
     * Used for cross pairs among Chinese, Japanese and Korean: the English HMM with SYMMETRICAL
     * ordering, the expansion wrapper, initials and overrides.
     */
    private NameScorer newOtherOtherReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForEngEngInitialized();

        List<TokenScorer> ts = new ArrayList<>();
        List<SubNameScorer> sns = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorEngEngHMM, Ordering.SYMMETRICAL, pf);

        ts.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            ts.add(wrappedHMMScorer);
        }
        ts.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);

        sns.add(new InitialSubNameScorer(pf));
        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo);
    }

    /**
     * Pipeline for any pair of Arabic and Farsi-group languages. The native JNI token scorer comes
     * first, then edit distance on original data, initials, overrides and optional embedding.
     * makeScorers calls it with the target key first.
     */
    private NameScorer newAraAraReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, Map<String, Long> qnameHandle, boolean requireClose, ParameterProfile pf, boolean includeDebugInfo) {
        List<TokenScorer> ts = new ArrayList<>();
        List<SubNameScorer> sns = new ArrayList<>();

        ts.add(new JNITokenScorer(this.handle, qnameHandle, requireClose, pf));
        ts.add(new EditDistanceTokenScorer(pf, DataTargetType.ORIGINAL));
        ts.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);

        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            ts.add(embeddingTokenScorer);
        }

        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());
        sns.add(new InitialSubNameScorer());

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo);
    }

    private NameScorer newAraEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, ParameterProfile pf, boolean includeDebugInfo) {
        ensureStaticObjectsForAraEngInitialized();

        List<TokenScorer> araTS = new ArrayList<>();
        List<SubNameScorer> araSNS = new ArrayList<>();

        TokenScorer hmmScorer =
                new HMMTokenScorer(operatorAraEngHMM, Ordering.ALTERNATE_FORWARDS, pf);

        araTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language, hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            araTS.add(wrappedHMMScorer);
        }
        EmbeddingTokenScorer embeddingTokenScorer =
                new EmbeddingTokenScorer(tKey.language, sKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            araTS.add(embeddingTokenScorer);
        }
        araTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        araTS.add(tos);
        araTS.add(new EditDistanceTokenScorer(pf, DataTargetType.TRANSLITERATED));

        araSNS.add(new InitialSubNameScorer(pf));
        araSNS.add(tos.getSubNameOverrideScorer());
        araSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, araTS, araSNS, true, includeDebugInfo);
    }

    /**
     * Fallback for pairs that no earlier branch of makeScorers matches. It uses native token
     * scoring, edit distance over both data forms and overrides, and loads no HMM.
     */
    private NameScorer newJNIReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, Map<String, Long> qnameHandle, boolean requireClose, ParameterProfile pf, boolean includeDebugInfo) {
        List<TokenScorer> ts = new ArrayList<>();
        List<SubNameScorer> sns = new ArrayList<>();

        ts.add(new JNITokenScorer(this.handle, qnameHandle, requireClose, pf));
        ts.add(new EditDistanceTokenScorer(pf, DataTargetType.BOTH));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);

        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo);
    }

    /**
     * Builds a new address scorer on every call, using the English-English profile of the given
     * universe. The first token list holds edit distance, an address override scorer and the
     * English HMM. The second list reuses the same edit-distance instance with a second
     * AddressTokenOverrideScorer and has no HMM.
     */
    private BasicAddressScorer newEngEngReorderingAddressScorer(ParameterUniverse universe, boolean includeDebugInfo) {
        ParameterProfile pf = ParameterProfile.lookup(
                ProfileDefinitions.profileName(universe, LanguageCode.ENGLISH, LanguageCode.ENGLISH));
        ensureStaticObjectsForEngEngInitialized();

        List<TokenScorer> ts = new ArrayList<>();
        List<TokenScorer> ants = new ArrayList<>();


        TokenScorer edts = new EditDistanceTokenScorer(pf);
        ts.add(edts);
        ts.add(new AddressTokenOverrideScorer());
        ts.add(new HMMTokenScorer(operatorEngEngHMM, Ordering.SYMMETRICAL, pf));
        ants.add(edts);
        ants.add(new AddressTokenOverrideScorer());

        return new BasicAddressScorer(pf, ts, ants, includeDebugInfo);
    }

    /**
     * Identifier entity types skip all language routing: the result is a single identifier
     * edit-distance scorer over both data forms, with an empty sub-name list.
     */
    private NameScorer newIdentifierEditDistanceNameScorer(
            ScorerKey sKey, ScorerKey tKey, int entityType, Map<String, Long> qnameHandle,
            boolean requireClose, ParameterProfile pf, boolean includeDebugInfo) {
        List<TokenScorer> ts = new ArrayList<>();
        List<SubNameScorer> sns = new ArrayList<>();

        ts.add(new IdentifierEditDistanceTokenScorer(pf, DataTargetType.BOTH));

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs only for instances that still hold a native handle. It logs at debug level,
            // then releases the handle through close; nothing is freed this way unless the runtime
            // actually finalizes the object.
            if (handle != 0) {
                LOG.debug("Warning: GCing an unclosed MatchScorer(" + toString() + ").\n         Closing this one, but any instances which are not finalized before GC are leaking native resources.\n");
                close();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public synchronized void close() {
        // Synchronized, and the handle is zeroed after destruction, so a second close, or finalize
        // after close, never destroys the native scorer twice. The translators and remote
        // resources are closed on every call.
        if (this.handle != 0) {
            JNI.scorerDestroy(this.handle);
            this.handle = 0;
        }
        this.translators.close();
        this.remoteTokenScorerResources.close();
    }

    /**
     * Scores two given Names and returns a score indicating their
     * similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public double score(Name n1, Name n2) throws NameMatchingException {
        // Uses the default universe and no debug info, and returns only the numeric score.
        return getResult(n1, n2, defaultUniverse, false).getScore();
    }

    /**
     * Scores two given Names and returns a score indicating their
     * similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public double score(Name n1, Name n2, ParameterUniverse universe) throws NameMatchingException {
        // Same as the two-argument form, but scores with the given universe's profiles.
        return getResult(n1, n2, universe, false).getScore();
    }

    /**
     * Scores two given Names and returns a Result indicating their
     * similarity.  The result does not include debug information.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public MatchResult getResult(Name n1, Name n2) throws NameMatchingException {
        return getResult(n1, n2, defaultUniverse, false);
    }

    public MatchResult getResult(Name n1, Name n2, boolean includeDebugInfo) throws NameMatchingException {
        return getResult(n1, n2, defaultUniverse, includeDebugInfo);
    }

    /**
     * One-shot scoring. It validates the pair, completes both names, builds a CachedScorer around
     * n1 and scores n2. Try-with-resources closes that scorer on exit, which releases its
     * pipelines and any native name handles. Because nothing is kept, pipelines are rebuilt on
     * every call; scoring one query against many targets through createCachedScorer avoids that.
     */
    public MatchResult getResult(Name n1, Name n2, ParameterUniverse universe, boolean includeDebugInfo) throws NameMatchingException {
        // Either side having empty data ends the call before any domain lookup or completion.
        if (n1.getData().equals("") || n2.getData().equals("")) {
            throw new InvalidNameException("Cannot score empty name.");
        }
        // Transliteration scheme is fixed to UNKNOWN, so the pair check depends only on script and
        // language. For example, an English Latin-script name against a Chinese Han-script name
        // passes only if that exact ordered pair is in the supported map.
        TextDomain txtDom1 = new TextDomain(n1.getScript(), n1.getLanguage(), TransliterationScheme.UNKNOWN);
        TextDomain txtDom2 = new TextDomain(n2.getScript(), n2.getLanguage(), TransliterationScheme.UNKNOWN);
        Map<TextDomain, Set<TextDomain>> supportedDomainPairsMap = SupportedDomainPairs.getMapOfSupportedTextDomainPairs();

        final boolean isLanguageSupported =
                supportedDomainPairsMap.containsKey(txtDom1) &&
                        supportedDomainPairsMap.get(txtDom1).contains(txtDom2);

        if (!isLanguageSupported) {
            throw new UnsupportedDomainPairException(txtDom1.getLanguage(),
                    txtDom2.getLanguage(),
                    String.format("Unsupported Text Domain Pair: [%s/%s] [%s/%s]",
                            txtDom1.getLanguage().languageName(),
                            txtDom1.getScript().englishName(),
                            txtDom2.getLanguage().languageName(),
                            txtDom2.getScript().englishName()));
        }

        // Completion errors here become InvalidNameException. The CachedScorer completes n1 again
        // in its constructor and n2 again in getResult, but errors there are raised as
        // NameMatchingException.
        try {
            n1 = n1.obtainCompletedName();
            n2 = n2.obtainCompletedName();
        } catch (ImpossibleNameContentException ince) {
            throw new InvalidNameException("Problems preparing name for matching: " + ince.getMessage());
        }

        try (CachedScorer cs =
                     createCachedScorer(n1, universe, includeDebugInfo)) {
            return cs.getResult(n2);
        }
    }


    /**
     * Passes the name to the translators and returns the same instance. An
     * ImpossibleNameContentException is rethrown as NameMatchingException with its message.
     */
    public Name prepNameForCachedScorer(Name n) throws NameMatchingException {
        try {
            this.translators.translate(n);
            return n;
        } catch (ImpossibleNameContentException ince) {
            throw new NameMatchingException("Problems preparing name for matching: " + ince.getMessage());
        }
    }

    /**
     * Uses the default universe with requireClose true, so native name handles are destroyed when
     * the returned scorer is closed.
     */
    public CachedScorer createCachedScorer(Name queryName) throws NameMatchingException {
        return new CachedScorer(queryName, true, defaultUniverse, false);
    }

    /**
     * The only overload taking a Name that lets a caller pass requireClose false, which leaves
     * native name handles undestroyed on close.
     */
    public CachedScorer createCachedScorer(Name queryName, boolean requireClose, boolean includeDebugInfo) throws NameMatchingException {
        return new CachedScorer(queryName, requireClose, defaultUniverse, includeDebugInfo);
    }

    public CachedScorer createCachedScorer(Name queryName, ParameterUniverse universe, boolean includeDebugInfo) throws NameMatchingException {
        return new CachedScorer(queryName, true, universe, includeDebugInfo);
    }

    public CachedScorer createCachedScorer(NameIndexQuery query) throws NameMatchingException {
        return createCachedScorer(query, true);
    }

    /**
     * The query's name is run through prepNameForCachedScorer first. The debug flag is taken from
     * the query, and the default universe is used.
     */
    public CachedScorer createCachedScorer(NameIndexQuery query, boolean requireClose) throws NameMatchingException {
        return new CachedScorer(prepNameForCachedScorer(query.getName()), requireClose, defaultUniverse,
                query.getIncludeDebugInfo());
    }

    // Returns the name itself if it already has Latin data, otherwise a copy with romanized Latin data.
    private Name getPinyinName(Name name) throws NameMatchingException {
        if (name.haveLatnData()) {
            return name;
        }
        // The romanized Latin data is set on a new Name built from the argument, from its
        // normalized data, entity type, script and language, rather than on the argument itself.
        Name rv = new Name(name);
        try {
            rv.setLatnData(this.translators.translate(rv.getNormalizedData(), rv.getEntityType(), rv.getScript(),
                    rv.getLanguage()));
            return rv;
        } catch (ImpossibleNameContentException ince) {
            throw new NameMatchingException(ince.getMessage());
        }
    }

    /**
     * The CachedScorer caches one of the two (or more) names associated
     * with a scoring operation.  This Name is henceforth referred to
     * as the "query name".
     *
     * This "query name" is then used for numerous calls to getResults
     * to determine its relative score against other Names called "target" Names.
     */
    public class CachedScorer implements Scorer<Name> {
        /**
         * Completed form of the query. The override check, the equality corrections and every
         * pipeline call use it rather than the name passed to the constructor.
         */
        private final Name qname;
        private final ScorerKey queryKey;
        private final int queryType;
        private final ParameterUniverse queryUniverse;
        private final boolean includeDebugInfo;
        /**
         * Text domains allowed to pair with the query's domain, fetched once at construction and
         * checked against each target in supportedTextDomain.
         */
        private final Set<TextDomain> domains;

        /**
         * Language tests on the query are computed once here, so makeScorers only has to test the
         * target's language for each new key.
         */
        private final boolean qNameAsEng;
        private final boolean qNameAsFas;
        private final boolean qNameIsAra;
        private final boolean qNameIsZho;
        private final boolean qNameIsKor;
        private final boolean qNameIsJpn;
        private final boolean qNameIsRus;
        private final boolean qNameIsTha;
        //Greek
        private final boolean qNameIsEll;
        private final boolean qNameIsHun;
        private final boolean qNameIsMya;
        private final boolean qNameIsHeb;
        private final boolean qNameIsVie;

        /**
         * Pipelines cached per target ScorerKey, so all targets with the same language, origin and
         * script share one list; entries live until close clears them.
         */
        private final Map<ScorerKey, List<NameScorer>> scorerTable;
        /**
         * Native handles kept by name, shared with every JNI token scorer this CachedScorer
         * builds. close destroys the nonzero ones only when requireClose is true.
         */
        private final Map<String, Long> qnameHandle;
        private final boolean requireClose;

        CachedScorer(Name newName, boolean requireClose, ParameterUniverse universe, boolean includeDebugInfo) throws NameMatchingException {
            this.requireClose = requireClose;
            this.queryUniverse = universe;
            // Null data is rejected before completion. Unlike MatchScorer.getResult, only the
            // query's own domain is checked here, not a pair; each target's domain is checked on
            // every getResult call.
            if (newName.getData() == null) {
                throw new NameMatchingException("Cannot score name with null data.");
            }
            try {
                newName = newName.obtainCompletedName();
            } catch (ImpossibleNameContentException ince) {
                throw new NameMatchingException("Problems preparing name for matching: " + ince.getMessage());
            }
            this.qname = newName;
            this.queryKey = new ScorerKey(newName);
            this.queryType = newName.getEntityType();
            this.includeDebugInfo = includeDebugInfo;
            TextDomain qdomain = new TextDomain(newName.getScript(), queryKey.language, TransliterationScheme.UNKNOWN);
            Map<TextDomain, Set<TextDomain>> supported = SupportedDomainPairs.getMapOfSupportedTextDomainPairs();
            if (!supported.containsKey(qdomain)) {
                throw new UnsupportedDomainPairException(queryKey.language, LanguageCode.UNKNOWN, String.format("Unsupported Text Domain: [%s/%s]",
                        queryKey.language.languageName(),
                        newName.getScript().englishName()));
            }
            this.domains = supported.get(qdomain);

            this.qNameAsEng = MatchScorer.LANG_TREATED_AS_ENG.contains(queryKey.language);
            this.qNameAsFas = MatchScorer.LANG_TREATED_AS_FAS.contains(queryKey.language);
            this.qNameIsAra = queryKey.language == LanguageCode.ARABIC;
            this.qNameIsZho = queryKey.language == LanguageCode.CHINESE;
            this.qNameIsKor = queryKey.language == LanguageCode.KOREAN;
            this.qNameIsJpn = queryKey.language == LanguageCode.JAPANESE;
            this.qNameIsRus = queryKey.language == LanguageCode.RUSSIAN;
            this.qNameIsTha = queryKey.language == LanguageCode.THAI;
            //Greek
            this.qNameIsEll = queryKey.language == LanguageCode.GREEK;
            this.qNameIsHun = queryKey.language == LanguageCode.HUNGARIAN;
            this.qNameIsMya = queryKey.language == LanguageCode.BURMESE;
            this.qNameIsHeb = queryKey.language == LanguageCode.HEBREW;
            this.qNameIsVie = queryKey.language == LanguageCode.VIETNAMESE;

            // Both maps start empty; pipelines, and any native handles, appear only as targets
            // with new keys are scored.
            this.scorerTable = new HashMap<>();
            this.qnameHandle = new HashMap<>();
        }

        /**
         * Close must be called when this object has been sufficiently
         * used.  Otherwise, there may be a leak of native storage.
         */
        @Override
        public synchronized void close() {
            // When requireClose is false, native handles are neither destroyed nor cleared. Every
            // cached pipeline is closed either way. That also closes the inner scorers held by
            // FlipNameScorer and by the anonymous Chinese wrappers.
            if (requireClose) {
                for (Long qhandle : qnameHandle.values()) {
                    if (qhandle != 0) {
                        JNI.nameDestroy(qhandle);
                    }
                }
                qnameHandle.clear();
            }
            for (List<NameScorer> nsl : scorerTable.values()) {
                for (NameScorer ns : nsl) {
                    ns.close();
                }
            }
            scorerTable.clear();
        }

        @Override
        protected void finalize() throws Throwable {
            // close runs even on an instance that was already closed; because close clears both
            // maps, a repeat call has nothing left to release. The debug message appears only when
            // native handles are still held under requireClose.
            try {
                if (requireClose && !qnameHandle.isEmpty()) {
                    LOG.debug("GCing an unclosed CachedScorer(" + toString() + ").\n         Native resources are not being used efficiently!\n");
                }
                close();
            } finally {
                super.finalize();
            }
        }

        @Override
        public boolean supportedTextDomain(Name n) {
            // Rebuilds the target's domain with transliteration scheme UNKNOWN, matching how
            // domains were built for the query, so only script and language decide support.
            return domains.contains(new TextDomain(n.getScript(), n.getLanguage(), TransliterationScheme.UNKNOWN));
        }

        @Override
        public MatchResult getResult(Name n) throws NameMatchingException {
            try {
                n = n.obtainCompletedName();
            } catch (ImpossibleNameContentException ince) {
                throw new NameMatchingException("Problems preparing name for matching: " + ince.getMessage());
            }


            // The target is checked after completion, so a name whose completed data is empty is
            // rejected even if its raw data was not.
            if (n.getData().equals("")) {
                throw new NameMatchingException("Cannot score name with null data.");
            }

            if (!supportedTextDomain(n)) {
                throw new UnsupportedDomainPairException(queryKey.language, n.getLanguage(), String.format("Unsupported Text Domain Pair: [%s/%s] [%s/%s]",
                        queryKey.language.languageName(),
                        qname.getScript().englishName(),
                        n.getLanguage().languageName(),
                        n.getScript().englishName()));
            }

            // Full-name overrides are checked before any pipeline is built. A matching entry
            // returns its stored score as an OVERRIDE result straight away, so none of the
            // same-data or perfect-match corrections below are applied to it.
            FullnameScoreOverride override = FullnameScoreOverride.get(null);

            OverrideTableEntry oe = override.check(qname.getNormalizedData(), queryKey.language, n.getNormalizedData(), n.getLanguage(), queryType);
            if (oe != null) {
                return new SimpleMatchResult(MatchResult.Type.OVERRIDE, oe.getScore(), qname.getData(), n.getData());
            }


            // The first target of each language, origin and script combination builds its
            // pipelines through makeScorers; later targets with an equal key reuse that list.
            ScorerKey key = new ScorerKey(n);
            List<NameScorer> scorers = this.scorerTable.get(key);

            if (scorers == null) {
                scorers = makeScorers(key);
                this.scorerTable.put(key, scorers);
            }

            MatchResult result = MatchScorer.getMatchResultFromList(scorers, this.qname, n);
            double s = result.getScore();

            // When the raw data of query and target is identical, the score normally becomes 1.0.
            // If any final tuple came from an unknown-field match, the pipeline's lower score is
            // kept, or raised part of the way toward 1.0. For example, a score of 0.8 with an
            // interpolator of 0.5 becomes 0.8 + 0.2 × 0.5 = 0.9.
            if (qname.getData().equals(n.getData())) {
                boolean unknownFieldMatchCorrection = false;
                for (MatchResultTuple t : result.getFinalTuples()) {
                    if (t.getReason().equals(SpanMatch.Reason.UNKNOWN_FIELD_MATCH)) {
                        unknownFieldMatchCorrection = true;
                        break;
                    }
                }
                if (unknownFieldMatchCorrection) {
                    if (PARAM.sameNameUnknownFieldMatchInterpolator > 0.0) {
                        // Interpolate between original score and 1.0
                        // based on interpolation constant and magnitude of penaly

                        // First rescore
                        result = result.rescore(s + ((1.0 - s) * PARAM.sameNameUnknownFieldMatchInterpolator));

                        // Then update debug info, if there is any.
                        boolean debugOn = result.getDebugInfo() != null && !result.getDebugInfo().isEmpty();
                        if (debugOn) {
                            // Correction notes are added only when the result already carries
                            // debug text, so results built without debug info stay without it.
                            result = result.updateDebugInfo(String.format("Unknown field match correction: %.2f -> %.2f\n", s, result.getScore()),
                                    new MatchResultAnnotation("Unknown field match correction", s, result.getScore()));
                        }
                    }
                } else {
                    s = 1.0;
                    // An OTHER result is replaced by a new SimpleMatchResult of type EXACT, built
                    // only from the two data strings. Results of any other type keep their content
                    // and are only rescored.
                    if (result.getType() == MatchResult.Type.OTHER) {
                        result = new SimpleMatchResult(MatchResult.Type.EXACT, s, qname.getData(), n.getData());
                    } else {
                        result = result.rescore(s);
                    }
                }
            }
            assert (s <= 1.0);

            // This test reads the local score, which was set to 1.0 only in the identical-data
            // branch without an unknown-field match. It therefore catches both pipeline results of
            // 1.0 and that forced 1.0. For example, with a not-exact-match penalty of 0.95, a 1.0
            // becomes 0.95.
            if (s == 1.0 && !qname.equalsForPerfectMatch(n)) {
                boolean debugOn = result.getDebugInfo() != null && !result.getDebugInfo().isEmpty();
                // Japanese names in Hani whose kanji differ get the kanji mismatch penalty.
                if (n.getLanguage() == LanguageCode.JAPANESE && qname.getLanguage() == LanguageCode.JAPANESE
                        && ISO15924Utils.scriptForString(n.getCompletedData()) == ISO15924.Hani
                        && ISO15924Utils.scriptForString(qname.getCompletedData()) == ISO15924.Hani
                        && !n.getCompletedData().equals(qname.getCompletedData())) {
                    // With a kanji mismatch penalty of 0.9, for example, the score of 1.0 becomes
                    // 0.9, and the not-exact-match penalty is then not applied.
                    result = result.rescore(s * PARAM.kanjiMismatchPenalty);
                    if (debugOn) {
                        result = result.updateDebugInfo(String.format("Kanji mismatch correction: %.2f -> %.2f\n", s, result.getScore()),
                                new MatchResultAnnotation("Kanji mismatch", s, result.getScore()));
                    }
                } else {
                    // A perfect score for names that are not equal gets the not-exact-match penalty.
                    result = result.rescore(s * PARAM.notExactMatchPenalty);
                    if (debugOn) {
                        result = result.updateDebugInfo(String.format("Not exact match correction: %.2f -> %.2f\n", s, result.getScore()),
                                new MatchResultAnnotation("Not exact match", s, result.getScore()));
                    }
                }
            }

            return result;
        }

        /**
         * Looks up the profile for the full combination of query and target language, origin and
         * entity type. It then picks one pipeline from an ordered chain where the first true test
         * wins, and finally lets RealWorldIdNameScorer add to the list. Non-English-with-English
         * pipelines are keyed non-English first. When the query is the non-English side, the
         * pipeline is wrapped in FlipNameScorer, so its first argument is always the English-like
         * name.
         */
        private List<NameScorer> makeScorers(ScorerKey key) throws NameMatchingException {
            ParameterProfile profile = ParameterProfile.lookup(
                    ProfileDefinitions.profileName(
                            queryUniverse, queryKey.language, queryKey.languageOfOrigin, key.language, key.languageOfOrigin, queryType));

            List<NameScorer> scorers = new ArrayList<>();
            LanguageCode lang = key.language;

            boolean nameAsEng = MatchScorer.LANG_TREATED_AS_ENG.contains(lang);
            boolean nameAsFas = MatchScorer.LANG_TREATED_AS_FAS.contains(lang);

            // Cross pairs among Chinese, Japanese and Korean in either direction. No earlier
            // branch names these combinations, so they all reach the shared branch that tests
            // these flags.
            boolean isJpnZho = (qNameIsJpn && lang == LanguageCode.CHINESE) || (qNameIsZho && lang == LanguageCode.JAPANESE);
            boolean isKorZho = (qNameIsKor && lang == LanguageCode.CHINESE) || (qNameIsZho && lang == LanguageCode.KOREAN);
            boolean isJpnKor = (qNameIsJpn && lang == LanguageCode.KOREAN) || (qNameIsKor && lang == LanguageCode.JAPANESE);

            if (NEConstants.isIDENTIFIER(queryType)) {
                // Identifier entity types win over every language test below, even for languages
                // that have their own pipelines.
                scorers.add(newIdentifierEditDistanceNameScorer(queryKey, key, queryType, qnameHandle, requireClose, profile, includeDebugInfo));
            } else if (qNameIsRus && lang == LanguageCode.RUSSIAN) {
                scorers.add(newRusRusReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (
                ((qNameAsFas || qNameIsAra)  && queryKey.isForeignOrigin() && nameAsEng) ||
                ((nameAsFas || lang == LanguageCode.ARABIC) && key.isForeignOrigin() && qNameAsEng)) {
                // Reached when a foreign-origin Arabic or Farsi-group name meets an English-like
                // name, in either role. The English-English pipeline is used, not the
                // Arabic-English one, and no flip is needed because it is built with query and
                // target in their own order.
                scorers.add(newEngEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.CHINESE) {
                // query = eng, target = chi
                final NameScorer nsZhoEng = newZhoEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo);

                // Wrap chi scorer in a decorator, to romanize the target and then compare with the query name
                scorers.add(new NameScorer() {
                    @Override
                    public MatchResult score(Name qname, Name n) throws NameMatchingException {
                        // romanize target name (chi)
                        MatchResult r = nsZhoEng.score(getPinyinName(n), qname);

                        // The penalty is applied before the flip. For example, an inner score of
                        // 0.9 becomes 0.9 × 0.99 = 0.891, reported in query-first order.
                        return r.rescore(r.getScore() * ZHO_ENG_PENALTY)
                                .flip();
                    }

                    @Override
                    public void close() {
                        nsZhoEng.close();
                    }
                });
            } else if (nameAsEng && qNameIsZho) {
                // query = chi, target = eng
                final NameScorer nsZhoEng = newZhoEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);

                // Wrap chi scorer in a decorator, to romanize the query and then compare with the target name
                scorers.add(new NameScorer() {
                    @Override
                    public MatchResult score(Name qname, Name n) throws NameMatchingException {
                        // romanize query name (chi)
                        MatchResult r = nsZhoEng.score(getPinyinName(qname), n);

                        // No flip is needed because the Chinese query is already the first
                        // argument; an inner 1.0 becomes 0.99 here.
                        return r.rescore(r.getScore() * ZHO_ENG_PENALTY);
                    }

                    @Override
                    public void close() {
                        nsZhoEng.close();
                    }
                });
            } else if (qNameIsZho && lang == LanguageCode.CHINESE) {
                scorers.add(newZhoZhoReorderingNameScorer(queryKey, key, queryType, qnameHandle, requireClose, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.KOREAN) {
                // The target is the Korean side, so its key goes first, and the English-like query
                // reaches the pipeline as its first argument without a wrapper.
                scorers.add(newKorEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsKor) {
                final NameScorer nsKorEng = newKorEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                // The query is Korean, so the wrapper hands the pipeline the English-like target
                // first, matching the unwrapped branch above.
                scorers.add(new FlipNameScorer(nsKorEng));
            } else if (qNameIsKor && lang == LanguageCode.KOREAN) {
                scorers.add(newKorKorReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.JAPANESE) {
                scorers.add(newJpnEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsJpn) {
                final NameScorer nsJpnEng = newJpnEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsJpnEng));
            } else if (qNameIsJpn && lang == LanguageCode.JAPANESE) {
                scorers.add(newJpnJpnReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.RUSSIAN) {
                scorers.add(newRusEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (isJpnZho || isKorZho || isJpnKor) {
                // All three cross pairs share one pipeline built on the English HMM, whichever of
                // the two languages is the query.
                scorers.add(newOtherOtherReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsRus) {
                final NameScorer nsRusEng = newRusEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsRusEng));
            } else if (qNameIsTha && lang == LanguageCode.THAI) {
                scorers.add(newThaThaReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.THAI) {
                scorers.add(newThaEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsTha) {
                final NameScorer nsThaEng = newThaEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsThaEng));
            } else if (qNameIsEll && lang == LanguageCode.GREEK) {
                scorers.add(newEllEllReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.GREEK) {
                scorers.add(newEllEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsEll) {
                final NameScorer nsEllEng = newEllEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsEllEng));
            } else if (qNameIsHun && lang == LanguageCode.HUNGARIAN) {
                scorers.add(newHunHunReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.HUNGARIAN) {
                scorers.add(newHunEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (qNameIsHun && nameAsEng) {
                // Built inline, but wrapped in FlipNameScorer exactly like the other
                // language-with-English branches whose query is the non-English side.
                scorers.add(new FlipNameScorer(newHunEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo)));
            } else if ((qNameAsFas || qNameIsAra) && (nameAsFas || lang == LanguageCode.ARABIC)) {
                // Any pair drawn from Arabic and the Farsi-group languages. The foreign-origin
                // cases against English-like names were taken by the earlier branch, which needs
                // the other side to be English-like.
                scorers.add(newAraAraReorderingNameScorer(key, queryKey, queryType, qnameHandle, requireClose, profile, includeDebugInfo));
            } else if (qNameIsAra && nameAsEng) {
                final NameScorer nsAraEng = newAraEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsAraEng));
            } else if (qNameAsEng && lang == LanguageCode.ARABIC) {
                scorers.add(newAraEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (qNameIsMya && lang == LanguageCode.BURMESE) {
                scorers.add(newMyaMyaReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.BURMESE) {
                scorers.add(newMyaEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsMya) {
                final NameScorer nsMyaEng = newMyaEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsMyaEng));
            } else if (qNameIsHeb && lang == LanguageCode.HEBREW) {
                scorers.add(newHebHebReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.HEBREW) {
                scorers.add(newHebEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsHeb) {
                final NameScorer nsHebEng = newHebEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsHebEng));
            } else if (qNameIsVie && lang == LanguageCode.VIETNAMESE) {
                scorers.add(newVieVieReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else if (qNameAsEng && lang == LanguageCode.VIETNAMESE) {
                scorers.add(newVieEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo));
            } else if (nameAsEng && qNameIsVie) {
                final NameScorer nsVieEng = newVieEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo);
                scorers.add(new FlipNameScorer(nsVieEng));
            } else if (qNameAsEng && nameAsEng) {
                scorers.add(newEngEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo));
            } else {
                // Any remaining pair, for example Russian against Hebrew, is scored by the native
                // fallback pipeline.
                scorers.add(newJNIReorderingNameScorer(queryKey, key, queryType, qnameHandle, requireClose, profile, includeDebugInfo));
            }

            // May append more scorers after the language pipeline. getMatchResultFromList then
            // keeps the best result across the whole list.
            RealWorldIdNameScorer.addScorer(scorers, profile, qname);
            return scorers;
        }
    }

    /**
     * Cache key for pipelines. Two names share pipelines exactly when language, derived language
     * of origin and script are all equal, which is what equals compares.
     */
    private static class ScorerKey {
        final LanguageCode language;
        final LanguageCode languageOfOrigin;
        final ISO15924 script;

        ScorerKey(Name n) {
            this.language = n.getLanguage();
            this.languageOfOrigin = n.derivedLanguageOfOrigin();
            this.script = n.getScript();
        }

        /**
         * True only when the origin is known and differs from the language. For example, a Chinese
         * name with English origin is foreign, and a name whose origin is UNKNOWN never is.
         */
        boolean isForeignOrigin() {
            return this.language != this.languageOfOrigin
                    && this.languageOfOrigin != LanguageCode.UNKNOWN;
        }

        @Override
        public int hashCode() {
            // Combines the three identifiers with fixed multipliers, and int overflow simply
            // wraps. Keys that are equal under equals give the same sum, so the HashMap cache
            // stays consistent.
            return this.language.languageID()
                    + 951894943 * this.languageOfOrigin.languageID()
                    + 475947491 * this.script.numeric();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ScorerKey)) {
                return false;
            }
            ScorerKey that = (ScorerKey) obj;
            return that.language == this.language
                    && that.languageOfOrigin == this.languageOfOrigin
                    && that.script == this.script;
        }

        @Override
        public String toString() {
            // Formats as <language:origin/script>.
            return String.format("<%s:%s/%s>", this.language, this.languageOfOrigin, this.script);
        }
    }

    /**
     * Runs every scorer and keeps a result with the highest score. A later result replaces the
     * current one only if it is strictly greater, so ties go to the earlier scorer, which is the
     * language pipeline from makeScorers. The first result is kept even when its score is below
     * 0.0 or NaN. The assert states the non-empty precondition, which makeScorers meets by always
     * adding one pipeline.
     */
    private static MatchResult getMatchResultFromList(List<NameScorer> scorers, Name source, Name target) throws NameMatchingException {
        assert (scorers.size() > 0);
        MatchResult maxResult = null;
        double maxScore = 0.0;
        for (NameScorer scorer : scorers) {
            MatchResult result = scorer.score(source, target);
            double score = result.getScore();
            if (maxResult != null && !(score > maxScore)) {  // '!>' means '<='
                continue;
            }
            maxScore = score;
            maxResult = result;
        }
        return maxResult;
    }

    /**
     * Get a date scorer that scores dates against a fixed source date.
     *
     * @param source The source date specification.
     * @param includeDebugInfo Should the result include debug info.
     * @return a scorer suitable for scoring dates in a cached context.
     */
    public Scorer<DateSpec> getDateScorer(DateSpec source, boolean includeDebugInfo) {
        // The returned scorer delegates to this instance's dateScorer, so it uses the
        // constructor's universe, and its close does nothing.
        return new CachedDateScorer(source, includeDebugInfo);
    }

    /**
     * Holds one source date and compares each target against it; the only state cached is the
     * source and the debug flag.
     */
    private class CachedDateScorer implements Scorer<DateSpec> {
        private final DateSpec source;
        private final boolean includeDebugInfo;

        CachedDateScorer(DateSpec source, boolean includeDebugInfo) {
            this.source = source;
            this.includeDebugInfo = includeDebugInfo;
        }

        @Override
        public DateMatchResult getResult(DateSpec target) {
            return dateScorer.getResult(source, target, includeDebugInfo);
        }
    }

    /**
     * Get an address scorer that scores addresses against a fixed source address.
     *
     * @param source The source address specification.
     * @param includeDebugInfo Should the result include debug info.
     * @return a scorer suitable for scoring addresses in a cached context.
     */
    public Scorer<AddressSpec> getAddressScorer(AddressSpec source, boolean includeDebugInfo) {
        // The source is completed once here, so each later target reuses the completed form.
        return new CachedAddressScorer(source.obtainCompletedAddress(), includeDebugInfo);
    }

    /**
     * Caches only the completed source address. Every call still builds a new address scorer
     * inside MatchScorer.getResult.
     */
    private class CachedAddressScorer implements Scorer<AddressSpec> {
        private final CompleteAddressSpec source;
        private final boolean includeDebugInfo;

        CachedAddressScorer(CompleteAddressSpec source, boolean includeDebugInfo) {
            this.source = source;
            this.includeDebugInfo = includeDebugInfo;
        }

        @Override
        public AddressMatchResult getResult(AddressSpec target) throws NameMatchingException {
            // Goes through the overload that uses the default universe, so the universe passed to
            // the MatchScorer constructor applies here.
            return MatchScorer.this.getResult(source, target, includeDebugInfo);
        }
    }

    /**
     * Scores two given date specs and returns a result indicating
     * their similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     *
     * Debug info is not included in the result for this method.
     */
    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2) {
        // Uses the cached dateScorer, so the result follows the constructor's universe and carries
        // no debug info.
        return dateScorer.getResult(ds1, ds2, false); 
    }

    /**
     * Scores two given date specs and returns a result indicating
     * their similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     *
     * Debug information is included depending on the {@code includeDebugInfo} argument.
     */
    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, Boolean includeDebugInfo) {
        // Also uses the cached dateScorer; the boxed flag is passed on as given.
        return dateScorer.getResult(ds1, ds2, includeDebugInfo);
    }

    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, ParameterUniverse universe, Boolean includeDebugInfo) {
        // Builds a new DateScorer for the given universe on every call instead of reusing the
        // cached one.
        return new DateScorer(universe).getResult(ds1, ds2, includeDebugInfo);
    }

    /**
     * Scores two given date specs and returns a score indicating
     * their similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public double score(DateSpec ds1, DateSpec ds2) {
        // Delegates to the two-argument getResult, so the cached dateScorer and no debug info are
        // used.
        return getResult(ds1, ds2).getScore(); 
    }

    /**
     * Scores two given date specs and returns a score indicating
     * their similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public double score(DateSpec ds1, DateSpec ds2, ParameterUniverse universe) {
        // Goes through the universe overload, so it too builds a new DateScorer on each call.
        return getResult(ds1, ds2, universe, false).getScore(); 
    }

    /**
     * Scores two given address specs and returns a score indicating
     * their similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public double score(AddressSpec as1, AddressSpec as2) throws NameMatchingException {
        // Uses the default universe with no debug info and keeps only the numeric score.
        return getResult(as1, as2, defaultUniverse, false).getScore();
    }

    /**
     * Scores two given address specs and returns a score indicating
     * their similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public double score(AddressSpec as1, AddressSpec as2, ParameterUniverse universe) throws NameMatchingException {
        // Same as the two-argument address score, but with the given universe's English-English
        // profile.
        return getResult(as1, as2, universe, false).getScore();
    }

    /**
     * Scores two given address specs and returns a result indicating
     * their similarity. Debug info is not included in the result for this method.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public AddressMatchResult getResult(AddressSpec as1, AddressSpec as2)  throws NameMatchingException {
        // Uses the default universe with no debug info.
        return getResult(as1, as2, defaultUniverse, false);
    }

    /**
     * Scores two given address specs and returns a result indicating
     * their similarity. Debug info is included depending on the
     * {@code includeDebugInfo} argument.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     */
    public AddressMatchResult getResult(AddressSpec as1, AddressSpec as2, boolean includeDebugInfo)  throws NameMatchingException {
        // Uses the default universe with the caller's debug flag.
        return getResult(as1, as2, defaultUniverse, includeDebugInfo);
    }

    /**
     * Scores two given address specs and returns a result indicating
     * their similarity.
     *
     * The range of the score is 0.0 (least similar) to 1.0 (exactly
     * equal).
     *
     * Debug info is included in the result or not depending on the
     * {@code includeDebugInfo} argument.
     */
    public AddressMatchResult getResult(AddressSpec as1, AddressSpec as2, ParameterUniverse universe, boolean includeDebugInfo)  throws NameMatchingException {
        // No language selection happens here: every address pair is scored by a newly built
        // English-English address scorer for the given universe, and the English HMM is loaded on
        // first use.
        BasicAddressScorer addressScorer =
                newEngEngReorderingAddressScorer(universe, includeDebugInfo);
        return addressScorer.score(as1, as2);
    }

}
