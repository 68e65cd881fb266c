/*
 * Scores how likely two names, or two date specs, are variants of each other, giving a value from
 * 0.0 to 1.0 with optional debug and explain data. A query name is wrapped in a CachedScorer. For
 * each target name it picks a parameter profile and checks a full-name override table. It then
 * either asks a global name pair cache or runs a language-pair-specific list of NameScorers and
 * keeps the highest result. makeScorers builds those lists once per distinct target ScorerKey,
 * dispatching on the two languages to builders that put token and sub-name scorers into a
 * ReorderingNameScorer. Identical data can then be raised to a perfect score, and a perfect score
 * for names not equal under equalsForPerfectMatch is scaled down; the outer object owns the native
 * scorer handle, the translators and the remote scorer resources that these scorers reach, and
 * close releases them.
 */
package com.dorrolia.rni.match;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.ProfileDefinitions;
import com.dorrolia.names.parameters.internal.RuntimeParameterException;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.rni.index.internal.FullnameScoreOverride;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rni.match.internal.DataTargetType;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.DateScorer;
import com.dorrolia.rni.match.internal.EditDistanceTokenScorer;
import com.dorrolia.rni.match.internal.EmailNameScorer;
import com.dorrolia.rni.match.internal.EmbeddingTokenScorer;
import com.dorrolia.rni.match.internal.ExactMatchSubNameScorer;
import com.dorrolia.rni.match.internal.ExactMatchTokenScorer;
import com.dorrolia.rni.match.internal.ExpansionWrappedTokenScorer;
import com.dorrolia.rni.match.internal.GeneralizedEditDistanceTokenScorer;
import com.dorrolia.rni.match.internal.GlobalNamePairCache;
import com.dorrolia.rni.match.internal.HMMTokenScorer;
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
import com.dorrolia.rni.match.internal.NamePairCache;
import com.dorrolia.rni.match.internal.NamePairCacheKey;
import com.dorrolia.rni.match.internal.NamePairCacheResult;
import com.dorrolia.rni.match.internal.NameScorer;
import com.dorrolia.rni.match.internal.OperatorLoader;
import com.dorrolia.rni.match.internal.OriginalDataNormalizer;
import com.dorrolia.rni.match.internal.RealWorldIdNameScorer;
import com.dorrolia.rni.match.internal.RemoteTokenScorer;
import com.dorrolia.rni.match.internal.RemoteTokenScorerResources;
import com.dorrolia.rni.match.internal.ReorderingNameScorer;
import com.dorrolia.rni.match.internal.SimpleMatchResult;
import com.dorrolia.rni.match.internal.StuckInitialSubNameScorer;
import com.dorrolia.rni.match.internal.SubNameScorer;
import com.dorrolia.rni.match.internal.TokenOverrideScorer;
import com.dorrolia.rni.match.internal.TokenScorer;
import com.dorrolia.rni.match.internal.TruncationTokenScorer;
import com.dorrolia.rni.match.internal.UnsupportedDomainPairNameScorer;
import com.dorrolia.rni.match.internal.ZhoZhoHanziTokenScorer;
import com.dorrolia.rni.match.internal.explain.ExplainInfoUtils;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods for scoring the confidence level with which
 * two variant forms of names could be the same name. For example, the
 * names KITAMURA and KITAMORI could be the same name.
 * <p>
 * The {@link Name} class defined in this library is used to contain name characteristics
 * including the data, the entity type, the language and the script.
 * <p>
 */
public class MatchScorer implements CloseableThrowsNothing {

    /**
     * Used only to warn when a query names a parameter universe that cannot be built, just before
     * the default universe is used in its place.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MatchScorer.class);

    /**
     * Read once when the class loads, defaulting to false. When true, the constructor creates no
     * native scorer and leaves handle at 0, the same value close resets it to; builders still hand
     * that handle value to any JNI token scorer they create.
     */
    private static final boolean PURE_JAVA = ImmutableProperties.get("PURE_JAVA", false);

    /**
     * Default configuration for this package.
     */
    private static final Params PARAM =
            ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Static parameters for match scoring.
     */
    public static class Params extends StaticParameterSet {
        /**
         * If true, English/English scoring uses a Jaccard token scorer instead of the HMM operator.
         */
        boolean engEngFastMode;
        /**
         * Interpolation toward 1.0 applied when identical names matched through an unknown field.
         */
        double sameNameUnknownFieldMatchInterpolator;
        /**
         * If true, names whose data is identical are rescored to a perfect match.
         */
        boolean exactDataMatchCorrection;
        /**
         * In the case of a perfect score for names that are not exactly equal, the factor
         * by which to reduce the perfect score.
         */
        double notExactMatchPenalty;

        /**
         * Factor used instead of notExactMatchPenalty when a perfect score joins two Japanese
         * names whose completed data are both Han script yet differ. With a factor of 0.9, a 1.0
         * becomes 0.9.
         */
        double kanjiMismatchPenalty;

        /**
         * Enable logging of token pairs through a logging token scorer.
         */
        boolean enableTokenPairLogging;

        /**
         * When true, the Japanese/English builder adds a RemoteTokenScorer in place of both its
         * chosen HMM scorer and the expansion-wrapped HMM scorer.
         */
        boolean enableRemoteTokenScorer;

        /**
         * When true, an unsupported query domain or domain pair no longer raises
         * UnsupportedDomainPairException. A pair with no dedicated builder and no supported domain
         * pair then gets UnsupportedDomainPairNameScorer.
         */
        boolean allLanguageSupport;
        /**
         * When true, CachedScorer.getResult serves requests that want neither debug nor explain
         * info through GlobalNamePairCache, which stores scores keyed by profile, query and
         * target.
         */
        boolean useNamePairCache;

        /**
         * Language set specifying which languages should use legacy native functionality (data and models) to score matches.
         */
        Set<LanguageCode> legacyNativeFunctionalityLanguages;

        /**
         * Called by the parameter framework to fill the fields. Both penalties are read with
         * bounds 0.0 and 0.9999999999, so a value inside them leaves a penalised perfect score
         * strictly below 1.0. The interpolator is bounded to 0.0..1.0, and 0.0 turns the
         * unknown-field correction in calculateResult off, because that code runs only for values
         * above 0.0.
         */
        @Override
        protected void setUp() {
            engEngFastMode = getBoolean("engEngFastMode");
            sameNameUnknownFieldMatchInterpolator = getDouble("sameNameUnknownFieldMatchInterpolator", 0.0, 1.0);
            exactDataMatchCorrection = getBoolean("exactDataMatchCorrection");
            notExactMatchPenalty = getDouble("notExactMatchPenalty", 0.0, 0.9999999999);
            kanjiMismatchPenalty = getDouble("kanjiMismatchPenalty", 0.0, 0.9999999999);
            enableTokenPairLogging = getBoolean("enableTokenPairLogging");
            enableRemoteTokenScorer = getBoolean("enableRemoteTokenScorer");
            allLanguageSupport = getBoolean("allLanguageSupport");
            useNamePairCache = getBoolean("useNamePairCache");
            // Only membership of CHINESE is tested in this class, in the Chinese/Chinese builder,
            // where it picks the JNI token scorer over the Hanzi token scorer for Han/Han pairs.
            legacyNativeFunctionalityLanguages = getLanguageSet("legacyNativeFunctionalityLanguages");
        }
    }

    public static class NonStaticParams extends ParameterSet {

        @Override
        protected void setUp() {
        }
    }

    /**
     * Per-profile parameters read from the profile chosen for each target. The only value,
     * overrideSelector, is passed to FullnameScoreOverride.check on both the same-entity-type path
     * and the mixed-type path, but not on the e-mail path, which makes no override check.
     */
    public static class CachedScorerParams extends ParameterSet {
        String overrideSelector;

        @Override
        public void setUp() {
            overrideSelector = getString("overrideSelector");
        }
    }

    /**
     * Factor applied to the score of a Chinese/English match.
     */
    private static final double ZHO_ENG_PENALTY = .99;
    /**
     * Removes every character in the Unicode Mark category by regex, so a base letter followed by
     * combining marks reduces to the bare letter; "e" followed by a combining acute accent becomes
     * "e". It is installed only on the HMM scorers of the two Hebrew builders.
     */
    private static final OriginalDataNormalizer HEB_OD_NORMALIZER = text -> text.replaceAll("\\p{M}", "");

    /**
     * The set of language that will be scored as if they were English.
     */
    private static final Set<LanguageCode> LANG_TREATED_AS_ENG = EnumSet.of(LanguageCode.ENGLISH, LanguageCode.FRENCH,
            LanguageCode.GERMAN, LanguageCode.ITALIAN, LanguageCode.PORTUGUESE, LanguageCode.SPANISH,
            LanguageCode.VIETNAMESE, LanguageCode.TURKISH, LanguageCode.STANDARD_MALAY);

    /**
     * The set of language that will be scored as if they were Persian.
     */
    private static final Set<LanguageCode> LANG_TREATED_AS_FAS =
            EnumSet.of(LanguageCode.WESTERN_FARSI, LanguageCode.PERSIAN, LanguageCode.PUSHTO, LanguageCode.URDU,
                    LanguageCode.DARI);

    /**
     * Entity type for an e-mail address.
     */
    private static final int EMAIL_ENTITY_TYPE = 0x90001;

    /**
     * Native scorer handle; 0 when running in pure Java mode or after close.
     */
    private long handle;
    /**
     * Shared by every CachedScorer from this object. prepNameForCachedScorer runs query names
     * through it, and getPinyinName uses it to give Chinese names Latin data for the
     * Chinese/English scorers; close closes it.
     */
    private final CommonNameTranslators translators;
    /**
     * Passed to each RemoteTokenScorer that the Japanese/English builder creates when
     * enableRemoteTokenScorer is set, and closed with this object.
     */
    private final RemoteTokenScorerResources remoteTokenScorerResources;
    /**
     * Universe used by every entry point that takes none, and the fallback when a query carries a
     * null or rejected universe name.
     */
    private final ParameterUniverse defaultUniverse;
    /**
     * Built from the constructor's universe and reused by the date methods and date scorers that
     * take no universe. The date methods that do take a universe build a new DateScorer on each
     * call instead.
     */
    private final DateScorer dateScorer;

    /**
     * Field initializers run before the constructor body, so this overlay root is already set when
     * the constructor passes it to JNI.scorerCreate.
     */
    private final String btRoot = Pathnames.getOverlayRootDirectory();

    /**
     * Common shape of the name and date scorers this class hands out. A scorer is bound to one
     * source value and compared against many targets through getResult. score and
     * supportedTextDomain have defaults, and close does nothing unless a class overrides it, as
     * CachedScorer does.
     */
    public interface Scorer<T> extends CloseableThrowsNothing {
        Result<T> getResult(T n) throws NameMatchingException;

        /**
         * Returns only the score of getResult, so any NameMatchingException from getResult passes
         * through unchanged.
         */
        default double score(T n) throws NameMatchingException {
            return getResult(n).getScore();
        }

        /**
         * Description: Check if the source/target name domains are supported.
         *
         * @param n The name to be compared against the source name.
         * @return true: The name domain is supported; false: The name domain is not supported.
         */
        default boolean supportedTextDomain(T n) {
            // Accepts every target by default. CachedDateScorer keeps this default, while
            // CachedScorer replaces it with a lookup in the query's supported-domain set.
            return true;
        }

        /**
         * A no-op default, so scorers that hold nothing native, such as CachedDateScorer, need not
         * override it.
         */
        @Override
        default void close() {
        }
    }

    /**
     * Contains the result of a scoring operation.
     */
    public interface Result<T> {
        /**
         * Returns the final score for this match.
         */
        double getScore();
    }

    /**
     * Binds one completed query name and one parameter universe, then scores many targets against
     * them. The constructor computes the query's language flags and supported target domains once.
     * Scorer lists are cached in scorerTable by target ScorerKey, so targets sharing language,
     * derived origin, script and entity type reuse one list. As an inner class it reaches the
     * outer handle, translators and builder methods directly.
     */
    public class CachedScorer implements Scorer<Name> {


        /**
         * Completed form of the query, or the name as given when its entity type is e-mail. It is
         * the first argument to every NameScorer call made through getMatchResultFromList.
         */
        private final Name qname;
        /**
         * Key of the query. Its language drives the qName flags and makeScorers, and its universe
         * is also stamped on every target key this scorer builds.
         */
        private final ScorerKey queryKey;
        private final int queryType;
        private final ParameterUniverse queryUniverse;
        private final boolean includeDebugInfo;
        private final boolean includeExplainInfo;
        /*
         * Set of supported text domains.
         * If a text domain combination is included in the set, it means that the Name Scoring Engine supports
         * the combination.
         */
        private final Set<TextDomain> domains;
        /**
         * Set once in the constructor and read by makeScorers, which compares them with each
         * target's language to pick a builder.
         */
        private final boolean qNameAsEng;
        private final boolean qNameAsFas;
        private final boolean qNameIsAra;
        private final boolean qNameIsZho;
        private final boolean qNameIsKhm;
        private final boolean qNameIsKor;
        private final boolean qNameIsJpn;
        private final boolean qNameIsRus;
        private final boolean qNameIsTha;
        private final boolean qNameIsEll;
        private final boolean qNameIsHun;
        private final boolean qNameIsMya;
        private final boolean qNameIsHeb;
        private final boolean qNameIsHin;
        private final boolean qNameIsVie;
        private final boolean qNameIsTur;
        private final boolean qNameIsZsm;
        /**
         * Scorer lists per target key, filled lazily by calculateResult. close empties it after
         * closing each scorer, so a later getResult would build new lists.
         */
        private final Map<ScorerKey, List<NameScorer>> scorerTable;
        /**
         * Shared with every JNITokenScorer this scorer builds. When requireClose is set, close
         * passes each nonzero value to JNI.nameDestroy and then clears the map.
         */
        private final Map<String, Long> qnameHandle;
        /**
         * Controls only the release of the native handles in qnameHandle. Cached NameScorers are
         * closed whatever its value.
         */
        private final boolean requireClose;

        /**
         * Delegates with explain info turned off.
         */
        CachedScorer(Name aQueryName, boolean aRequireClose, ParameterUniverse aQueryUniverse,
                     boolean aIncludeDebugInfo) throws NameMatchingException {
            this(aQueryName, aRequireClose, aQueryUniverse, aIncludeDebugInfo, false);
        }

        /**
         * Validates and completes the query, records its key and flags, and resolves the set of
         * target domains supported against it; any failure throws before a scorer exists.
         */
        CachedScorer(Name aQueryName, boolean aRequireClose, ParameterUniverse aQueryUniverse,
                     boolean aIncludeDebugInfo, boolean aIncludeExplainInfo) throws NameMatchingException {
            this.requireClose = aRequireClose;
            this.queryUniverse = aQueryUniverse;
            // Null data is rejected before anything else reads the query name.
            if (aQueryName.getData() == null) {
                throw new NameMatchingException("Cannot score name with null data.");
            }
            // A name with the e-mail entity type is kept as given; any other name is replaced by
            // its completed form, and a completion failure is rethrown as NameMatchingException
            // carrying only the message.
            if (aQueryName.getEntityType() != EMAIL_ENTITY_TYPE) {
                try {
                    aQueryName = aQueryName.obtainCompletedName();
                } catch (ImpossibleNameContentException e) {
                    throw new NameMatchingException("Problems preparing name for matching: " + e.getMessage());
                }
            }
            this.qname = aQueryName;
            // queryKey and queryType are taken from the completed name and fixed for this scorer's
            // life.
            queryKey = new ScorerKey(aQueryName, aQueryUniverse);
            queryType = aQueryName.getEntityType();
            includeDebugInfo = aIncludeDebugInfo;
            includeExplainInfo = aIncludeExplainInfo;

            // Read-in the map of the Supported Text Domains.
            TextDomain qdomain = new TextDomain(qname.getScript(), queryKey.language, TransliterationScheme.UNKNOWN);
            Map<TextDomain, Set<TextDomain>> supported = SupportedDomainPairs.getMapOfSupportedTextDomainPairs();
            // The whole check is skipped when allLanguageSupport is set. The exception names
            // UNKNOWN as the second language because no target exists yet.
            if (!supported.containsKey(qdomain) && !PARAM.allLanguageSupport) {
                throw new UnsupportedDomainPairException(queryKey.language,LanguageCode.UNKNOWN,
                        String.format("Unsupported Text Domain: [%s/%s]", queryKey.language.languageName(), qname.getScript().englishName()));
            }
            // Map.get yields null for a query domain missing from the map, which can only reach
            // this line when allLanguageSupport is set.
            domains = supported.get(qdomain);

            // The English-like group includes French, German, Vietnamese, Turkish, Malay and
            // others, so a French query sets qNameAsEng. A Vietnamese query sets both qNameAsEng
            // and qNameIsVie.
            qNameAsEng = LANG_TREATED_AS_ENG.contains(queryKey.language);
            qNameAsFas = LANG_TREATED_AS_FAS.contains(queryKey.language);
            qNameIsAra = queryKey.language == LanguageCode.ARABIC;
            qNameIsZho = queryKey.language == LanguageCode.CHINESE;
            qNameIsKhm = queryKey.language == LanguageCode.KHMER;
            qNameIsKor = queryKey.language == LanguageCode.KOREAN;
            qNameIsJpn = queryKey.language == LanguageCode.JAPANESE;
            qNameIsRus = queryKey.language == LanguageCode.RUSSIAN;
            qNameIsTha = queryKey.language == LanguageCode.THAI;
            qNameIsEll = queryKey.language == LanguageCode.GREEK;
            qNameIsHun = queryKey.language == LanguageCode.HUNGARIAN;
            qNameIsMya = queryKey.language == LanguageCode.BURMESE;
            qNameIsHeb = queryKey.language == LanguageCode.HEBREW;
            qNameIsHin = queryKey.language == LanguageCode.HINDI;
            qNameIsVie = queryKey.language == LanguageCode.VIETNAMESE;
            qNameIsTur = queryKey.language == LanguageCode.TURKISH;
            qNameIsZsm = queryKey.language == LanguageCode.STANDARD_MALAY;

            // Both maps start empty; nothing is built until the first target is scored.
            scorerTable = new HashMap<>();
            qnameHandle = new HashMap<>();
        }

        /**
         * Releases native name handles first, only when requireClose is set and skipping 0 values,
         * then closes each NameScorer in each cached list and clears the table. A second call
         * finds scorerTable empty and closes no scorer again.
         */
        @Override
        public synchronized void close() {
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

        /**
         * Builds the target's domain from its script and language with an UNKNOWN transliteration
         * scheme and tests membership in the query's supported set.
         */
        @Override
        public boolean supportedTextDomain(Name n) {
            return domains.contains(new TextDomain(n.getScript(), n.getLanguage(), TransliterationScheme.UNKNOWN));
        }

        /**
         * For each target: complete the name, check that it is not empty and that its domain is
         * supported, build its key, choose a profile, and return an override result if one
         * matches. Otherwise it scores through the pair cache or calculateResult. Override results
         * skip the exact-data and perfect-match corrections that calculateResult applies.
         */
        @Override
        public MatchResult getResult(Name aTargetName) throws NameMatchingException {
            if (aTargetName.getEntityType() != EMAIL_ENTITY_TYPE) {
                try {
                    aTargetName = aTargetName.obtainCompletedName();
                } catch (ImpossibleNameContentException e) {
                    throw new NameMatchingException("Problems preparing name for matching: " + e.getMessage());
                }
            }

            // names cannot be empty ("").
            if (aTargetName.getData().equals("")) {
                throw new NameMatchingException("Cannot score name with null data.");
            }
            // By this point. the TextDomain pair should be supported. Recheck it.
            if (!PARAM.allLanguageSupport && !supportedTextDomain(aTargetName)) {
                throw new UnsupportedDomainPairException(queryKey.language, aTargetName.getLanguage(),
                        String.format("Unsupported Text Domain Pair: [%s/%s] [%s/%s]",
                                queryKey.language.languageName(), qname.getScript().englishName(),
                                aTargetName.getLanguage().languageName(), aTargetName.getScript().englishName()));
            }
            // Target keys always carry the query's universe, so within one CachedScorer two
            // targets share a scorer list whenever their language, derived origin, script and
            // entity type match.
            ScorerKey key = new ScorerKey(aTargetName, queryUniverse);


            ParameterProfile profile;
            // If either side is an e-mail, the profile name includes the query entity type and no
            // override lookup is made.
            if (aTargetName.getEntityType() == EMAIL_ENTITY_TYPE || qname.getEntityType() == EMAIL_ENTITY_TYPE) {
                profile = ParameterProfile.lookup(ProfileDefinitions.profileName(queryUniverse,
                        queryKey.language, queryKey.languageOfOrigin, key.language, key.languageOfOrigin,
                        queryType));
            } else if (queryType == aTargetName.getEntityType()) {
                // Same entity type on both sides: both the profile name and the override check
                // include the type.
                profile = ParameterProfile.lookup(ProfileDefinitions.profileName(queryUniverse,
                        queryKey.language, queryKey.languageOfOrigin, key.language, key.languageOfOrigin,
                        queryType));
                CachedScorerParams params = profile.getParameterSet(CachedScorerParams.class);
                FullnameScoreOverride override = FullnameScoreOverride.get(null);
                OverrideTableEntry overrideEntry = override.check(qname.getNormalizedData(), queryKey.language,
                        aTargetName.getNormalizedData(), aTargetName.getLanguage(), queryType,
                        params.overrideSelector);
                // A matching override returns at once as an OVERRIDE result carrying the table's
                // score. Explain info is built only when requested; otherwise an empty
                // NameJsonExplainInfo is attached.
                if (overrideEntry != null) {
                    NameJsonExplainInfo explainInfo = includeExplainInfo ?
                            ExplainInfoUtils.getFullnameOverrideExplainInfo(qname, aTargetName,
                                    overrideEntry.getScore()) : new NameJsonExplainInfo();
                    return new SimpleMatchResult(MatchResult.Type.OVERRIDE, overrideEntry.getScore(),
                            qname.getData(), aTargetName.getData(), explainInfo);
                }
            } else {
                // Differing entity types: the profile name and the override check both leave the
                // type out.
                profile = ParameterProfile.lookup(ProfileDefinitions.profileName(queryUniverse,
                        queryKey.language, queryKey.languageOfOrigin, key.language, key.languageOfOrigin));
                CachedScorerParams params = profile.getParameterSet(CachedScorerParams.class);
                FullnameScoreOverride override = FullnameScoreOverride.get(null);
                OverrideTableEntry overrideEntry = override.check(qname.getNormalizedData(), queryKey.language,
                        aTargetName.getNormalizedData(), aTargetName.getLanguage(),
                        params.overrideSelector);
                if (overrideEntry != null) {
                    NameJsonExplainInfo explainInfo = includeExplainInfo ?
                            ExplainInfoUtils.getFullnameOverrideExplainInfo(qname, aTargetName,
                                    overrideEntry.getScore()) : new NameJsonExplainInfo();
                    return new SimpleMatchResult(MatchResult.Type.OVERRIDE, overrideEntry.getScore(),
                            qname.getData(), aTargetName.getData(), explainInfo);
                }
            }

            // calculate the result possibly from the the global name pair cache
            if (PARAM.useNamePairCache && !includeExplainInfo && !includeDebugInfo ) {
                // global name pair cache
                NamePairCache pairCache = GlobalNamePairCache.getInstance();
                // aTargetName is reassigned earlier in this method, so the lambda below needs this
                // effectively final copy.
                final Name finalN = aTargetName;
                // The cache is used only with useNamePairCache on and neither debug nor explain
                // info requested; other requests get calculateResult's full result. The key joins
                // profile, query and target. On a miss the supplier runs calculateResult and
                // yields only its double score, so a NamePairCacheResult is built from that score
                // alone.
                NamePairCacheResult cacheResult =
                    new NamePairCacheResult(pairCache.get(new NamePairCacheKey(profile, qname, finalN),
                        () -> calculateResult(finalN, key, profile).getScore()));
                return cacheResult;
            }
            else {
                // get the result from the token scorers
                return calculateResult(aTargetName, key, profile);
            }
        }

        /**
         * Calculate the result from the token scorers.
         */
        private MatchResult calculateResult(final Name aTargetName, ScorerKey key, ParameterProfile profile) throws NameMatchingException {
            // A list is built at most once per target key until close clears the table. Scoring
            // one query against a thousand English person names that share script and origin
            // builds a single list.
            List<NameScorer> scorers = scorerTable.get(key);
            if (scorers == null) {
                scorers = makeScorers(key, profile);
                scorerTable.put(key, scorers);
            }

            // Every scorer in the list scores (qname, target), and the result with the highest
            // score is kept.
            MatchResult result = getMatchResultFromList(scorers, qname, aTargetName);
            double resultScore = result.getScore();
            // Compares the raw data strings, not normalized or completed forms, and only when
            // exactDataMatchCorrection is set.
            if (qname.getData().equals(aTargetName.getData()) && PARAM.exactDataMatchCorrection) {
                boolean unknownFieldMatchCorrection = false;
                // A single final tuple matched through an unknown field is enough to use the
                // partial interpolation below instead of forcing 1.0.
                for (MatchResultTuple t : result.getFinalTuples()) {
                    if (t.getReason() == SpanMatch.Reason.UNKNOWN_FIELD_MATCH) {
                        unknownFieldMatchCorrection = true;
                        break;
                    }
                }
                if (unknownFieldMatchCorrection) {
                    if (PARAM.sameNameUnknownFieldMatchInterpolator > 0.0) {
                        // Moves the score part of the way toward 1.0: a score of 0.8 with an
                        // interpolator of 0.5 gives 0.8 + 0.2 × 0.5 = 0.9. resultScore keeps the
                        // old 0.8, and that value, not 0.9, is what checkPerfectMatch receives.
                        result = result.rescore(resultScore
                                + (1.0 - resultScore) * PARAM.sameNameUnknownFieldMatchInterpolator);
                        // The annotation is appended only when the result already has non-empty
                        // debug info.
                        boolean debugOn = (result.getDebugInfo() != null) && !result.getDebugInfo().isEmpty();
                        if (debugOn) {
                            result = result.updateDebugInfo(
                                String.format("Unknown field match correction: %.2f -> %.2f\n",
                                        resultScore, result.getScore()),
                                new MatchResultAnnotation("Unknown field match correction", resultScore, result.getScore()));
                        }
                        if (includeExplainInfo) {
                            result.getExplainInfo().addScoreAdjustment(
                                    resultScore, result.getScore(), "sameNameUnknownFieldMatchInterpolator");
                        }
                    }
                } else {
                    // Identical data is raised to 1.0 unless both names carry genders and those
                    // genders differ. A name with no gender never blocks the correction.
                    if (!qname.hasGender() || !aTargetName.hasGender() ||
                            qname.getGenderValue().equals(aTargetName.getGenderValue())) {
                        resultScore = 1.0;
                        double oldScore = result.getScore();
                        // An OTHER result is replaced by a new EXACT result that keeps the old
                        // explain info. EXACT and OVERRIDE results are only rescored, so their
                        // type is kept.
                        if (result.getType() == MatchResult.Type.OTHER) {
                            result = new SimpleMatchResult(MatchResult.Type.EXACT,
                                    resultScore, qname.getData(), aTargetName.getData(),
                                    result.getExplainInfo());
                        } else {
                            // if the type is exact or an override, we want to stay that way.
                            result = result.rescore(resultScore);
                        }
                        if (includeExplainInfo) {
                            result.getExplainInfo().addScoreAdjustment(oldScore, resultScore, "exactDataMatchCorrection");
                        }
                    }
                }
            }
            // Checked only when assertions are enabled. At this point resultScore is either the
            // scorers' score or 1.0.
            assert resultScore <= 1.0;

            // checkPerfectMatch sees resultScore. It acts after the exact-data correction has set
            // 1.0, or when the scorers themselves returned exactly 1.0.
            result = checkPerfectMatch(aTargetName, resultScore, result);

            return result;
        }

        /**
         * Check the perfect score. If not equal, give a small negative bias.
         *
         * @param aTargetName the target name
         * @param resultScore the new result score
         * @param result      the match result
         */
        private MatchResult checkPerfectMatch(Name aTargetName, double resultScore, MatchResult result) {
            // Only a score of exactly 1.0 triggers a penalty, and only when the names are not
            // equal under equalsForPerfectMatch; 0.9999 passes through untouched.
            if (resultScore == 1.0 && !qname.equalsForPerfectMatch(aTargetName)) {
                boolean debugOn = result.getDebugInfo() != null && !result.getDebugInfo().isEmpty();
                // The Kanji case requires both names to be Japanese, both completed strings to be
                // detected as Han by scriptForString, and those strings to differ. Two Japanese
                // Han names with equal completed data still fall to the general branch below.
                if (aTargetName.getLanguage() == LanguageCode.JAPANESE && qname.getLanguage() == LanguageCode.JAPANESE
                        && (ISO15924Utils.scriptForString(aTargetName.getCompletedData()) == ISO15924.Hani)
                        && (ISO15924Utils.scriptForString(qname.getCompletedData()) == ISO15924.Hani)
                        && !(aTargetName.getCompletedData().equals(qname.getCompletedData()))) {
                    // With a kanjiMismatchPenalty of 0.9, the perfect 1.0 becomes 0.9. The debug
                    // and explain entries record both the old and the new value.
                    result = result.rescore(resultScore * PARAM.kanjiMismatchPenalty);
                    if (debugOn) {
                        result = result.updateDebugInfo(
                            String.format("Kanji mismatch correction: %.2f -> %.2f\n",
                                    resultScore, result.getScore()),
                            new MatchResultAnnotation("Kanji mismatch", resultScore, result.getScore()));
                    }
                    if (includeExplainInfo) {
                        result.getExplainInfo().addScoreAdjustment(
                                resultScore, result.getScore(), "kanjiMismatchPenalty");
                    }
                } else {
                    // Every other not-equal 1.0 is multiplied by notExactMatchPenalty; with 0.99
                    // it becomes 0.99. This leaves 1.0 only for names equal under
                    // equalsForPerfectMatch.
                    result = result.rescore(resultScore * PARAM.notExactMatchPenalty);
                    if (debugOn) {
                        result = result.updateDebugInfo(
                            String.format("Not exact match correction: %.2f -> %.2f\n",
                                    resultScore, result.getScore()),
                            new MatchResultAnnotation("Not exact match", resultScore, result.getScore()));
                    }
                    if (includeExplainInfo) {
                        result.getExplainInfo().addScoreAdjustment(
                                resultScore, result.getScore(), "notExactMatchPenalty");
                    }
                }
            }
            return result;
        }

        /**
         * Builds the name scorers for the query name against a target key.
         *
         * @param key     a scorer key
         * @param profile a parameter profile
         * @return an array of scorers for the key and query name
         * @throws NameMatchingException error
         */
        private List<NameScorer> makeScorers(ScorerKey key, ParameterProfile profile) throws NameMatchingException {
            // The else-if chain below adds at most one language-specific scorer.
            // RealWorldIdNameScorer.addScorer may then append more for non-e-mail queries.
            List<NameScorer> scorers = new ArrayList<NameScorer>();

            // The branches compare the target language with the query flags in a fixed order, and
            // the first match wins. Vietnamese is English-like, so a Vietnamese query against a
            // Turkish target reaches the Turkish/English branch, before any Vietnamese branch.
            LanguageCode lang = key.language;
            LanguageCode qLang = queryKey.language;

            // Target-side counterparts of qNameAsEng and qNameAsFas, computed per key rather than
            // stored.
            boolean nameAsEng = LANG_TREATED_AS_ENG.contains(lang);
            boolean nameAsFas = LANG_TREATED_AS_FAS.contains(lang);

            // The three flags cover Japanese, Korean and Chinese cross pairs in either direction.
            // Those pairs reach the shared builder only after every earlier branch has failed, and
            // they share the English/English operator there.
            boolean isJpnZho = (qNameIsJpn && lang == LanguageCode.CHINESE)
                    || (qNameIsZho && lang == LanguageCode.JAPANESE);

            boolean isKorZho = (qNameIsKor && (lang == LanguageCode.CHINESE)
                    || (qNameIsZho && lang == LanguageCode.KOREAN));

            boolean isJpnKor = (qNameIsJpn && (lang == LanguageCode.KOREAN))
                    || (qNameIsKor && lang == LanguageCode.JAPANESE);


            /* Identifiers (including e-mail addresses) are scored without regard to
             * script or language.
             */
            if (NEConstants.isIDENTIFIER(queryType)) {
                // Identifier handling looks only at the query's entity type and comes before any
                // language test. E-mail gets EmailNameScorer; every other identifier type gets the
                // identifier edit-distance scorer.
                if (queryType == EMAIL_ENTITY_TYPE) {
                    scorers.add(newEmailScorer(queryKey, key, queryType, qnameHandle, requireClose,
                            profile, includeDebugInfo, includeExplainInfo));
                } else {
                    scorers.add(newIdentifierEditDistanceNameScorer(queryKey, key, queryType, qnameHandle, requireClose,
                        profile, includeDebugInfo, includeExplainInfo));
                }
            } else if (qNameIsRus && lang == LanguageCode.RUSSIAN) {
                // Russian/Russian takes precedence over every branch below, including the
                // Russian/English ones.
                scorers.add(newRusRusReorderingNameScorer(queryKey, key, queryType,
                        profile, includeDebugInfo, includeExplainInfo));
            } else if ((qNameAsFas || qNameIsAra) && queryKey.isForeignOrigin() && nameAsEng ||
                    (nameAsFas || lang == LanguageCode.ARABIC) && key.isForeignOrigin() && qNameAsEng) {
                // An Arabic- or Persian-group name of foreign origin paired with an English-like
                // name is scored with the English/English builder, in either direction. An example
                // is an Arabic-language name whose derived origin is English, scored against a
                // French name.
                scorers.add(newEngEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));


            } else if (qNameAsEng && lang == LanguageCode.CHINESE) {
                // Query English-like, target Chinese. The scorer is built with the Chinese key
                // first, matching the anonymous wrapper below, which passes the Chinese target
                // first after converting it to pinyin.
                final NameScorer nsZhoEng = newZhoEngReorderingNameScorer(key, queryKey, queryType,
                        profile, includeDebugInfo, includeExplainInfo);
                // Wraps the Chinese/English scorer so the pinyin Chinese target goes first and the
                // English query second. The result is then scaled by ZHO_ENG_PENALTY and passed
                // through flip().
                scorers.add(new NameScorer() {

                    @Override
                    public MatchResult score(Name qname, Name n) throws NameMatchingException {
                        // getPinyinName reuses the target when it already has Latin data and
                        // otherwise scores a transliterated copy, so the caller's Name is left
                        // unchanged.
                        MatchResult result = nsZhoEng.score(getPinyinName(n), qname);
                        double resultScore = result.getScore();
                        // The penalty scales before the flip. A raw 0.9 becomes 0.9 × 0.99 =
                        // 0.891, and the explain entry records 0.9 → 0.891.
                        result = result.rescore(result.getScore() * ZHO_ENG_PENALTY).flip();
                        if (includeExplainInfo) {
                            result.getExplainInfo().addScoreAdjustment(resultScore, result.getScore(), "zhoEngPenalty");
                        }
                        return result;
                    }

                    @Override
                    public void close() {
                        nsZhoEng.close();
                    }
                });
            } else if (nameAsEng && qNameIsZho) {
                // Query Chinese, target English-like. The names are already in Chinese-first
                // order, so no flip is applied, but the same penalty scales the score.
                final NameScorer nsZhoEng = newZhoEngReorderingNameScorer(queryKey, key, queryType,
                        profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new NameScorer() {
                    @Override
                    public MatchResult score(Name qname, Name n) throws NameMatchingException {
                        // Here the query is the Chinese side converted to pinyin, and the target
                        // is passed unchanged.
                        MatchResult result = nsZhoEng.score(getPinyinName(qname), n);
                        double resultScore = result.getScore();
                        result = result.rescore(result.getScore() * ZHO_ENG_PENALTY);
                        if (includeExplainInfo) {
                            result.getExplainInfo().addScoreAdjustment(resultScore, result.getScore(), "zhoEngPenalty");
                        }
                        return result;
                    }

                    @Override
                    public void close() {
                        nsZhoEng.close();
                    }
                });
            } else if (qNameIsZho && lang == LanguageCode.CHINESE) {
                // This builder receives qnameHandle and requireClose because it may create a
                // JNITokenScorer that registers native name handles there.
                scorers.add(newZhoZhoReorderingNameScorer(queryKey, key, queryType, qnameHandle, requireClose,
                        profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameIsKhm && lang == LanguageCode.KHMER) {
                // Khmer/Khmer uses its own HMM operator; the Khmer/English pair is handled in the
                // two branches after it.
                scorers.add(newKhmKhmReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.KHMER) {
                // In both Khmer/English branches the builder gets the Khmer key first and is
                // called with the English-side name first. Here the query is English and the
                // scorer is used directly; in the next branch FlipNameScorer swaps the names. The
                // same pattern holds for the Korean, Japanese, Russian, Thai, Greek, Hungarian,
                // Arabic, Burmese, Hebrew, Hindi, Turkish, Vietnamese and Malay pairs below.
                scorers.add(newKhmEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsKhm) {
                // The query is Khmer here, so the builder's keys are query then target.
                // FlipNameScorer then hands it the English target first.
                scorers.add(new FlipNameScorer(newKhmEngReorderingNameScorer(queryKey, key, queryType, profile,
                        includeDebugInfo, includeExplainInfo)));
            } else if (qNameAsEng && lang == LanguageCode.KOREAN) {
                scorers.add(newKorEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsKor) {
                NameScorer nsKorEng = newKorEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsKorEng));
            } else if (qNameIsKor && lang == LanguageCode.KOREAN) {
                scorers.add(newKorKorReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.JAPANESE) {
                scorers.add(newJpnEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsJpn) {
                NameScorer nsJpnEng = newJpnEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsJpnEng));
            } else if (qNameIsJpn && lang == LanguageCode.JAPANESE) {
                scorers.add(newJpnJpnReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.RUSSIAN) {
                scorers.add(newRusEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            }  else if (isJpnZho || isKorZho || isJpnKor) {
                // Cross-language pairs among Chinese, Japanese and Korean.
                scorers.add(newOtherOtherReorderingNameScorer(queryKey, key, queryType,
                        profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsRus) {
                NameScorer nsRusEng = newRusEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsRusEng));
            } else if (qNameIsTha && lang == LanguageCode.THAI) {
                scorers.add(newThaThaReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.THAI) {
                scorers.add(newThaEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsTha) {
                NameScorer nsThaEng = newThaEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsThaEng));
            } else if (qNameIsEll && lang == LanguageCode.GREEK) {
                scorers.add(newEllEllReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.GREEK) {
                scorers.add(newEllEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsEll) {
                NameScorer nsEllEng = newEllEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsEllEng));
            } else if (qNameIsHun && lang == LanguageCode.HUNGARIAN) {
                scorers.add(newHunHunReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.HUNGARIAN) {
                scorers.add(newHunEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameIsHun && nameAsEng) {
                scorers.add(new FlipNameScorer(
                        newHunEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo)));
            } else if ((qNameAsFas || qNameIsAra) && (nameAsFas || lang == LanguageCode.ARABIC)) {
                // Any pair within Arabic and the Persian group, for example Urdu against Arabic,
                // shares this builder. The pair gets here only if the foreign-origin branch above
                // did not apply. The target key is passed first.
                scorers.add(newAraAraReorderingNameScorer(key, queryKey, queryType, qnameHandle, requireClose,
                        profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameIsAra && nameAsEng) {
                NameScorer nsAraEng = newAraEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsAraEng));
            } else if (qNameAsEng && lang == LanguageCode.ARABIC) {
                scorers.add(newAraEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameIsMya && lang == LanguageCode.BURMESE) {
                scorers.add(newMyaMyaReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.BURMESE) {
                scorers.add(newMyaEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsMya) {
                NameScorer nsMyaEng = newMyaEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsMyaEng));
            } else if (qNameIsHeb && lang == LanguageCode.HEBREW) {
                scorers.add(newHebHebReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.HEBREW) {
                scorers.add(newHebEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsHeb) {
                NameScorer nsHebEng = newHebEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsHebEng));
            } else if (qNameIsHin && lang == LanguageCode.HINDI) {
                scorers.add(newHinHinReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsHin) {
                NameScorer nsHinEng = newHinEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsHinEng));
            } else if (qNameAsEng && lang == LanguageCode.HINDI) {
                scorers.add(newHinEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameIsTur && lang == LanguageCode.TURKISH) {
                scorers.add(newTurTurReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (qNameAsEng && lang == LanguageCode.TURKISH) {
                scorers.add(newTurEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsTur) {
                NameScorer nsTurEng = newTurEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsTurEng));
            }else if (qNameIsVie && lang == LanguageCode.VIETNAMESE) {
                scorers.add(newVieVieReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            }else if (qNameAsEng && lang == LanguageCode.VIETNAMESE) {
                scorers.add(newVieEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsVie) {
                NameScorer nsVieEng = newVieEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsVieEng));
            }else if (qNameIsZsm && lang == LanguageCode.STANDARD_MALAY) {
                scorers.add(newZsmZsmReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            }else if (qNameAsEng && lang == LanguageCode.STANDARD_MALAY) {
                scorers.add(newZsmEngReorderingNameScorer(key, queryKey, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else if (nameAsEng && qNameIsZsm) {
                NameScorer nsZsmEng = newZsmEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo);
                scorers.add(new FlipNameScorer(nsZsmEng));
            } else if (qNameAsEng && nameAsEng) {
                scorers.add(newEngEngReorderingNameScorer(queryKey, key, queryType, profile, includeDebugInfo, includeExplainInfo));
            } else {

                // Pairs with no dedicated branch use the native JNI builder when their domain pair
                // is supported. Failing that, with allLanguageSupport set, they get
                // UnsupportedDomainPairNameScorer; otherwise this branch adds nothing.
                if(SupportedDomainPairs.isDomainPairSupported(new TextDomain(qname.script, qname.language, TransliterationScheme.UNKNOWN),
                        new TextDomain(key.script, key.language ,TransliterationScheme.UNKNOWN))) {
                    scorers.add(newJNIReorderingNameScorer(queryKey, key, queryType, qnameHandle, requireClose,
                            profile, includeDebugInfo, includeExplainInfo));
                } else if (PARAM.allLanguageSupport) {
                    scorers.add(new UnsupportedDomainPairNameScorer(profile, includeExplainInfo));
                }
            }
            // Non-e-mail queries also go through RealWorldIdNameScorer.addScorer, which receives
            // the list, the profile and the query.
            if (queryType != EMAIL_ENTITY_TYPE) {
                RealWorldIdNameScorer.addScorer(scorers, profile, qname, includeExplainInfo);
            }
            // The list is returned without copying; calculateResult stores this same list in
            // scorerTable.
            return scorers;
        }

    }

    /**
     * Adapts a scorer built for the opposite argument order. It calls the wrapped scorer with the
     * two names swapped and returns that result passed through flip(). makeScorers uses it so each
     * X/English builder receives the English-side name first whichever side is the query. close
     * forwards to the wrapped scorer.
     */
    public class FlipNameScorer implements NameScorer {
        private final NameScorer scorer;

        FlipNameScorer(NameScorer s) {
            scorer = s;
        }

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
     * Uses the STANDARD parameter universe.
     */
    public MatchScorer() {
        this(ParameterUniverse.STANDARD);
    }
    /**
     * Constructs the scorer.
     */
    public MatchScorer(ParameterUniverse universe) {
        // The universe is stored first because the date scorer, every default-universe entry point
        // and the universe-name fallback all use it.
        this.defaultUniverse = universe;

        // The license check runs before any translator, remote resource or native scorer is
        // created.
        LicenseChecker.checkLicense();

        translators = new CommonNameTranslators();
        remoteTokenScorerResources = new RemoteTokenScorerResources();
        dateScorer = new DateScorer(universe);
        // In pure Java mode no native scorer is created and handle stays 0.
        if (!PURE_JAVA) {
            handle = JNI.scorerCreate(btRoot);
        } else {
            handle = 0;
        }
    }

    /**
     * Used for English-like pairs and for foreign-origin Arabic or Persian names against
     * English-like ones. The token scorers are exact match, optional embedding, initials,
     * overrides and edit distance, plus an optional generalized edit distance, then either Jaccard
     * or HMM-based scorers. One TokenOverrideScorer supplies both the token override and, through
     * getSubNameOverrideScorer, the sub-name override.
     */
    private NameScorer newEngEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);

        ts.add(new ExactMatchTokenScorer(pf));
        if (embeddingTokenScorer.mightDoSomething()) {
            ts.add(embeddingTokenScorer);
        }
        ts.add(new InitialTokenScorer(pf));
        ts.add(tos);
        ts.add(new EditDistanceTokenScorer(pf));
        // Generalized edit distance is tried only when both keys share a language and an entity
        // type, for instance English person against English person. It is added only if
        // mightDoSomething reports true.
        if (sKey.entityType == tKey.entityType && sKey.language == tKey.language) {
            GeneralizedEditDistanceTokenScorer edts = new GeneralizedEditDistanceTokenScorer(pf, sKey.language, sKey.entityType);
            if (edts.mightDoSomething()) {
                ts.add(edts);
            }
        }

        // Fast mode applies only when both sides are exactly ENGLISH; a French/English pair keeps
        // the HMM path even when the flag is set.
        if (PARAM.engEngFastMode && sKey.language == LanguageCode.ENGLISH && tKey.language == LanguageCode.ENGLISH) {
            ts.add(new JaccardTokenScorer(pf));
        } else {
            // One HMM instance is used three ways: directly, inside the truncation scorer, and
            // inside the expansion wrapper. The wrapper is added only when mightDoSomething
            // reports true.
            HMMTokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorEngEngHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
            ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                    hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
            ts.add(hmmScorer);
            ts.add(new TruncationTokenScorer(pf, hmmScorer, SpanMatch.Reason.TRUNCATED_HMM_MATCH));
            if (wrappedHMMScorer.mightDoSomething()) {
                ts.add(wrappedHMMScorer);
            }
        }

        // Sub-name scorers for this path are initials, stuck initials, the override sub-name
        // scorer and exact match.
        sns.add(new InitialSubNameScorer(pf));
        sns.add(new StuckInitialSubNameScorer(pf));
        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * The Khmer/English and Khmer/Khmer builders share one shape and differ only in operator: HMM,
     * optional wrapped HMM, initials, override and edit distance tokens, with override and
     * exact-match sub-name scorers.
     */
    private NameScorer newKhmEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorKhmEngHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        ts.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            ts.add(wrappedHMMScorer);
        }

        ts.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);
        ts.add(new EditDistanceTokenScorer(pf));
        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Same structure as the Khmer/English builder, but with the Khmer/Khmer operator and
     * SYMMETRICAL ordering.
     */
    private NameScorer newKhmKhmReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorKhmKhmHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        ts.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            ts.add(wrappedHMMScorer);
        }

        ts.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);
        ts.add(new EditDistanceTokenScorer(pf));
        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Russian/Russian uses ALTERNATE_SYMMETRICAL ordering. Compared with the Khmer builders it
     * adds optional embedding, truncation of the HMM, and the initial and stuck-initial sub-name
     * scorers.
     */
    private NameScorer newRusRusReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> rusTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> rusSNS = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorRusRusHMM"),
                HMMTokenScorer.Ordering.ALTERNATE_SYMMETRICAL, pf);
        rusTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            rusTS.add(wrappedHMMScorer);
        }

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            rusTS.add(embeddingTokenScorer);
        }

        // The truncation scorer wraps the same HMM instance added directly above.
        rusTS.add(new TruncationTokenScorer(pf, hmmScorer, SpanMatch.Reason.TRUNCATED_HMM_MATCH));
        rusTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        rusTS.add(tos);
        rusTS.add(new EditDistanceTokenScorer(pf));
        rusSNS.add(new InitialSubNameScorer(pf));
        rusSNS.add(new StuckInitialSubNameScorer(pf));
        rusSNS.add(tos.getSubNameOverrideScorer());
        rusSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, rusTS, rusSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Reached only through the anonymous wrappers in makeScorers, which always pass the Chinese
     * side as pinyin and first. The Chinese key is therefore the first parameter.
     */
    private NameScorer newZhoEngReorderingNameScorer(ScorerKey zhoKey, ScorerKey engKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> zhoTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> zhoSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer;
        // A Chinese name of foreign origin, meaning a known origin other than its own language,
        // uses the foreign operator with FORWARDS ordering. Any other Chinese name is compared
        // through the English/English operator on its pinyin.
        if (zhoKey.isForeignOrigin()) {
            hmmScorer =
                new HMMTokenScorer(OperatorLoader.getOperator("operatorZhoEngHMMForeign"),
                    HMMTokenScorer.Ordering.FORWARDS, pf);
        } else {
            hmmScorer =
                new HMMTokenScorer(OperatorLoader.getOperator("operatorEngEngHMM"),
                    HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        }
        zhoTS.add(hmmScorer);

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(zhoKey.language, engKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            zhoTS.add(embeddingTokenScorer);
        }

        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, zhoKey.language, engKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);


        if (wrappedHMMScorer.mightDoSomething()) {
            zhoTS.add(wrappedHMMScorer);
        }

        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        zhoTS.add(tos);
        zhoTS.add(new EditDistanceTokenScorer(pf));
        zhoSNS.add(tos.getSubNameOverrideScorer());
        zhoSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, zhoTS, zhoSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Chinese/Chinese starts with an exact-match token scorer, adds a Han-specific scorer only for
     * Han/Han pairs, then overrides. HaniAbbreviationScorer leads the sub-name scorers.
     */
    private NameScorer newZhoZhoReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, Map<String,Long> qnameHandle, boolean requireClose,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> zhoZhoTS = new ArrayList<TokenScorer>();
        zhoZhoTS.add(new ExactMatchTokenScorer(pf));

        // The Han-specific scorer needs Han script on both keys. A Han query against a
        // Latin-script target, for example, gets only exact-match and override token scorers.
        if (sKey.script == ISO15924.Hani && tKey.script == ISO15924.Hani) {
            zhoZhoTS.add(PARAM.legacyNativeFunctionalityLanguages.contains(LanguageCode.CHINESE)
                ? new JNITokenScorer(handle, qnameHandle, requireClose, pf)
                : new ZhoZhoHanziTokenScorer());
        }

        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        zhoZhoTS.add(tos);
        List<SubNameScorer> zhoZhoSNS = new ArrayList<SubNameScorer>();
        // HaniAbbreviationScorer appears in no other builder in this class.
        zhoZhoSNS.add(new HaniAbbreviationScorer(pf));
        zhoZhoSNS.add(tos.getSubNameOverrideScorer());
        zhoZhoSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, zhoZhoTS, zhoZhoSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Both the location and general operators use ALTERNATE_FORWARDS ordering. The token scorers
     * also include an optional embedding scorer, edit distance and overrides, and the sub-name
     * scorers are override and exact match.
     */
    private NameScorer newKorEngReorderingNameScorer(ScorerKey korKey, ScorerKey engKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> korTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> korSNS = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer;
        // The location entity type selects a separate operator; all other entity types use the
        // general Korean/English operator.
        if (entityType == NEConstants.NE_TYPE_LOCATION) {
            hmmScorer =
                new HMMTokenScorer(OperatorLoader.getOperator("operatorKorEngHMMLocNative"),
                    HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        } else {
            hmmScorer =
                new HMMTokenScorer(OperatorLoader.getOperator("operatorKorEngHMM"),
                    HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        }
        korTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, korKey.language, engKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            korTS.add(wrappedHMMScorer);
        }

        // The embedding scorer takes English first, while the expansion wrapper above takes Korean
        // first.
        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(engKey.language, korKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            korTS.add(embeddingTokenScorer);
        }

        korTS.add(new EditDistanceTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        korTS.add(tos);
        korSNS.add(tos.getSubNameOverrideScorer());
        korSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, korTS, korSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Korean/Korean uses its own HMM operator with ALTERNATE_SYMMETRICAL ordering, with no
     * initials or edit-distance token scorer.
     */
    private NameScorer newKorKorReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> korTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> korSNS = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorKorKorHMM"),
                HMMTokenScorer.Ordering.ALTERNATE_SYMMETRICAL, pf);
        korTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            korTS.add(wrappedHMMScorer);
        }

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            korTS.add(embeddingTokenScorer);
        }

        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        korTS.add(tos);
        korSNS.add(tos.getSubNameOverrideScorer());
        korSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, korTS, korSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Japanese/English builds both an English/English and a Japanese/English HMM scorer up front.
     * Which one is added depends on enableRemoteTokenScorer and on the Japanese key's script and
     * origin.
     */
    private NameScorer newJpnEngReorderingNameScorer(ScorerKey jpnKey, ScorerKey engKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        NonStaticParams params = pf.getParameterSet(NonStaticParams.class);

        List<TokenScorer> jpnTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> jpnSNS = new ArrayList<SubNameScorer>();
        TokenScorer enghmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorEngEngHMM"),
            HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        TokenScorer jpnhmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorJpnEngHMM"),
            HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        // With the remote scorer enabled, neither HMM scorer nor the expansion wrapper is added.
        // The remote scorer takes their place, and the rest of the list stays the same.
        if (PARAM.enableRemoteTokenScorer) {
            jpnTS.add(new RemoteTokenScorer(pf, remoteTokenScorerResources, false, true));
        } else {
            // Katakana of known foreign origin uses the Japanese/English operator. Every other
            // Japanese input, such as Kanji or Katakana without a foreign origin, uses the
            // English/English operator.
            if (jpnKey.script == ISO15924.Kana && jpnKey.isForeignOrigin()) {
                jpnTS.add(jpnhmmScorer);
            } else {
                jpnTS.add(enghmmScorer);
            }

            // The wrapper always wraps the English/English HMM scorer and gets the English
            // language for both sides, whichever HMM was added just above.
            ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, engKey.language, engKey.language,
                    enghmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
            if (wrappedHMMScorer.mightDoSomething()) {
                jpnTS.add(wrappedHMMScorer);
            }
        }
        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(engKey.language, jpnKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            jpnTS.add(embeddingTokenScorer);
        }
        jpnTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        jpnTS.add(tos);

        // When enabled, token pair logging sits just before the edit-distance scorer in the list.
        if (PARAM.enableTokenPairLogging) {
            jpnTS.add(new LogTokenScorer());
        }
        jpnTS.add(new EditDistanceTokenScorer(pf));

        jpnSNS.add(new InitialSubNameScorer(pf));
        jpnSNS.add(tos.getSubNameOverrideScorer());
        jpnSNS.add(new ExactMatchSubNameScorer());

        return new ReorderingNameScorer(pf, jpnTS, jpnSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Japanese/Japanese uses the English/English operator and has no edit-distance token scorer.
     * makeScorers calls it with the target key first.
     */
    private NameScorer newJpnJpnReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> jpnTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> jpnSNS = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer;
        hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorEngEngHMM"),
            HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        jpnTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            jpnTS.add(wrappedHMMScorer);
        }

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            jpnTS.add(embeddingTokenScorer);
        }

        jpnTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        jpnTS.add(tos);

        jpnSNS.add(new InitialSubNameScorer(pf));
        jpnSNS.add(tos.getSubNameOverrideScorer());
        jpnSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, jpnTS, jpnSNS, true, includeDebugInfo, includeExplainInfo);
    }


    /**
     * Russian/English adds initials and truncation of the chosen HMM, and uses initial,
     * stuck-initial, override and exact-match sub-name scorers.
     */
    private NameScorer newRusEngReorderingNameScorer(ScorerKey rusKey, ScorerKey engKey, int entityType,
            ParameterProfile pf, boolean includeDebugInfo, boolean includeExplainInfo) {
        List<TokenScorer> rusTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> rusSNS = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer;
        // The native Russian operator applies only when the name's language of origin is Russian
        // itself and the entity type is person. All other cases use the general Russian/English
        // operator.
        if (rusKey.language == rusKey.languageOfOrigin && entityType == NEConstants.NE_TYPE_PERSON) {
            // A person name in Russian whose derived origin is also Russian takes the native
            // operator. The same name with origin UNKNOWN or ENGLISH, or any location, takes the
            // general operator.
            hmmScorer =
                    new HMMTokenScorer(OperatorLoader.getOperator("operatorRusEngHMMNative"),
                            HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        } else {
            hmmScorer =
                    new HMMTokenScorer(OperatorLoader.getOperator("operatorRusEngHMM"),
                            HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        }
        rusTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, rusKey.language, engKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            rusTS.add(wrappedHMMScorer);
        }

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(engKey.language, rusKey.language, pf);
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
        return new ReorderingNameScorer(pf, rusTS, rusSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Thai/Thai: HMM with SYMMETRICAL ordering, optional wrapped HMM, initials and overrides, and
     * no edit-distance token scorer.
     */
    private NameScorer newThaThaReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> thaTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> thaSNS = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorThaThaHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);

        thaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            thaTS.add(wrappedHMMScorer);
        }

        thaTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        thaTS.add(tos);
        thaSNS.add(new InitialSubNameScorer(pf));
        thaSNS.add(tos.getSubNameOverrideScorer());
        thaSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, thaTS, thaSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Thai/English differs from Thai/Thai only in its operator and FORWARDS ordering.
     */
    private NameScorer newThaEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> thaTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> thaSNS = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorThaEngHMM"),
            HMMTokenScorer.Ordering.FORWARDS, pf);

        thaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            thaTS.add(wrappedHMMScorer);
        }

        thaTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        thaTS.add(tos);
        thaSNS.add(new InitialSubNameScorer(pf));
        thaSNS.add(tos.getSubNameOverrideScorer());
        thaSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, thaTS, thaSNS, true, includeDebugInfo, includeExplainInfo);
    }


    /**
     * Hebrew/Hebrew strips combining marks through HEB_OD_NORMALIZER on both HMM instances. It
     * adds optional embedding, initials, edit distance and overrides.
     */
    private NameScorer newHebHebReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> hebTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> hebSNS = new ArrayList<SubNameScorer>();

        HMMTokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorHebHebHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        hmmScorer.setOdNormalizer(HEB_OD_NORMALIZER);
        hebTS.add(hmmScorer);

        // A second HMM instance with the same operator and normalizer backs the expansion wrapper,
        // so the wrapper does not share the instance added directly above.
        HMMTokenScorer hmmScorer2 = new HMMTokenScorer(OperatorLoader.getOperator("operatorHebHebHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        hmmScorer2.setOdNormalizer(HEB_OD_NORMALIZER);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer2, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            hebTS.add(wrappedHMMScorer);
        }

        // The embedding scorer receives the target language first.
        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(tKey.language, sKey.language, pf);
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
        return new ReorderingNameScorer(pf, hebTS, hebSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Hebrew/English uses ALTERNATE_FORWARDS with the mark-stripping normalizer. Its one HMM
     * instance serves both directly and inside the wrapper.
     */
    private NameScorer newHebEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> hebTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> hebSNS = new ArrayList<SubNameScorer>();

        HMMTokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorHebEngHMM"),
                HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        hmmScorer.setOdNormalizer(HEB_OD_NORMALIZER);
        hebTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            hebTS.add(wrappedHMMScorer);
        }

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(tKey.language, sKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            hebTS.add(embeddingTokenScorer);
        }

        hebTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        hebTS.add(tos);

        hebTS.add(new EditDistanceTokenScorer(pf));

        // The only sub-name scorer added here is the override scorer; this builder adds no
        // exact-match or initial sub-name scorer.
        hebSNS.add(tos.getSubNameOverrideScorer());
        return new ReorderingNameScorer(pf, hebTS, hebSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Hindi/Hindi: HMM with SYMMETRICAL ordering, optional wrapped HMM, initials, overrides and
     * edit distance. The sub-name scorers are initials, override and exact match.
     */
    private NameScorer newHinHinReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> hinTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> hinSNS = new ArrayList<SubNameScorer>();

        HMMTokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorHinHinHMM"),
            HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        hinTS.add(hmmScorer);

        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            hinTS.add(wrappedHMMScorer);
        }

        hinTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        hinTS.add(tos);
        hinTS.add(new EditDistanceTokenScorer(pf));
        hinSNS.add(new InitialSubNameScorer(pf));
        hinSNS.add(tos.getSubNameOverrideScorer());
        hinSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, hinTS, hinSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Hindi/English has the same shape as Hindi/Hindi, with the Hindi/English operator.
     */
    private NameScorer newHinEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> hinTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> hinSNS = new ArrayList<SubNameScorer>();

        HMMTokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorHinEngHMM"),
            HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        hinTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            hinTS.add(wrappedHMMScorer);
        }

        hinTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        hinTS.add(tos);
        hinTS.add(new EditDistanceTokenScorer(pf));
        hinSNS.add(new InitialSubNameScorer(pf));
        hinSNS.add(tos.getSubNameOverrideScorer());
        hinSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, hinTS, hinSNS, true, includeDebugInfo, includeExplainInfo);
    }


    /**
     * Greek/Greek runs its edit-distance scorer over both data forms, as DataTargetType.BOTH.
     */
    private NameScorer newEllEllReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ellTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> ellSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorEllEllHMM"),
            HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        ellTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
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
        return new ReorderingNameScorer(pf, ellTS, ellSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Greek/English uses ALTERNATE_FORWARDS ordering.
     */
    private NameScorer newEllEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ellTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> ellSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorEllEngHMM"),
            HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        ellTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            ellTS.add(wrappedHMMScorer);
        }

        ellTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ellTS.add(tos);
        // Edit distance here looks only at transliterated data, unlike Greek/Greek.
        ellTS.add(new EditDistanceTokenScorer(pf, DataTargetType.TRANSLITERATED));

        ellSNS.add(new InitialSubNameScorer(pf));
        ellSNS.add(tos.getSubNameOverrideScorer());
        ellSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, ellTS, ellSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Burmese/Burmese: HMM with SYMMETRICAL ordering, optional wrapped HMM, initials, overrides
     * and edit distance.
     */
    private NameScorer newMyaMyaReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> myaTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> myaSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorMyaMyaHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        myaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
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
        return new ReorderingNameScorer(pf, myaTS, myaSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Burmese/English has the same shape as Burmese/Burmese, with its own operator.
     */
    private NameScorer newMyaEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> myaTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> myaSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorMyaEngHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        myaTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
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
        return new ReorderingNameScorer(pf, myaTS, myaSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Turkish/Turkish puts edit distance before overrides and keeps initial, override and
     * exact-match sub-name scorers.
     */
    private NameScorer newTurTurReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> turTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> turSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorTurTurHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        turTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            turTS.add(wrappedHMMScorer);
        }

        turTS.add(new InitialTokenScorer(pf));
        turTS.add(new EditDistanceTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        turTS.add(tos);

        turSNS.add(new InitialSubNameScorer(pf));
        turSNS.add(tos.getSubNameOverrideScorer());
        turSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, turTS, turSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Turkish/English puts overrides before edit distance.
     */
    private NameScorer newTurEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> turTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> turSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorTurEngHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);

        turTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
                new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                        hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            turTS.add(wrappedHMMScorer);
        }

        turTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        turTS.add(tos);
        turTS.add(new EditDistanceTokenScorer(pf));

        // No exact-match sub-name scorer is added for Turkish/English.
        turSNS.add(new InitialSubNameScorer(pf));
        turSNS.add(tos.getSubNameOverrideScorer());
        return new ReorderingNameScorer(pf, turTS, turSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Vietnamese/Vietnamese has the same shape as Turkish/Turkish, with its own operator.
     */
    private NameScorer newVieVieReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                    ParameterProfile pf, boolean includeDebugInfo,
                                                    boolean includeExplainInfo) {
        List<TokenScorer> vieTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> vieSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorVieVieHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);

        vieTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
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

        return new ReorderingNameScorer(pf, vieTS, vieSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Vietnamese/English uses the Vietnamese/English operator with SYMMETRICAL ordering.
     */
    private NameScorer newVieEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> vieTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> vieSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorVieEngHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        vieTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            vieTS.add(wrappedHMMScorer);
        }

        vieTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        vieTS.add(tos);
        vieTS.add(new EditDistanceTokenScorer(pf));
        vieSNS.add(new InitialSubNameScorer(pf));
        vieSNS.add(tos.getSubNameOverrideScorer());
        // Only initial and override sub-name scorers are added here, with no exact-match one.
        return new ReorderingNameScorer(pf, vieTS, vieSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Hungarian/Hungarian lists exact match, initials, edit distance and overrides before the HMM
     * scorers, and places ExactMatchSubNameScorer ahead of the override sub-name scorer. This
     * ordering differs from most other builders.
     */
    private NameScorer newHunHunReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();
        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorHunHunHMM"),
            HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);

        // Token order from here is exact, initial, edit distance, override, HMM, optional wrapped
        // HMM, then truncation of the same HMM instance.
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

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Hungarian/English mirrors Hungarian/Hungarian except for its operator and FORWARDS ordering.
     */
    private NameScorer newHunEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();
        // FORWARDS ordering, where Hungarian/Hungarian uses SYMMETRICAL.
        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorHunEngHMM"),
            HMMTokenScorer.Ordering.FORWARDS, pf);
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);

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

        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Malay/Malay has the same shape as Turkish/Turkish, with the Malay/Malay operator.
     */
    private NameScorer newZsmZsmReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> zsmTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> zsmSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorZsmZsmHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        zsmTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            zsmTS.add(wrappedHMMScorer);
        }

        zsmTS.add(new InitialTokenScorer(pf));
        zsmTS.add(new EditDistanceTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        zsmTS.add(tos);

        zsmSNS.add(new InitialSubNameScorer(pf));
        zsmSNS.add(tos.getSubNameOverrideScorer());
        zsmSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, zsmTS, zsmSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Malay/English uses the Malay/English operator with SYMMETRICAL ordering.
     */
    private NameScorer newZsmEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> zsmTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> zsmSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer = new HMMTokenScorer(OperatorLoader.getOperator("operatorZsmEngHMM"),
            HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        zsmTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            zsmTS.add(wrappedHMMScorer);
        }

        zsmTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        zsmTS.add(tos);

        zsmTS.add(new EditDistanceTokenScorer(pf));

        zsmSNS.add(new InitialSubNameScorer(pf));
        zsmSNS.add(tos.getSubNameOverrideScorer());
        // Only initial and override sub-name scorers are passed; there is no exact-match one.
        return new ReorderingNameScorer(pf, zsmTS, zsmSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Serves the Chinese, Japanese and Korean cross pairs: HMM with the English/English operator,
     * optional wrapped HMM, initials and overrides, and no edit-distance token scorer.
     */
    private NameScorer newOtherOtherReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                         ParameterProfile pf, boolean includeDebugInfo,
                                                         boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorEngEngHMM"),
                HMMTokenScorer.Ordering.SYMMETRICAL, pf);
        ts.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            ts.add(wrappedHMMScorer);
        }
        ts.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);

        sns.add(new InitialSubNameScorer(pf));
        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Covers Arabic and the Persian group on both sides. It receives the handle map and
     * requireClose because the JNITokenScorer registers native name handles there.
     */
    private NameScorer newAraAraReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, Map<String, Long> qnameHandle, boolean requireClose,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();
        // The native token scorer comes first and shares qnameHandle with the CachedScorer, which
        // destroys those handles in close when requireClose is set. Edit distance works on the
        // original data.
        ts.add(new JNITokenScorer(handle, qnameHandle, requireClose, pf));
        ts.add(new EditDistanceTokenScorer(pf, DataTargetType.ORIGINAL));
        ts.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(sKey.language, tKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            ts.add(embeddingTokenScorer);
        }

        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());
        sns.add(new InitialSubNameScorer());
        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Arabic/English uses ALTERNATE_FORWARDS ordering. The embedding scorer gets the target
     * language first.
     */
    private NameScorer newAraEngReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
                                                     ParameterProfile pf, boolean includeDebugInfo,
                                                     boolean includeExplainInfo)
    {

        List<TokenScorer> araTS = new ArrayList<TokenScorer>();
        List<SubNameScorer> araSNS = new ArrayList<SubNameScorer>();

        TokenScorer hmmScorer =
            new HMMTokenScorer(OperatorLoader.getOperator("operatorAraEngHMM"),
                HMMTokenScorer.Ordering.ALTERNATE_FORWARDS, pf);
        araTS.add(hmmScorer);
        ExpansionWrappedTokenScorer wrappedHMMScorer =
            new ExpansionWrappedTokenScorer(pf, sKey.language, tKey.language,
                hmmScorer, SpanMatch.Reason.OVERRIDE_WRAPPED_HMM);
        if (wrappedHMMScorer.mightDoSomething()) {
            araTS.add(wrappedHMMScorer);
        }

        EmbeddingTokenScorer embeddingTokenScorer = new EmbeddingTokenScorer(tKey.language, sKey.language, pf);
        if (embeddingTokenScorer.mightDoSomething()) {
            araTS.add(embeddingTokenScorer);
        }

        araTS.add(new InitialTokenScorer(pf));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        araTS.add(tos);
        // Edit distance on transliterated data only.
        araTS.add(new EditDistanceTokenScorer(pf, DataTargetType.TRANSLITERATED));

        araSNS.add(new InitialSubNameScorer(pf));
        araSNS.add(tos.getSubNameOverrideScorer());
        araSNS.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, araTS, araSNS, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Generic builder for supported pairs without a dedicated branch: the native token scorer,
     * edit distance over both data forms, and overrides.
     */
    private NameScorer newJNIReorderingNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType, Map<String, Long> qnameHandle, boolean requireClose,
                                                  ParameterProfile pf, boolean includeDebugInfo,
                                                  boolean includeExplainInfo) {
        List<TokenScorer> ts = new ArrayList<TokenScorer>();
        List<SubNameScorer> sns = new ArrayList<SubNameScorer>();
        ts.add(new JNITokenScorer(handle, qnameHandle, requireClose, pf));
        ts.add(new EditDistanceTokenScorer(pf, DataTargetType.BOTH));
        TokenOverrideScorer tos = new TokenOverrideScorer(pf);
        ts.add(tos);
        sns.add(tos.getSubNameOverrideScorer());
        sns.add(new ExactMatchSubNameScorer());
        return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * An instance method of the outer class, so the `this` handed to EmailNameScorer is the
     * MatchScorer, not the CachedScorer.
     */
    private NameScorer newEmailScorer(ScorerKey sKey, ScorerKey tKey, int entityType, Map<String, Long> qnameHandle, boolean requireClose,
                                      ParameterProfile pf, boolean includeDebugInfo,
                                      boolean includeExplainInfo) {
        // Only the profile, this MatchScorer and a new edit-distance token scorer over both data
        // forms reach EmailNameScorer.
        return new EmailNameScorer(pf, this, new EditDistanceTokenScorer(pf, DataTargetType.BOTH));
    }

    /**
     * Non-e-mail identifiers get one identifier edit-distance token scorer over both data forms
     * and no sub-name scorers.
     */
    private NameScorer newIdentifierEditDistanceNameScorer(ScorerKey sKey, ScorerKey tKey, int entityType,
        Map<String, Long> qnameHandle, boolean requireClose, ParameterProfile pf, boolean includeDebugInfo,
        boolean includeExplainInfo) {
      List<TokenScorer> ts = new ArrayList<TokenScorer>();
      List<SubNameScorer> sns = new ArrayList<SubNameScorer>();
      ts.add(new IdentifierEditDistanceTokenScorer(pf, DataTargetType.BOTH));
      return new ReorderingNameScorer(pf, ts, sns, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Frees the native scorer handle and the translator and remote scorer resources.
     */
    @Override
    public synchronized void close() {
        // Resetting handle to 0 stops a second call from destroying the native scorer again.
        // translators and remoteTokenScorerResources are closed on every call.
        if (handle != 0) {
            JNI.scorerDestroy(handle);
            handle = 0;
        }
        translators.close();
        remoteTokenScorerResources.close();
    }

    /**
     * Scores the confidence level with which two variant forms of names could be the same name.
     *
     * @param n1 The name to be compared against n2
     * @param n2 The name to be compared against n1
     * @return 0.0 (variant forms are definitely not the same name)
     * to 1.0 (variant forms could definitely be the same name)
     */
    public double score(Name n1, Name n2) throws NameMatchingException {
        // Default universe with debug and explain off. Each call builds and closes its own
        // CachedScorer, so no scorer list or native name handle outlives the call.
        return getResult(n1, n2, defaultUniverse, false, false).getScore();
    }

    /**
     * Scores the confidence level with which two variant forms of names could be the same name.
     *
     * @param n1 The name to be compared against n2
     * @param n2 The name to be compared against n1
     * @param universe Parameter universe to use.
     * @return 0.0 (variant forms are definitely not the same name)
     * to 1.0 (variant forms could definitely be the same name)
     */
    public double score(Name n1, Name n2, ParameterUniverse universe) throws NameMatchingException {
        return getResult(n1, n2, universe, false, false).getScore();
    }

    /**
     * Scores the confidence level with which two variant forms of names could be the same name.
     *
     * @param n1 The name to be compared against n2
     * @param n2 The name to be compared against n1
     * @return a {@link com.dorrolia.rni.match.MatchResult}
     */
    public MatchResult getResult(Name n1, Name n2) throws NameMatchingException {
        // Both info flags off, default universe.
        return getResult(n1, n2, false, false);
    }

    /**
     * Scores the confidence level with which two variant forms of names could be the same name.
     *
     * @param n1 The name to be compared against n2
     * @param n2 The name to be compared against n1
     * @param includeDebugInfo If debug information should be included.
     * @return a {@link com.dorrolia.rni.match.MatchResult}
     */
    public MatchResult getResult(Name n1, Name n2, boolean includeDebugInfo) throws NameMatchingException {
        // Explain info off, default universe.
        return getResult(n1, n2, defaultUniverse, includeDebugInfo, false);
    }

    /**
     * Scores the confidence level with which two variant forms of names could be the same name.
     *
     * @param n1 The name to be compared against n2
     * @param n2 The name to be compared against n1
     * @param includeDebugInfo If debug information should be included.
     * @param includeExplainInfo If explain information should be included.
     * @return a {@link com.dorrolia.rni.match.MatchResult}
     */
    public MatchResult getResult(Name n1, Name n2, boolean includeDebugInfo, boolean includeExplainInfo)
            throws NameMatchingException {
        // Default universe with the given flags.
        return getResult(n1, n2, defaultUniverse, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Scores the confidence level with which two variant forms of names could be the same name.
     *
     * @param n1 The name to be compared against n2
     * @param n2 The name to be compared against n1
     * @param universe Parameter universe to use.
     * @param includeDebugInfo If debug information should be included.
     * @return a {@link com.dorrolia.rni.match.MatchResult}
     */
    public MatchResult getResult(Name n1, Name n2, ParameterUniverse universe, boolean includeDebugInfo)
        throws NameMatchingException {
        // Explain info off with the given universe.
        return getResult(n1, n2, universe, includeDebugInfo, false);
    }

    /**
     * Scores the confidence level with which two variant forms of names could be the same name.
     *
     * @param n1 The name to be compared against n2
     * @param n2 The name to be compared against n1
     * @param universe Parameter universe to use.
     * @param includeDebugInfo If debug information should be included.
     * @param includeExplainInfo If explain information should be included.
     * @return a {@link com.dorrolia.rni.match.MatchResult}
     */
    public MatchResult getResult(Name n1, Name n2, ParameterUniverse universe, boolean includeDebugInfo,
            boolean includeExplainInfo) throws NameMatchingException {
        // Empty data on either side is rejected with InvalidNameException before any domain check.
        if (n1.getData().equals("") || n2.getData().equals("")) {
            throw new InvalidNameException("Cannot score empty name.");
        }

        // Both domains use an UNKNOWN transliteration scheme, so only script and language decide
        // whether the pair is supported.
        TextDomain txtDom1 = new TextDomain(n1.getScript(), n1.getLanguage(), TransliterationScheme.UNKNOWN);
        TextDomain txtDom2 = new TextDomain(n2.getScript(), n2.getLanguage(), TransliterationScheme.UNKNOWN);
        // Check if the domain pair is supported. If not, throw an exception.
        if (!SupportedDomainPairs.isDomainPairSupported(txtDom1, txtDom2) && !PARAM.allLanguageSupport) {
            throw new UnsupportedDomainPairException(
                txtDom1.getLanguage(), txtDom2.getLanguage(),
                String.format("Unsupported Text Domain Pair: [%s/%s] [%s/%s]",
                        txtDom1.getLanguage().languageName(),
                        txtDom1.getScript().englishName(),
                        txtDom2.getLanguage().languageName(),
                        txtDom2.getScript().englishName()));
        }

        // If either name is an e-mail, neither is completed here; CachedScorer later completes
        // whichever side is not an e-mail.
        if (n1.getEntityType() != EMAIL_ENTITY_TYPE && n2.getEntityType() != EMAIL_ENTITY_TYPE) {
            try {
                n1 = n1.obtainCompletedName();
                n2 = n2.obtainCompletedName();
            } catch (ImpossibleNameContentException ince) {
                throw new InvalidNameException("Problems preparing name for matching: " + ince.getMessage());
            }
        }
        // The query scorer is created with requireClose set. Try-with-resources closes it right
        // after the single target is scored, releasing its native name handles and scorer lists.
        try (CachedScorer cs = createCachedScorer(n1, universe, includeDebugInfo, includeExplainInfo)) {
            return cs.getResult(n2);
        }
    }



    /**
     * Processes a Name object to ensure it is ready for matching.
     *
     * @param n the Name object to be processed to match eventually
     * @return the completely processed name.
     * @throws NameMatchingException if there is a problem preparing the name.
     */
    public Name prepNameForCachedScorer(Name n) throws NameMatchingException {
        // translate is called for its effect on n, and the same object is returned. A translation
        // failure becomes NameMatchingException carrying only the message.
        try {
            translators.translate(n);
            return n;
        } catch (ImpossibleNameContentException ince) {
            throw new NameMatchingException("Problems preparing name for matching: " + ince.getMessage());
        }
    }

    /**
     * requireClose set, default universe, debug and explain off. Its native name handles are
     * released only when the caller closes the returned scorer.
     */
    public CachedScorer createCachedScorer(Name queryName) throws NameMatchingException {
        return new CachedScorer(queryName, true, defaultUniverse, false, false);
    }

    /**
     * The caller chooses requireClose; with false, close leaves qnameHandle's native handles alone
     * and only closes the cached scorers.
     */
    public CachedScorer createCachedScorer(Name queryName, boolean requireClose, boolean includeDebugInfo)
            throws NameMatchingException {
        return new CachedScorer(queryName, requireClose, defaultUniverse, includeDebugInfo, false);
    }

    public CachedScorer createCachedScorer(Name queryName, boolean requireClose, boolean includeDebugInfo,
            boolean includeExplainInfo) throws NameMatchingException {
        return new CachedScorer(queryName, requireClose, defaultUniverse, includeDebugInfo, includeExplainInfo);
    }

    /**
     * requireClose is fixed to true; the universe comes from the caller.
     */
    public CachedScorer createCachedScorer(Name queryName, ParameterUniverse universe, boolean includeDebugInfo)
            throws NameMatchingException {
        return new CachedScorer(queryName, true, universe, includeDebugInfo, false);
    }

    public CachedScorer createCachedScorer(Name queryName, ParameterUniverse universe, boolean includeDebugInfo,
            boolean includeExplainInfo) throws NameMatchingException {
        return new CachedScorer(queryName, true, universe, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Same as below with requireClose set.
     */
    public CachedScorer createCachedScorer(NameIndexQuery query) throws  NameMatchingException {
        return createCachedScorer(query, true);
    }

    /**
     * The query's name goes through the translators first. Its universe name is resolved with a
     * fallback to the default, and its debug and explain flags pass straight through.
     */
    public CachedScorer createCachedScorer(NameIndexQuery query, boolean requireClose) throws  NameMatchingException {
        return new CachedScorer(prepNameForCachedScorer(query.getName()), requireClose,
            getParameterUniverseForString(query.getParameterUniverse()), query.getIncludeDebugInfo(),
            query.getIncludeExplainInfo());
    }

    /**
     * Produces a Chinese Name object with the data transliterated into Latin chars if it hasn't
     * already been; If the name argument itself has been transliterated, then this method returns
     * name; otherwise this method returns a new name based on name and whose data has been transliterated
     * into Latin chars;
     */
    private Name getPinyinName(Name name) throws NameMatchingException {
        // Chinese/English wrappers rely on this to give the Chinese side Latin data before
        // scoring.
        Name rv;
        // A name that already has Latin data is returned as is, with no translation call.
        if (name.haveLatnData()) {
            rv = name;
        } else {
            // Working on a new Name keeps setLatnData off the caller's object. The translation
            // uses the normalized data, entity type, script and language.
            rv = new Name(name);
            try {
                rv.setLatnData(translators.translate(rv.getNormalizedData(), rv.getEntityType(), rv.getScript(), rv.getLanguage()));
            } catch (ImpossibleNameContentException e) {
                throw new NameMatchingException(e.getMessage());
            }
        }
        return rv;
    }


    /**
     * Uses the DateScorer built for the constructor's universe, with debug and explain off.
     */
    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2) {
        return dateScorer.getResult(ds1, ds2, false, false);

    }

    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, boolean includeDebugInfo) {
        return dateScorer.getResult(ds1, ds2, includeDebugInfo, false);
    }

    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, boolean includeDebugInfo, boolean includeExplainInfo) {
        return dateScorer.getResult(ds1, ds2, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Builds a new DateScorer for the given universe on every call, unlike the overloads that
     * reuse dateScorer.
     */
    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, ParameterUniverse universe, boolean includeDebugInfo) {
        return new DateScorer(universe).getResult(ds1, ds2, includeDebugInfo, false);
    }

    public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, ParameterUniverse universe, boolean includeDebugInfo,
            boolean includeExplainInfo) {
        return new DateScorer(universe).getResult(ds1, ds2, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Default universe, no debug or explain info.
     */
    public double score(DateSpec ds1, DateSpec ds2) {
        return getResult(ds1, ds2).getScore();
    }

    /**
     * A new DateScorer for the universe is built through the overload above.
     */
    public double score(DateSpec ds1, DateSpec ds2, ParameterUniverse universe) {
        return getResult(ds1, ds2, universe, false, false).getScore();
    }

    /**
     * Key for cached scorer lists. Two names get equal keys exactly when language, derived origin,
     * script, universe and entity type all match; equals and hashCode cover the same five fields.
     */
    private static class ScorerKey {
        final LanguageCode language;
        final LanguageCode languageOfOrigin;
        final ISO15924 script;
        final ParameterUniverse parameterUniverse;
        final int entityType;

        /**
         * Values are read once here, so a later change to the Name does not change a key already
         * stored in scorerTable.
         */
        ScorerKey(Name name, ParameterUniverse universe) {
            language = name.getLanguage();
            languageOfOrigin = name.derivedLanguageOfOrigin();
            script = name.getScript();
            parameterUniverse = universe;
            entityType = name.getEntityType();
        }

        /**
         * True only for a known origin that differs from the language. ENGLISH with origin ARABIC
         * is foreign; ENGLISH with origin ENGLISH or UNKNOWN is not.
         */
        boolean isForeignOrigin() {
            return language != languageOfOrigin && languageOfOrigin != LanguageCode.UNKNOWN;
        }

        /**
         * Used for display; it plays no part in equality or hashing.
         */
        @Override
        public String toString() {
            return String.format("<%s:%s/%s,%s: %s>", language, languageOfOrigin, script,
                    parameterUniverse, NEConstants.toString(entityType));
        }

        /**
         * getClass is compared rather than instanceof, so only ScorerKey instances can be equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ScorerKey scorerKey = (ScorerKey) o;

            // parameterUniverse is compared with equals, the enums by identity and the entity type
            // as an int, matching the fields hashed below.
            return language == scorerKey.language
                    && languageOfOrigin == scorerKey.languageOfOrigin
                    && script == scorerKey.script
                    && parameterUniverse.equals(scorerKey.parameterUniverse)
                    && entityType == scorerKey.entityType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(language, languageOfOrigin, script, parameterUniverse, entityType);
        }
    }
    /**
     * Calls every scorer in the list, even after a high score. The first result is kept and
     * replaced only by a strictly greater score, so on a tie the earlier scorer wins: scores 0.7,
     * 0.9, 0.9 return the second result.
     */
    private static MatchResult getMatchResultFromList(List<NameScorer> scorers, Name source, Name target) throws NameMatchingException {
        // Non-emptiness is only asserted; with assertions off an empty list returns null.
        assert !scorers.isEmpty();
        MatchResult maxResult = null;
        double maxScore = 0.0;
        for (NameScorer scorer : scorers) {
            MatchResult result = scorer.score(source, target);
            double score = result.getScore();
            if (maxResult == null || score > maxScore) {
                maxScore = score;
                maxResult = result;
            }
        }
        return maxResult;
    }

    /**
     * A null name selects the default universe. A name the ParameterUniverse constructor rejects
     * with RuntimeParameterException is logged at warn level and also falls back to the default.
     */
    private ParameterUniverse getParameterUniverseForString(String universeName) {
        try {
            return (universeName == null ? defaultUniverse : new ParameterUniverse(universeName));
        } catch (RuntimeParameterException e) {
            LOG.warn("Invalid universe name, falling back to default universe", e);
            return defaultUniverse;
        }
    }

    /**
     * Returns a scorer bound to source that reuses this object's default-universe DateScorer for
     * every target, with explain info off.
     */
    public Scorer<DateSpec> getDateScorer(DateSpec source, boolean includeDebugInfo) {
        return new CachedDateScorer(source, includeDebugInfo, false);
    }

    public Scorer<DateSpec> getDateScorer(DateSpec source, boolean includeDebugInfo, boolean includeExplainInfo) {
        return new CachedDateScorer(source, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Holds only the source and the two flags. It keeps the default no-op close and the default
     * supportedTextDomain.
     */
    private class CachedDateScorer implements Scorer<DateSpec> {
        private final DateSpec source;
        private final boolean includeDebugInfo;
        private final boolean includeExplainInfo;

        CachedDateScorer(DateSpec source, boolean includeDebugInfo, boolean includeExplainInfo) {
            this.source = source;
            this.includeDebugInfo = includeDebugInfo;
            this.includeExplainInfo = includeExplainInfo;
        }

        /**
         * Each target is scored by the shared dateScorer, so a scorer from getDateScorer always
         * uses the constructor's universe.
         */
        @Override
        public DateMatchResult getResult(DateSpec target) {
            return dateScorer.getResult(source, target, includeDebugInfo, includeExplainInfo);
        }
    }
}
