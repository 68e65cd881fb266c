package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.jpn;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Possible components of a JapaneseFeature are enumerated here. These include
 * features of both the current and previous token, and also the script and
 * attributes of the current token.
 */
public enum JapaneseFeatureComponent {
    
    /**
     * Declaration order fixes each ordinal and so each basis hash code, e.g. STEM 2048,
     * PART_OF_SPEECH 2050, STRING 2054. Reordering or inserting constants changes every activation
     * hash.
     */
    STEM(JapaneseFeatureComponent::heuristicStem, true),
    /**
     * Shares its extractor with STEM. Only the basis hash code tells current and previous apart.
     */
    PREVIOUS_STEM(JapaneseFeatureComponent::heuristicStem, true),
    PART_OF_SPEECH((Extractor) (analysis -> Lists.newArrayList(analysis.getPartOfSpeech())), true),
    PREVIOUS_PART_OF_SPEECH((Extractor) (analysis -> Lists.newArrayList(analysis.getPartOfSpeech())), true),
    SCRIPT(JapaneseFeatureComponent::scriptCharacterize, true),
    PREVIOUS_SCRIPT(JapaneseFeatureComponent::scriptCharacterize, true),
    STRING((Extractor) (analysis -> Lists.newArrayList(analysis.getNormalizedToken())), true);
    
    
    /**
     * Feature components for the previous token.
     */
    public static final List<JapaneseFeatureComponent> PREVIOUS_FEATURES = ImmutableList.of(PREVIOUS_STEM, PREVIOUS_PART_OF_SPEECH);
    
    /**
     * Feature components for the current token.
     */
    public static final List<JapaneseFeatureComponent> CURRENT_FEATURES = ImmutableList.of(STEM, PART_OF_SPEECH);
    
    
    /**
     * Components crossed with each current component on the same analysis.
     */
    public static final List<JapaneseFeatureComponent> TAG_FEATURES = ImmutableList.of(PART_OF_SPEECH);
    
    /**
     * Offset added to each component's ordinal to form its basis hash code.
     */
    public static final int FEATURE_COMPONENT_HASH_BASE = 1024 * 2;
    
    private static final Pattern HIRAGANA_PATTERN = Pattern.compile("[\\u3040-\\u309F]+");
    private static final Pattern KATAKANA_PATTERN = Pattern.compile("[\\u30A0-\\u30FF]+");
    private static final Pattern KANJI_PATTERN = Pattern.compile("[\\u4E00-\\u9FFF]+");
    private static final Pattern ROMAJI_PATTERN = Pattern.compile("[a-zA-Z]+"); // ASCII letters only, not full romaji.
    private static final Pattern DECORATED_KANJI_PATTERN = Pattern.compile("[\\u3040-\\u309F]*[\\u4E00-\\u9FFF]+[\\u3040-\\u309F]+"); // optional hiragana, kanji, then hiragana
    
    private Extractor extractor;
    private boolean string;

    private int basisHashCode;
    
    /**
     * Constructor which sets up the <code>Extractor</code>.
     * @param hashextractor one that extracts components from an analysis
     * @param isStringHash whether the extracted components are strings
     */
    JapaneseFeatureComponent(Extractor hashextractor, boolean isStringHash) {
        this.extractor = hashextractor;
        this.string = isStringHash; 
        // Ordinal plus 2048, e.g. SCRIPT at ordinal 4 gives 2052.
        this.basisHashCode = this.ordinal() + FEATURE_COMPONENT_HASH_BASE;
    }
    
    /**
     * Extract the appropriate component from the given analysis.
     * @param a an analysis
     * @return the component
     */
    public List<?> extract(Analysis a) {
        return this.extractor.extract(a);
    }

    /**
     * Get the basis of the hash code for this component: its ordinal plus
     * <code>FEATURE_COMPONENT_HASH_BASE</code>.
     * @return base of the hash code
     */
    public int getBasisHashCode() {
        return this.basisHashCode;
    }    
        
    /**
     * Report the base of the hash code used for the components.
     * @return base of the hash code
     */
    public static int getBasisHashBase() {
        return FEATURE_COMPONENT_HASH_BASE;
    }

    /**
     * <code>true</code> if this component's values are strings.
     * @return forced string?
     */
    public boolean isString() {
        return this.string;
    }

    /**
     * Falls back from stem to normalized token to lemma, taking the first non-null. Returns an
     * empty list when all three are null.
     */
    private static List<String> heuristicStem(Analysis a) {
        String cand1 = a.getStem();
        if (cand1 != null) {
            return Lists.newArrayList(cand1);
        }
        
        String cand2 = a.getNormalizedToken();
        if (cand2 != null) {
            return Lists.newArrayList(cand2);
        }

        String cand3 = a.getLemma();
        if (cand3 != null) {
            return Lists.newArrayList(cand3);
        }
        
        return new ArrayList<>();
    }    
    
    /**
     * Prefers the normalized token and falls back to the lemma. If both are null, the assert only
     * fires with assertions enabled; otherwise matching throws a NullPointerException.
     */
    private static List<String> scriptCharacterize(Analysis a) {
        String text = a.getNormalizedToken();
        if (text == null) {
            text = a.getLemma();
        }
        assert(text != null);
        
        String attrib;
        // Pure-script checks run before the decorated one, so only mixed strings reach it. 食べる
        // gives D, while お茶 gives O because nothing follows the kanji.
        if (KATAKANA_PATTERN.matcher(text).matches()) {
            attrib = "K";
        } else if (HIRAGANA_PATTERN.matcher(text).matches()) {
            attrib = "H";
        } else if (KANJI_PATTERN.matcher(text).matches()) {
            attrib = "J";
        } else if (ROMAJI_PATTERN.matcher(text).matches()) {
            attrib = "R";
        } else if (DECORATED_KANJI_PATTERN.matcher(text).matches()) {
            attrib = "D";
        } else {
            // Anything else, e.g. mixed scripts.
            attrib = "O";
        }
        
        return Lists.newArrayList(attrib);
    }
    
    /**
     * Provides a component's constant contribution to the hash.
     */
    public static interface BasisHashCode {
        
        /**
         * @return the component-specific basis hash code
         */
        public int getBasisHashCode();
        
        /**
         * @return feature component base that the ordinal is added to
         */
        public int getBasisHashCodeBase();
    }

    /**
     * Extracts a component's values from an analysis.
     */
    public static interface Extractor {
        /**
         * Returns the component values for one analysis. The feature code casts the result to
         * List<String>.
         */
        public List<?> extract(Analysis a);
    }
}
