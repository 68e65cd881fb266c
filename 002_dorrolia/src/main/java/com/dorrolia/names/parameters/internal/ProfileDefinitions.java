/*
 * Defines parameter profiles by name. initialize creates the root profile "any" and registers two
 * rules with ParameterProfile that create further profiles on demand: one for standard
 * language-pair names matching PROFILE_NAME_PATTERN, and one for TEST_ names. A standard profile's
 * parents are derived from its own name: the name minus its last entity-type segment, a coarser
 * language form, and, for a universe-prefixed name, the same name without the universe. The public
 * profileName methods build such names, ordering language codes with codesInOrder.
 */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameter Profiles and all questions about which profiles are in scope.
 */
public final class ProfileDefinitions {
    /**
     * A regex to match parameter universe names for use in profile references.
     */
    public static final String UNIVERSE_NAME_REGEX = "[a-zA-Z\\#][a-zA-Z0-9_]*";

    /** the default fallback profile, which is the sole parent of the TEST profiles. */
    static final String DEFAULT_PROFILE_NAME = "any";

    /**
     * pattern matching names for "standard" profiles to be defined on demand.
     *
     * <p>Group 1: optional universe name.
     * <p>Group 2: the "lang_lang" part, or its equivalent with some scripts.
     * <p>Group 3: optional extra part starting with "_NE.TYPE".
     */
    private static final Pattern PROFILE_NAME_PATTERN = Pattern.compile(
        "    (" + UNIVERSE_NAME_REGEX + " /)? "
      + "  ( any "
      + "    | [a-z]{3} _ [a-z]{3} "
      + "    | [a-z]{3} : [a-z]{3} _ [a-z]{3} "
      + "    | [a-z]{3} : [a-z]{3} _ [a-z]{3} : [a-z]{3} "
      + "  ) "
      + "  ( _ [A-Z_]+ (?: : [A-Z_]+ )*  )?", Pattern.COMMENTS);

    /**
     * Set before defineAll runs and never cleared, so a nested initialize call during defineAll
     * throws, and if defineAll itself throws, every later initialize call throws too instead of
     * retrying.
     */
    private static boolean inProgress;
    private static boolean initialized;

    private ProfileDefinitions() {
        // private constructor for all-static utility class
    }

    /**
     * The root profile has no parents, is static and has an empty universe; TEST_ profiles created
     * by the second rule take it as their sole parent.
     */
    private static void defineAll() {
        // parent list for default profile
        List<ParameterProfile> noParents = Collections.emptyList();

        // the default profile
        ParameterProfile defaultProfile = ParameterProfile.define(DEFAULT_PROFILE_NAME, noParents,
                true, "");
        // list containing the default profile as the sole parent
        List<ParameterProfile> defaultParents = Collections.singletonList(defaultProfile);

        // Names such as "eng_spa", "u/ara:ara_eng_PERSON" or "any_PERSON:X" match the pattern, and
        // each matching name is built by defineStandardProfile.
        ParameterProfile.defineRule(new ParameterProfile.Rule() {
            @Override
            public boolean applicable(String name) {
                return PROFILE_NAME_PATTERN.matcher(name).matches();
            }

            @Override
            public void run(String name) {
                ProfileDefinitions.defineStandardProfile(name);
            }
        });

        // A matching name needs the uppercase "TEST_" prefix; such profiles are static and have no
        // universe.
        final Pattern testing = Pattern.compile("TEST_[a-zA-Z0-9_]+");
        ParameterProfile.defineRule(new ParameterProfile.Rule() {
            @Override
            public boolean applicable(String name) {
                return testing.matcher(name).matches();
            }

            @Override
            public void run(String name) {
                ParameterProfile.define(name, defaultParents, true, "");
            }
        });
    }

    /**
     * Group 1 keeps its trailing slash and group 3 its leading underscore, so parent names are
     * formed by plain concatenation; for "u/ara_eng_PERSON" the parts are "u/", "ara_eng" and
     * "_PERSON".
     */
    private static void defineStandardProfile(String name) {
        // assume name matches PROFILE_NAME_PATTERN
        Matcher m = PROFILE_NAME_PATTERN.matcher(name);
        if (!m.matches()) {
            throw new RuntimeException(
                    "Non-applicable parameter profile rule run -- this should be impossible!");
        }
        String universe = m.group(1);
        String langPair = m.group(2);
        String entityType = m.group(3);
        boolean isStatic = false;
        if (universe == null) {
            universe = "";
        }
        if (entityType == null) {
            entityType = "";
        }
        List<ParameterProfile> parents = new ArrayList<ParameterProfile>();
        // The entity parent drops the last colon segment, or the whole entity type if it has none:
        // "_PERSON:X" gives langPair + "_PERSON", and "_PERSON" gives the bare langPair.
        if (!entityType.isEmpty()) {
            // parent is next shorter in entity type
            int i = entityType.lastIndexOf(':');
            parents.add(ParameterProfile.lookup(universe + langPair + (i < 0 ? "" : entityType
                    .substring(0, i))));
        }
        // Only an entity-less "any" name is static; an "any" name with an entity type gets just
        // the entity parent plus, with a universe, the universe-less name.
        if ("any".equals(langPair)) {
            // just "_EET", "_EET:SUBTYPE", etc.
            isStatic = entityType.isEmpty();
        } else if (langPair.length() == 15) {
            //case with original languages.
            assert ':' == langPair.charAt(3);
            assert '_' == langPair.charAt(7);
            assert ':' == langPair.charAt(11);
            // Length 15 is the "l1:o1_l2:o2" form, whose parents are each side with the other
            // side's original dropped, keeping the entity type: "spa:spa_eng:zho" gets
            // "spa:spa_eng" and "eng:zho_spa", and the second is skipped when both sides are
            // equal.
            String l1 = langPair.substring(0, 3);
            String o1 = langPair.substring(4, 7);
            String l2 = langPair.substring(8, 11);
            String o2 = langPair.substring(12);
            //l1:o1_l2
            parents.add(ParameterProfile.lookup(universe
                    + langOrigLangProfileName(l1, o1, l2)
                    + entityType));
            if (!l1.equals(l2) || !o1.equals(o2)) {
                //l2:o2_l1
                parents.add(ParameterProfile.lookup(universe
                        + langOrigLangProfileName(l2, o2, l1)
                        + entityType));
            }

        } else if (langPair.length() == 11) {
            //case with original languages.
            assert ':' == langPair.charAt(3);
            assert '_' == langPair.charAt(7);
            // Length 11 is "l1:o1_l2"; its parent drops o1 and reorders the pair, so "spa:spa_eng"
            // and "eng:zho_spa" both lead to "spa_eng".
            String l1 = langPair.substring(0, 3);
            String l2 = langPair.substring(8);
            //parent drops the original language: l1_l2
            parents.add(ParameterProfile.lookup(universe
                    + langLangProfileName(l1, l2)
                    + entityType));
        } else {
            // Length 7 is a plain "l1_l2" pair, whose language parent is the "any" profile of the
            // same universe and entity type, e.g. "u/any_PERSON".
            assert langPair.length() == 7;
            assert '_' == langPair.charAt(3);
            parents.add(ParameterProfile.lookup(universe + "any" + entityType));
        }
        // A universe-prefixed name also inherits the identical name without the prefix, so
        // "u/eng_spa" has parents "u/any" and "eng_spa".
        if (!universe.isEmpty()) {
            // with-universe extends without-universe
            parents.add(ParameterProfile.lookup(langPair + entityType));
        }
        ParameterProfile.define(name, parents, isStatic, universe);
    }

    /**
     * "eng" always sorts last and other codes sort alphabetically, with equal codes counting as in
     * order: ("eng","fra") is out of order and gives "fra_eng", while ("deu","fra") gives
     * "deu_fra".
     */
    private static boolean codesInOrder(String code1, String code2) {
        return "eng".equals(code2)
                || (!"eng".equals(code1) && code1.compareTo(code2) <= 0);
    }

    private static String langLangProfileName(String lcode1, String lcode2) {
        if (codesInOrder(lcode1, lcode2)) {
            return lcode1 + "_" + lcode2;
        } else {
            return lcode2 + "_" + lcode1;
        }
    }

    /**
     * No reordering happens here, since the original code belongs to the first language only.
     */
    private static String langOrigLangProfileName(String lcode1, String ocode1, String lcode2) {
        return lcode1
                + ":" + ocode1
                + "_" + lcode2;
    }

    /**
     * With equal languages the pair is ordered by original codes; otherwise it is ordered by
     * language, each language staying with its own original: (eng,ara,eng,zho) gives
     * "eng:ara_eng:zho", and (eng,zho,fra,ara) gives "fra:ara_eng:zho".
     */
    private static String langOrigLangOrigProfileName(String lcode1, String ocode1,
                                                          String lcode2, String ocode2) {
        if (lcode1.equals(lcode2)) {
            if (codesInOrder(ocode1, ocode2)) {
                return (lcode1
                        + ":" + ocode1
                        + "_" + lcode2
                        + ":" + ocode2);
            } else {
                return (lcode2
                        + ":" + ocode2
                        + "_" + lcode1
                        + ":" + ocode1);
            }
        } else if (codesInOrder(lcode1, lcode2)) {
            return (lcode1
                    + ":" + ocode1
                    + "_" + lcode2
                    + ":" + ocode2);
        } else {
            return (lcode2
                    + ":" + ocode2
                    + "_" + lcode1
                    + ":" + ocode1);
        }
    }

    public static String profileName(LanguageCode lang1, LanguageCode lang2) {
        return langLangProfileName(lang1.ISO639_3(), lang2.ISO639_3());
    }

    public static String profileName(LanguageCode lang1, LanguageCode orig1, LanguageCode lang2, LanguageCode orig2) {
        return langOrigLangOrigProfileName(lang1.ISO639_3(), orig1.ISO639_3(), lang2.ISO639_3(), orig2.ISO639_3());
    }
    public static String profileName(LanguageCode lang1, LanguageCode lang2, int entityType) {
        return profileName(profileName(lang1, lang2), entityType);
    }

    public static String profileName(LanguageCode lang1, LanguageCode orig1, LanguageCode lang2, LanguageCode orig2, int entityType) {
        return profileName(profileName(lang1, orig1, lang2, orig2), entityType);
    }

    /**
     * An entity type that NEConstants reports as NONE leaves the base name unchanged; any other
     * appends "_" and the NEConstants string for that type.
     */
    public static String profileName(String baseName, int entityType) {
        if (NEConstants.isNONE(entityType)) {
            return baseName;
        } else {
            return baseName + "_" + NEConstants.toString(entityType);
        }
    }

    /**
     * A universe with a null name yields the bare name; otherwise the "name/" prefix takes the
     * form that group 1 of PROFILE_NAME_PATTERN parses.
     */
    private static String universePrefix(ParameterUniverse universe, String name) {
        String uname = universe.getName();
        if (uname == null) {
            return name;
        } else {
            return uname + "/" + name;
        }
    }

    public static String profileName(ParameterUniverse universe) {
        return universePrefix(universe, "any");
    }

    public static String profileName(ParameterUniverse universe, LanguageCode lang1, LanguageCode lang2) {
        return universePrefix(universe, profileName(lang1, lang2));
    }

    public static String profileName(ParameterUniverse universe, LanguageCode lang1,
            LanguageCode orig1, LanguageCode lang2, LanguageCode orig2) {
        return universePrefix(universe, profileName(lang1, orig1, lang2, orig2));
    }

    public static String profileName(ParameterUniverse universe, LanguageCode lang1, LanguageCode lang2, int entityType) {
        return universePrefix(universe, profileName(lang1, lang2, entityType));
    }

    public static String profileName(ParameterUniverse universe, LanguageCode lang1,
            LanguageCode orig1, LanguageCode lang2, LanguageCode orig2, int entityType) {
        return universePrefix(universe, profileName(lang1, orig1, lang2, orig2, entityType));
    }

    public static String profileName(ParameterUniverse universe, String baseName, int entityType) {
        return universePrefix(universe, profileName(baseName, entityType));
    }

    /**
     * defineAll runs at most once; after it succeeds, later calls return at once.
     */
    static void initialize() {
        if (!initialized) {
            if (inProgress) {
                throw new RuntimeException("Profile definitions in progress");
            }
            inProgress = true;
            defineAll();
            initialized = true;
        }
    }
}
