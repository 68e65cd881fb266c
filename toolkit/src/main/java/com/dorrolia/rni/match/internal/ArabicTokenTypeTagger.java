/*
 * Tags Arabic name particles and the tokens they govern in one left-to-right pass. Each token
 * found in PREFIXES_ARABIC becomes PREFIX, and the tokens after it become PATRONYMIC until a token
 * of at least MIN_TOKEN_LENGTH characters outside AL_ABD closes the run. Tokens it does not tag
 * keep the type the caller put in types.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Name;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tags prefix and patronymic tokens in names of Arabic origin.
 */
public final class ArabicTokenTypeTagger {
    /**
     * At least three characters.
     */
    private static final int MIN_TOKEN_LENGTH = 3;
    private static final Set<String> PREFIXES_ARABIC
            = new HashSet<>(Arrays.asList("bin", "ibn", "bte", "bint", "ben"));
    private static final Set<String> AL_ABD
            = new HashSet<>(Arrays.asList("al", "el", "abd", "abdul", "abdel"));

    private ArabicTokenTypeTagger() {
    }


    static void tagTypes(final Name spec, final String[] tokens, final TokenType[] types) {
        boolean inPatronimicString = false;
        boolean prevTokenIsPatronymic = false;
        int lastPatronymicPrefix = tokens.length - 1;
        int possibleNisbaStart = -1;

        for (int i = 0; i < tokens.length; i++) {
            if (PREFIXES_ARABIC.contains(tokens[i])) {
                types[i] = TokenType.PREFIX;
                inPatronimicString = true;
            } else {
                // A token also becomes patronymic with no open run when the previous token was
                // patronymic and a prefix lies within the next three positions. For example, in
                // ali bin hassan ahmed bin omar, ahmed is tagged because bin follows it.
                if (inPatronimicString || (prevTokenIsPatronymic && (i + 1 < tokens.length) && PREFIXES_ARABIC.contains(tokens[i + 1])) ||
                                  (prevTokenIsPatronymic && (i + 2 < tokens.length) && PREFIXES_ARABIC.contains(tokens[i + 2])) ||
                                  (prevTokenIsPatronymic && (i + 3 < tokens.length) && PREFIXES_ARABIC.contains(tokens[i + 3]))) {
                    types[i] = TokenType.PATRONYMIC;
                    prevTokenIsPatronymic = true;
                    lastPatronymicPrefix = i;
                } else {
                    prevTokenIsPatronymic = false;
                }

                // In bin abd al rahman, abd and al keep the run open, and rahman is tagged and
                // then closes it. Sets are matched exactly, so only lowercase tokens hit.
                if (inPatronimicString && !AL_ABD.contains(tokens[i]) && tokens[i].length() >= MIN_TOKEN_LENGTH) {
                    inPatronimicString = false;
                }

                if (tokens[i].equals("al")) {
                    possibleNisbaStart = i;
                }
            }
        }
    }

}
