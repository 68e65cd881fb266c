package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.AddressStopPatterns;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.internal.AddressNormalization;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * In order to minimize code duplication, provide a handle to things that need
 * to function the same way from the import and query side.
 * 
 */
public final class AddressStringNormalizer {
    private AddressStringNormalizer() {
        // static utilities
    }

    /**
     * Normalize character data as we would do for ordinary strings; if not field specific address normalization is needed,
     * this "usual" normalization will work for other data as well. You can and should, in fact, do basic normalization
     * for all fields.
     * @param s  a string.
     * @return the value after character normalization.
     */
    public static String charNormalize(String s) {
        // With a null derive map, nothing is recorded for derived values.
        return charNormalize(s, AddressNormalization::usualNormalize, null);
    }

    /** use field-specific normalization.
    *
    * @param s value to normalize  (NO NULL).
    * @param field field being normalized.
    * @return cleaned up value.
    */
   static String charNormalize(String s, AddressField field, Map<AddressField, List<String>> derive) {
       return charNormalize(s, field.getNormalizer(), derive);
   }
   
    /**
     * Applies NFKD decomposition first, so the normalizer sees base letters and separate combining
     * marks; NFKC at the end recomposes what is left. The two steps are only balanced in this
     * order.
     */
    private static String charNormalize(String s, AddressNormalization.Normalizer normalize, Map<AddressField, List<String>> derive) {
        s = Normalizer.normalize(s, Normalizer.NFKD);
        s = normalize.apply(s, derive);
        // Whitespace runs are collapsed after the field normalizer, because it can leave gaps or
        // doubled spaces behind. Trimming comes last so that collapsed edge runs are removed too.
        s = AddressNormalization.CONTIGUOUS_WHITESPACE.matcher(s)
                .replaceAll(" ");
        s = Normalizer.normalize(s, Normalizer.NFKC);
        // Locale.ROOT keeps lowercasing the same on every default locale, so import and query
        // produce identical strings.
        s = s.toLowerCase(Locale.ROOT);
        s = s.trim();
        return s;
    }

    /**
     * Chop a normalized string into a list of tokens. This uses the same
     * regex and the same code to do it so that we get predictable results.
     * @param str
     * @return list of tokens in order
     */
    public static List<String> tokenize(String str) {
        // An empty or leading-delimiter input makes split return empty tokens; they are dropped
        // here, so the result can be an empty list.
        List<String> rv = new ArrayList<>();
        for (String tok : AddressNormalization.TOKENIZE_SPLITTER.split(str)) {
            if (!tok.isEmpty()) {
                rv.add(tok);
            }
        }
        return rv;
    }

    /**
     * Return the pattern object that is used internall to split on delimeters,
     * should you want to do the splitting manually.
     * @return regex
     */
    public static Pattern getSplitRegex() {
        return AddressNormalization.TOKENIZE_SPLITTER;
    }

    /**
     * Strip stop words, giving a field-specific answer. The filed value argument should
     * NOT be normalized or charnormalized, because stripping stop words is very much
     * related to capitalized or non-capitalized sub-strings.
     * @param data field value
     * @param field field.
     * @return field minus any stop words.
     */
    public static String stripStopWords(String data, AddressField field) {
        // Always uses the stop patterns looked up with a null argument.
        AddressStopPatterns stops = AddressStopPatterns.get(null);
        return stops.stripStops(data, field);
    }

    /**
     * Normalize, wash out stop words, and tokenize.
     * @param data as above
     * @param field field
     * @return tokenized field data, with stop words stripped
     */
    public static List<String> normalizeAndTokenize(String data, AddressField field) {
        return normalizeAndTokenize(data, field, null);
    }
    /**
     * Order matters: stop-word stripping runs on the field value as given, before normalization,
     * and tokenizing runs on the normalized text. The derive map, if not null, is handed to the
     * field normalizer.
     */
    public static List<String> normalizeAndTokenize(String data,
                                                    AddressField field,
                                                    Map<AddressField, List<String>> derive) {
        // data must not be null.
        data = stripStopWords(data, field);
        data = charNormalize(data, field, derive);
        return tokenize(data);
    }
}
