/*
 * Maps Hebrew to Hebrew and can add vowel points with an RNT vocalization model that each instance
 * loads in its constructor. A token is returned as a single candidate of score 1.0, with empty
 * index lists and Hebrew as its language of origin.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.rlp.names.hmm.RNTOperator;
import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.NameTranslatorInvalidOption;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.util.TextDomain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HebHebTranslator extends BasicTranslator {

    /**
     * Matches any one of the listed point characters; a single hit anywhere counts the input as
     * already vocalized.
     */
    private static final Pattern VOCALIZED = Pattern.compile("[\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05b9\u05bb\u05bc\u05c1\u05c2]");

    private final RNTOperator vocalizer;

    public HebHebTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        super(fromDomain, toDomain, supportedOptions);
        String btRoot = new Pathnames().getBTRootDirectory();
        try {
            vocalizer = new RNTOperator(btRoot + "/rlpnc/data/rnt/ref/heb_vocalization/bt_heb_vocalization_model.txt", true);
        } catch (IOException e) {
            // A model load failure aborts construction with an unchecked exception.
            throw new RuntimeException("Failed to create translator for pair: " + fromDomain + " -> " + toDomain);
        }
    }

    @Override
    public List<IntermediateResult> translateToken(String input) {
        boolean mayVocalize;
        try {
            // CompleteOrthographyOption decides whether vocalization is allowed, and a failed
            // option lookup is treated as fatal.
            mayVocalize = getOption(CompleteOrthographyOption.class).getValue();
        } catch (NameTranslatorInvalidOption e) {
            throw new RuntimeException("Failed to translate", e); // shouldn't happen
        }
        // Vocalize only input that carries no vowel points yet
        if (mayVocalize && !VOCALIZED.matcher(input).find()) {
            // Only the top decoded candidate is used; if the decoder returns none, the input
            // passes through unchanged.
            List<DictDecode.ScoredString> vocalizedStrings = vocalizer.dictDecode(input, 1, 0.0);
            if (!vocalizedStrings.isEmpty()) {
                input = vocalizedStrings.get(0).string;
            }
        }
        ArrayList<IntermediateResult> results = new ArrayList<>();
        ArrayList<LanguageCode> loo = new ArrayList<>();
        loo.add(LanguageCode.HEBREW);
        results.add(new IntermediateResult(input, 1.0, new ArrayList<>(), new ArrayList<>(), loo));
        return results;
    }

    /**
     * Delegates to BasicTranslator's version rather than to the one-argument method above.
     */
    @Override
    public List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin, int entityType) {
        return super.translateToken(input, languageOfOrigin, entityType);
    }
}
