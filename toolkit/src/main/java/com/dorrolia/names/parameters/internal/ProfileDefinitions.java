package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines the default parameter profile and the rules that let {@link ParameterProfile} define
 * standard and test profiles on demand. This class also builds profile names.
 */
public final class ProfileDefinitions {
    // Regex for universe names.
    public static final String UNIVERSE_NAME_REGEX = "[a-zA-Z\\#][a-zA-Z0-9_]*";
    /**
     * "any" is also a literal choice in the pattern's language group, so "any_PERSON" and "u/any"
     * are standard names.
     */
    public static final String DEFAULT_PROFILE_NAME = "any";

    /**
     * The regexp for parsing standard profile names.  One group for the universe (including the '/' separator);
     * one for the language pair and possible origin languages; and one for the entity type (including the '_'
     * separator); the optional groups (the universe and entity type) are null when absent.
     * We use Pattern.COMMENTS to allow white-space to be ignored in the regexp.
     */
    private static final Pattern PROFILE_NAME_PATTERN = Pattern.compile("    ( " + UNIVERSE_NAME_REGEX + " / )?"
        // This line of the regular expression is the language part of the
        // pattern.
        + "  ( " + DEFAULT_PROFILE_NAME + "    | [a-z]{3} _ [a-z]{3}     | [a-z]{3} : [a-z]{3} _ [a-z]{3}     | [a-z]{3} : [a-z]{3} _ [a-z]{3} : [a-z]{3}   )"
        // Entity type, possibly with ':'-separated subtypes.
        + "  ( _ [A-Z_]+ (?: : [A-Z_]+ )* )?", Pattern.COMMENTS);

    /**
     * Neither flag is synchronized, so initialize assumes its first call does not race with
     * another.
     */
    private static boolean inProgress;
    private static boolean initialized;

    private ProfileDefinitions() {
    }

    private static void defineAll() {
        //  Internal, un-managed profiles (but parents for all "standard" profiles).
        List<ParameterProfile> noParents = Collections.emptyList();

        // The default profile has no parents, is static and has an empty universe. It is created
        // before the rules so that rule-built profiles can refer to it.
        ParameterProfile defaultProfile =  ParameterProfile.define(
            DEFAULT_PROFILE_NAME, noParents, true, "");


        // used as a parent for any TEST profiles that are created when test cases load a set of profiles.
        final List<ParameterProfile> defaultParents = Collections.singletonList(defaultProfile);

        ParameterProfile.defineRule(new ParameterProfile.Rule() {
                @Override
                public boolean applicable(String name) {
                    // matches() requires the whole name to fit the pattern, not just a prefix.
                    return PROFILE_NAME_PATTERN.matcher(name).matches();
                }

                @Override
                public void run(String name) {
                    defineStandardProfile(name);
                }});

        // Profiles named TEST_... are defined on demand, with the default profile as their only parent.
        final Pattern testing = Pattern.compile("TEST_[a-zA-Z0-9_]+");
        ParameterProfile.defineRule(new ParameterProfile.Rule() {
                @Override
                public boolean applicable(String name) {
                    return testing.matcher(name).matches();
                }

                @Override
                public void run(String name) {
                    // Test profiles are created static, like the default profile.
                    ParameterProfile.define(name, defaultParents, true, "");
                }});
    }

    private static void defineStandardProfile(String name) {
        // The rule passes only the name, so it is matched again here to get the groups.
        Matcher m = PROFILE_NAME_PATTERN.matcher(name);
        if (!m.matches()) {
            throw new RuntimeParameterException(
                "Non-applicable parameter profile rule run -- this should be impossible!");
        }

        String universeTmp = m.group(1);
        // Absent groups become "" so the concatenations below simply leave those parts out. The
        // universe group keeps its '/', as in "u/".
        final String universe = (universeTmp == null ? "" : universeTmp);
        final String langPair = m.group(2);
        String entityTypeTmp = m.group(3);
        // The entity group keeps its leading '_', as in "_PERSON".
        final String entityType = (entityTypeTmp == null ? "" : entityTypeTmp);

        // Only the default profile of a universe without an entity type is static.
        boolean isStatic = false;
        List<ParameterProfile> parents = new ArrayList<>();

        // Adds the profile for the given language pair, in this profile's universe and with its entity type, as a parent.
        Consumer<String> addParent = (newLangPair) -> parents.add(ParameterProfile.lookup(universe + newLangPair + entityType));

        if (!entityType.isEmpty()) {
            // The parent drops the last ':' subtype: "eng_fra_ORG:GOV" gets "eng_fra_ORG". With no
            // ':' the entity type is dropped entirely: "eng_fra_PERSON" gets "eng_fra".
            int i = entityType.lastIndexOf(':');
            parents.add(ParameterProfile.lookup(universe + langPair + (i < 0 ? "" : entityType.substring(0, i))));
        }

        // We've gotten our profile name.  Now we can look for parents.

        if (DEFAULT_PROFILE_NAME.equals(langPair)) {
            isStatic = entityType.isEmpty();
        } else {
            // The pattern allows only four language shapes. "any" is handled above; the others are
            // "aaa:bbb_ccc:ddd" (15), "aaa:bbb_ccc" (11) and "aaa_ccc" (7).
            if (langPair.length() == 15) {
                // Two language names (ISO 639-3), each with its origin language
                assert ':' == langPair.charAt(3);
                assert '_' == langPair.charAt(7);
                assert ':' == langPair.charAt(11);

                String l1 = langPair.substring(0, 3);
                String o1 = langPair.substring(4, 7);
                String l2 = langPair.substring(8, 11);
                String o2 = langPair.substring(12);

                addMacroParents(addParent, l1, o1, l2, o2);

                // Each side keeps its own origin and drops the other's. "ara:eng_eng:fra" gets
                // "ara:eng_eng" and "eng:fra_ara".
                addTwoParents(addParent, langOrigLangProfileName(l1, o1, l2), langOrigLangProfileName(l2, o2, l1));
            } else if (langPair.length() == 11) {
                // A profile with one origin-qualified language and another language.
                // both have three letters without the underscore.
                assert ':' == langPair.charAt(3);
                assert '_' == langPair.charAt(7);
                String l1 = langPair.substring(0, 3);
                String o1 = langPair.substring(4, 7);
                String l2 = langPair.substring(8);
                addMacroParents(addParent, l1, o1, l2);
                // The plain pair is reordered by codesInOrder: "zho:eng_ara" gets "ara_zho".
                addParent.accept(langLangProfileName(l1, l2));
            } else {
                // Two languages (ISO 639-3), separated by an underscore
                assert langPair.length() == 7;
                assert '_' == langPair.charAt(3);

                String l1 = langPair.substring(0, 3);
                String l2 = langPair.substring(4);
                addMacroParents(addParent, l1, l2);
                // addParent keeps the universe and entity type, so "u/eng_fra_PERSON" gets
                // "u/any_PERSON".
                addParent.accept(DEFAULT_PROFILE_NAME);
            }
        }

        if (!universe.isEmpty()) {
            // A universe-qualified profile also inherits from the same name without the universe.
            // This parent is added last.
            parents.add(ParameterProfile.lookup(langPair + entityType));
        }

        // Parent order is fixed: entity-type parent, then macro-language parents, then language
        // parents, then the parent outside the universe.
        ParameterProfile.define(name, parents, isStatic, universe);
    }

    /**
     * If the two given profiles are not the same, call the given parent-adder
     * function on them in ascending lexical order; otherwise call it once.
     *
     * @param addParent the parent-adder function
     * @param p1 one potential parent-profile name
     * @param p2 another potential parent-profile name
     */
    private static void addTwoParents(Consumer<String> addParent, String p1, String p2) {
        // Equal names add one parent, not a duplicate. "eng:eng_eng:eng" yields "eng:eng_eng"
        // twice, which is added once.
        int cmp = p1.compareTo(p2);
        if (cmp < 0) {
            addParent.accept(p1);
            addParent.accept(p2);
        } else if (cmp > 0) {
            addParent.accept(p2);
            addParent.accept(p1);
        } else {
            addParent.accept(p1);
        }
    }

    /**
     * Add zero, one, or two macro-language profiles to the profile being defined
     *
     * @param addParent    the function to call on the name of a macro-language profile
     * @param lcode1       the first language code
     * @param ocode1       the first origin language code
     * @param lcode2       the second language code
     * @param ocode2       the second origin language code
     */
    private static void addMacroParents(Consumer<String> addParent, String lcode1, String ocode1, String lcode2,
                    String ocode2) {
        // Only the language is replaced by its macro language; origins stay. Both sides are never
        // replaced together. "cmn:eng_fra:eng" gets "fra:eng_zho:eng" because the result is
        // reordered.
        final String macro1 = MACRO_LANGUAGES.get(lcode1);
        final String macro2 = MACRO_LANGUAGES.get(lcode2);
        if (macro1 != null) {
            if (macro2 != null) {
                // lcode1 _and_ lcode2 both have macro languages
                addTwoParents(addParent, langOrigLangOrigProfileName(macro1, ocode1, lcode2, ocode2), langOrigLangOrigProfileName(lcode1, ocode1, macro2, ocode2));
            } else {
                // just lcode1 has a macro language
                addParent.accept(langOrigLangOrigProfileName(macro1, ocode1, lcode2, ocode2));
            }
        } else {
            if (macro2 != null) {
                // just lcode2 has a macro language
                addParent.accept(langOrigLangOrigProfileName(lcode1, ocode1, macro2, ocode2));
            }
        }
    }

    /**
     * Add zero, one, or two macro-language profiles to the profile being defined.  This version
     * is only for use with profiles that have exactly one language that has an origin language.
     *
     * @param addParent    the function to call on the name of a macro-language profile
     * @param lcode1       the first language code, and the one with the origin language code
     * @param ocode1       the first origin language code
     * @param lcode2       the second language code
     */
    private static void addMacroParents(Consumer<String> addParent, String lcode1, String ocode1, String lcode2) {
        // langOrigLangProfileName does not reorder, so the origin stays with the first language:
        // "cmn:eng_fra" gets "zho:eng_fra".
        final String macro1 = MACRO_LANGUAGES.get(lcode1);
        final String macro2 = MACRO_LANGUAGES.get(lcode2);
        if (macro1 != null) {
            if (macro2 != null) {
                // lcode1 _and_ lcode2 both have macro languages; only lcode1 has an origin language
                addTwoParents(addParent, langOrigLangProfileName(macro1, ocode1, lcode2), langOrigLangProfileName(lcode1, ocode1, macro2));
            } else {
                // just lcode1 has a macro language
                addParent.accept(langOrigLangProfileName(macro1, ocode1, lcode2));
            }
        } else {
            if (macro2 != null) {
                // just lcode2 has a macro language
                addParent.accept(langOrigLangProfileName(lcode1, ocode1, macro2));
            }
        }
    }

    /**
     * Add zero, one, or two macro-language profiles to the profile being defined.  This version
     * is only for use with profiles that have no origin languages.
     *
     * @param addParent    the function to call on the name of a macro-language profile
     * @param lcode1       the first language code
     * @param lcode2       the second language code
     */
    private static void addMacroParents(Consumer<String> addParent, String lcode1, String lcode2) {
        // "pes_yue" gets "fas_yue" and "pes_zho", one replacement each, in lexical order.
        final String macro1 = MACRO_LANGUAGES.get(lcode1);
        final String macro2 = MACRO_LANGUAGES.get(lcode2);
        if (macro1 != null) {
            if (macro2 != null) {
                // lcode1 _and_ lcode2 both have macro languages
                addTwoParents(addParent, langLangProfileName(macro1, lcode2), langLangProfileName(lcode1, macro2));
            } else {
                // just lcode1 has a macro language
                addParent.accept(langLangProfileName(macro1, lcode2));
            }
        } else {
            if (macro2 != null) {
                // just lcode2 has a macro language
                addParent.accept(langLangProfileName(lcode1, macro2));
            }
        }
    }

    /**
     * (eng, fra) is out of order, giving "fra_eng". Equal codes count as in order, including (eng,
     * eng).
     */
    private static boolean codesInOrder(String code1, String code2) {
        // English always comes second in a pair; otherwise the lexically earlier code goes first.
        return ("eng".equals(code2) ? true : ("eng".equals(code1) ? false : code1.compareTo(code2) <= 0));
    }

    private static String langLangProfileName(String lcode1, String lcode2) {
        if (codesInOrder(lcode1, lcode2)) {
            return lcode1 + '_' + lcode2;
        } else {
            return lcode2 + '_' + lcode1;
        }
    }

    /**
     * Nothing is reordered. The caller decides which language carries the origin.
     */
    private static String langOrigLangProfileName(String lcode1, String ocode1, String lcode2) {
        return lcode1 + ':' + ocode1 + '_' + lcode2;
    }

    private static String langOrigLangOrigProfileName(String lcode1, String ocode1, String lcode2, String ocode2) {
        // For the same language, order follows the origins: (eng, fra, eng, ara) gives
        // "eng:ara_eng:fra".
        if (lcode1.equals(lcode2) ? codesInOrder(ocode1, ocode2) : codesInOrder(lcode1, lcode2)) {
            return lcode1 + ':' + ocode1 + '_' + lcode2 + ':' + ocode2;
        } else {
            return lcode2 + ':' + ocode2 + '_' + lcode1 + ':' + ocode1;
        }
    }

    /*
     * Maps individual ISO 639-3 language codes to their ISO 639-3 macro-language, so that
     * macro-language profiles can be added as parents.
     */
    private static final Map<String, String> MACRO_LANGUAGES = new HashMap<>();

    static {
        // Only codes listed here get macro-language parents. Every other code looks up to null.
        MACRO_LANGUAGES.put("yue", "zho");     // yue is Yue Chinese, i.e., Cantonese
        MACRO_LANGUAGES.put("cmn", "zho");     // cmn is Mandarin Chinese
        MACRO_LANGUAGES.put("pes", "fas");     // pes is Iranian Persian
        MACRO_LANGUAGES.put("prs", "fas");     // prs is Afghan Persian
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair.
     *
     * @param lang1 the first language code
     * @param lang2 the second language code
     * @return the textual profile name
     */
    public static String profileName(LanguageCode lang1, LanguageCode lang2) {
        // Codes are ordered by codesInOrder, so (eng, ara) and (ara, eng) both give "ara_eng".
        return langLangProfileName(lang1.ISO639_3(), lang2.ISO639_3());
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair
     * and their origin languages.
     *
     * @param lang1 the first language code
     * @param orig1 the first origin language code
     * @param lang2 the second language code
     * @param orig2 the second origin language code
     * @return the textual profile name
     */
    public static String profileName(LanguageCode lang1, LanguageCode orig1, LanguageCode lang2, LanguageCode orig2) {
        return langOrigLangOrigProfileName(lang1.ISO639_3(), orig1.ISO639_3(), lang2.ISO639_3(), orig2.ISO639_3());
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair,
     * with an entity type
     *
     * @param lang1 the first language code
     * @param lang2 the second language code
     * @param entityType the Rosette entity type code
     * @return the textual profile name
     */
    public static String profileName(LanguageCode lang1, LanguageCode lang2, int entityType) {
        return profileName(profileName(lang1, lang2), entityType);
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair,
     * with an entity type
     *
     * @param lang1 the first language code
     * @param orig1 the first origin language code
     * @param lang2 the second language code
     * @param orig2 the second origin language code
     * @param entityType the Rosette RNI entity type code
     * @return the textual profile name
     */
    public static String profileName(LanguageCode lang1, LanguageCode orig1, LanguageCode lang2, LanguageCode orig2, int entityType) {
        return profileName(profileName(lang1, orig1, lang2, orig2), entityType);
    }

    /**
     * If the entityType is not ONT_NONE, appends an entity-type code to the
     * given profile name.
     *
     * @param baseName a profile name based on languages
     *            without macro-language remapping
     * @param entityType the Rosette entity type code
     * @return the textual profile name
     */
    public static String profileName(String baseName, int entityType) {
        // The suffix starts with '_', matching the pattern's entity group.
        if (NEConstants.isNONE(entityType)) {
            return baseName;
        } else {
            return baseName + '_' + NEConstants.toString(entityType);
        }
    }

    private static String universePrefix(ParameterUniverse universe, String name) {
        String uname = universe.getName();
        // A universe with a null name adds no prefix. Otherwise the name becomes "u/" + name,
        // matching the pattern's universe group.
        if (uname == null) {
            return name;
        } else {
            return uname + '/' + name;
        }
    }

    /**
     * Return a {@link String} for the default profile name of a particular universe.
     *
     * @param universe the wanted parameter universe
     * @return the textual profile name
     */
    public static String profileName(ParameterUniverse universe) {
        return universePrefix(universe, DEFAULT_PROFILE_NAME);
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair.
     *
     * @param universe the parameter universe
     * @param lang1 the first language code
     * @param lang2 the second language code
     * @return the textual profile name
     */
    public static String profileName(ParameterUniverse universe, LanguageCode lang1, LanguageCode lang2) {
        return universePrefix(universe, profileName(lang1, lang2));
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair
     * and their origin languages.
     *
     * @param universe the parameter universe
     * @param lang1 the first language code
     * @param orig1 the first origin language code
     * @param lang2 the second language code
     * @param orig2 the second origin language code
     * @return the textual profile name
     */
    public static String profileName(ParameterUniverse universe, LanguageCode lang1, LanguageCode orig1, LanguageCode lang2,
            LanguageCode orig2) {
        return universePrefix(universe, profileName(lang1, orig1, lang2, orig2));
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair,
     * with an entity type
     *
     * @param universe the parameter universe
     * @param lang1 the first language code
     * @param lang2 the second language code
     * @param entityType the Rosette entity type code
     * @return the textual profile name
     */
    public static String profileName(ParameterUniverse universe, LanguageCode lang1, LanguageCode lang2, int entityType) {
        return universePrefix(universe, profileName(lang1, lang2, entityType));
    }

    /**
     * Return a {@link String} for the profile named by the codes for the language pair,
     * with an entity type
     *
     * @param universe the parameter universe
     * @param lang1 the first language code
     * @param orig1 the first origin language code
     * @param lang2 the second language code
     * @param orig2 the second origin language code
     * @param entityType the Rosette RNI entity type code
     * @return the textual profile name
     */
    public static String profileName(ParameterUniverse universe, LanguageCode lang1, LanguageCode orig1, LanguageCode lang2,
                                     LanguageCode orig2, int entityType) {
        return universePrefix(universe, profileName(lang1, orig1, lang2, orig2, entityType));
    }

    /**
     * If the entityType is not ONT_NONE, appends an entity-type code to the
     * given profile name, prefixed with the universe.
     *
     * @param universe the parameter universe
     * @param baseName a profile name based on languages
     *            without macro-language remapping
     * @param entityType the Rosette entity type code
     * @return the textual profile name
     */
    public static String profileName(ParameterUniverse universe, String baseName, int entityType) {
        return universePrefix(universe, profileName(baseName, entityType));
    }

    /**
     * Initialize the parameter system.
     */
    static void initialize() {
        // Only the first successful call does any work. If defineAll throws, initialized stays
        // false and inProgress stays true, so later calls throw instead of retrying.
        if (!initialized) {
            if (inProgress) {
                // This rejects calls made while defineAll is still running.
                throw new RuntimeParameterException("Profile definitions in progress");
            }
            inProgress = true;
            ProfileDefinitions.defineAll();
            initialized = true;
            // No need to turn off inProgress.
        }
    }
}
