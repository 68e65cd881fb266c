package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.NumericToken;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.shaded.com.ibm.icu.text.UnicodeSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.AbstractCharList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharArrayList;

import java.io.Reader;

/**
 * {@code LanguageNeutralTokenizer} is a {@link OverridingTokenizer} that detects, analyzes, and otherwise handles
 * various token types that are to be treated the same regardless of language or other context. This includes emoji,
 * symbols, punctuation, numbers, e-mail addresses, emoticons, hashtags, @-mentions, and URLs.
 */
public class LanguageNeutralTokenizer extends OverridingTokenizer {
    /**
     * This set consists of all of the code points that have the Emoji property but not the Emoji_Presentation
     * property.
     */
    private static final UnicodeSet DEFAULT_TEXT_PRESENTATION_CHARACTERS =
            new UnicodeSet("[[:Emoji:]-[:Emoji_Presentation:]]", false).freeze();

    /**
     * The closing characters expected for the unmatched opening parentheses, brackets, and curly braces seen so far.
     * When an opening character is seen, the matching closing character is added to the end. When a closing character
     * is seen, all of the elements at or after its most recent occurrence (if any) are removed; a closing character
     * with no occurrence is ignored.
     */
    private final AbstractCharList parenthesisStack = new CharArrayList();

    /**
     * Every constant is aligned except EMOJI, which uses the no-argument constructor.
     */
    enum LanguageNeutralOverrideType implements OverrideType {
        /**
         * The override type for emoticons whose closing parenthesis, bracket, or brace may instead close an opening
         * one seen earlier in the text.
         */
        EMOTICON_WITH_AMBIGUOUS_CLOSING_PARENTHESIS(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, "EMO", null);
            }
        },

        /**
         * The override type for emoticons.
         */
        EMOTICON(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, "EMO", null);
            }
        },

        /**
         * The override type for @-mentions.
         */
        AT_MENTION(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PROPER_NOUN_POS_TAGS, "ATMENTION");
            }
        },

        /**
         * The override type for emoji. Token analysis produces a normalized lemma.
         */
        EMOJI {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                char[] surfaceChars = token.getSurfaceChars();
                // Twice the array length is enough because each code point copied can gain at most
                // one inserted U+FE0F.
                char[] lemmaChars = new char[surfaceChars.length * 2];
                int lemmaIndex = 0;
                boolean afterDefaultTextPresentationCharacter = false;
                int c;
                // Steps by code point; c is set in the body before each increment uses it.
                for (int surfaceIndex = token.getSurfaceStart(); surfaceIndex < token.getSurfaceEnd(); surfaceIndex += Character.charCount(c)) {
                    c = Character.codePointAt(surfaceChars, surfaceIndex);
                    // After a character whose default is text presentation, U+FE0F is inserted
                    // unless it is already next. U+2764 alone becomes U+2764 U+FE0F, and U+2764
                    // U+FE0F stays unchanged.
                    if (afterDefaultTextPresentationCharacter) {
                        if (c != 0xFE0F) {
                            lemmaChars[lemmaIndex++] = 0xFE0F;
                        }
                        afterDefaultTextPresentationCharacter = false;
                    } else if (c == 0xFE0F) {
                        continue;
                    }
                    // Skin tone modifiers U+1F3FB..U+1F3FF are dropped from the lemma except at
                    // the start of the token.
                    if (surfaceIndex == token.getSurfaceStart() || !(0x1F3FB <= c && c <= 0x1F3FF)) {
                        if (DEFAULT_TEXT_PRESENTATION_CHARACTERS.contains(c)) {
                            afterDefaultTextPresentationCharacter = true;
                        }
                        for (int i = surfaceIndex; i < surfaceIndex + Character.charCount(c); i++) {
                            lemmaChars[lemmaIndex++] = surfaceChars[i];
                        }
                    }
                }
                // A default-text-presentation character at the end still gets its U+FE0F.
                if (afterDefaultTextPresentationCharacter) {
                    lemmaChars[lemmaIndex++] = 0xFE0F;
                }
                // Strips a trailing ZWJ + female or male sign + U+FE0F. lemmaIndex > 3 ensures at
                // least one character remains before it.
                if (lemmaIndex > 3 &&
                    lemmaChars[lemmaIndex - 3] == 0x200D &&
                    lemmaChars[lemmaIndex - 1] == 0xFE0F &&
                    (lemmaChars[lemmaIndex - 2] == 0x2640 || lemmaChars[lemmaIndex - 2] == 0x2642)) {
                    lemmaIndex -= 3;
                }
                // Strips a trailing ZWJ + U+1F9B0..U+1F9B3 as a surrogate pair. This runs after
                // the gender strip, so "X ZWJ U+1F9B0 ZWJ U+2640 U+FE0F" is reduced to "X".
                if (lemmaIndex > 3 &&
                    lemmaChars[lemmaIndex - 3] == 0x200D &&
                    lemmaChars[lemmaIndex - 2] == 0xD83E &&
                    lemmaChars[lemmaIndex - 1] >= 0xDDB0 &&
                    lemmaChars[lemmaIndex - 1] <= 0xDDB3) {
                    lemmaIndex -= 3;
                }
                String lemma = new String(lemmaChars, 0, lemmaIndex);
                tokenizer.analyze(token, lemma, "EMO", null, TagSet.BT_LANGUAGE_NEUTRAL);
            }
        },

        /**
         * The override type for e-mail addresses.
         */
        EMAIL(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PROPER_NOUN_POS_TAGS, "EMAIL");
            }
        },

        /**
         * The override type for hashtags.
         */
        HASHTAG(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PROPER_NOUN_POS_TAGS, "HASHTAG");
            }
        },

        /**
         * The override type for cardinal numbers.
         */
        NUMBER(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_NUMBER_POS_TAGS, Configuration.SUPPORTED_LANGUAGE_NUMBER_POS_TAGS);
            }
        },

        /**
         * The override type for cardinal numbers expressed with fullwidth numerals. Tokens of this type are analyzed
         * as regular numbers, and the lemma is set to the normalized number when the token is numeric.
         */
        NUMBER_FULLWIDTH(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                NUMBER.analyze(tokenizer, token);
                final NumericToken numericToken = new NumericToken(token.toString(), ',', '.');
                if (numericToken.isNumeric()) {
                    // The lemma is replaced only for numeric text; otherwise the lemma set by the
                    // NUMBER analysis stays.
                    token.getSelectedAnalysis().setLemma(numericToken.getNormalized());
                }
            }
        },

        /**
         * The override type for miscellaneous punctuation.
         */
        PUNCTUATION(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                    tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_POS_TAGS, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_POS_TAGS);
            }
        },

        /**
         * The override type for closing punctuation.
         */
        PUNCTUATION_CLOSE(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_CLOSE_POS_TAGS, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_POS_TAGS);
            }
        },

        /**
         * The override type for end-of-sentence punctuation.
         */
        PUNCTUATION_EOS(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_EOS_POS_TAGS, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_POS_TAGS);
            }
        },

        /**
         * The override type for opening punctuation.
         */
        PUNCTUATION_OPEN(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_OPEN_POS_TAGS, Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_POS_TAGS);
            }
        },

        /**
         * The override type for symbols.
         */
        SYMBOL(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_SYMBOL_POS_TAGS,
                                   Configuration.SUPPORTED_LANGUAGE_PUNCTUATION_POS_TAGS);
            }
        },

        /**
         * The override type for URLs.
         */
        URL(true) {
            @Override
            public void analyze(OverridingTokenizer tokenizer, Token token) {
                tokenizer.analyze(token, Configuration.SUPPORTED_LANGUAGE_PROPER_NOUN_POS_TAGS, "URL");
            }
        };

        private final boolean aligned;

        /**
         * Defaults to not aligned.
         */
        LanguageNeutralOverrideType() {
            this(false);
        }

        LanguageNeutralOverrideType(final boolean aligned) {
            this.aligned = aligned;
        }

        @Override
        public boolean mustBeAligned() {
            return aligned;
        }

        /**
         * Default does nothing; every constant overrides it.
         */
        @Override
        public void analyze(final OverridingTokenizer tokenizer, final Token token) {
        }
    }

    /**
     * Constructs a {@code LanguageNeutralTokenizer}.
     *
     * @param tagSet                       The {@link TagSet} to be used for generated analyses.
     * @param base                         The base tokenizer.
     * @param override                     The override token detector.
     * @param detectAtMentions             {@code true} if at-mentions should be identified.
     * @param detectEmailAddresses         {@code true} if e-mail addresses should be identified.
     * @param detectEmoticons              {@code true} if emoticons should be identified.
     * @param detectHashtags               {@code true} if hashtags should be identified.
     * @param detectUrls                   {@code true} if internet addresses should be identified.
     */
    public LanguageNeutralTokenizer(final TagSet tagSet,
                                    final Tokenizer base,
                                    final OverrideTokenDetector override,
                                    final boolean detectAtMentions,
                                    final boolean detectEmailAddresses,
                                    final boolean detectEmoticons,
                                    final boolean detectHashtags,
                                    final boolean detectUrls) {
        super(tagSet,
              base,
              override,
              LanguageNeutralOverrideType.EMOJI,
              LanguageNeutralOverrideType.NUMBER,
              LanguageNeutralOverrideType.NUMBER_FULLWIDTH,
              LanguageNeutralOverrideType.PUNCTUATION,
              LanguageNeutralOverrideType.PUNCTUATION_CLOSE,
              LanguageNeutralOverrideType.PUNCTUATION_EOS,
              LanguageNeutralOverrideType.PUNCTUATION_OPEN,
              LanguageNeutralOverrideType.SYMBOL);

        // No override token is pending at construction.
        this.overrideToken = null;

        // Optional types are added after the fixed set passed to the superclass, and only when
        // requested.
        if (detectAtMentions) {
            this.detectableTypes.add(LanguageNeutralOverrideType.AT_MENTION);
        }
        if (detectEmailAddresses)  {
            this.detectableTypes.add(LanguageNeutralOverrideType.EMAIL);
        }
        if (detectEmoticons) {
            this.detectableTypes.add(LanguageNeutralOverrideType.EMOTICON_WITH_AMBIGUOUS_CLOSING_PARENTHESIS);
            this.detectableTypes.add(LanguageNeutralOverrideType.EMOTICON);
        }
        if (detectHashtags) {
            this.detectableTypes.add(LanguageNeutralOverrideType.HASHTAG);
        }
        if (detectUrls)  {
            this.detectableTypes.add(LanguageNeutralOverrideType.URL);
        }
    }

    /**
     * An emoticon with an ambiguous closing character cannot be emitted while its last closing parenthesis, bracket,
     * or curly brace would close an unmatched opening one.
     *
     * @param overrideType The override type.
     *
     * @return {@code true} if and only if a token of the given override type can be emitted.
     */
    @Override
    protected boolean canEmit(final OverrideType overrideType) {
        // Only the last closing character in the emoticon decides. With ')' expected on the stack,
        // ":-)" is held back because its ')' may close an earlier '('. With only ')' expected,
        // ":]" is emitted.
        if (overrideType == LanguageNeutralOverrideType.EMOTICON_WITH_AMBIGUOUS_CLOSING_PARENTHESIS &&
            !parenthesisStack.isEmpty()) {
            char[] surfaceChars = overrideToken.getSurfaceChars();
            for (int i = overrideToken.getSurfaceEnd() - 1; i >= overrideToken.getSurfaceStart(); i--) {
                char ambiguousParenthesis = surfaceChars[i];
                if (ambiguousParenthesis == ')' || ambiguousParenthesis == ']' || ambiguousParenthesis == '}') {
                    return parenthesisStack.lastIndexOf(ambiguousParenthesis) == -1;
                }
            }
        }
        return true;
    }

    /**
     * Tracks parentheses, brackets, and curly braces found as single-character tokens.
     *
     * @param token The token.
     */
    @Override
    protected void updateForToken(Token token) {
        // Only single-character tokens are tracked; a bracket inside a longer token does not
        // change the stack.
        if (token.getLength() == 1) {
            char c = token.charAt(0);
            switch (c) {
                case '(': {
                    parenthesisStack.add(')');
                    break;
                }

                case ')':
                case ']':
                case '}': {
                    // A closer truncates the stack at its most recent occurrence, discarding inner
                    // unclosed openers. Stack [')', ']'] followed by ')' becomes empty. An
                    // unmatched closer changes nothing.
                    int i = parenthesisStack.lastIndexOf(c);
                    if (i != -1) {
                        parenthesisStack.size(i);
                    }
                    break;
                }

                case '[': {
                    parenthesisStack.add(']');
                    break;
                }

                case '{': {
                    parenthesisStack.add('}');
                    break;
                }
            }
        }
    }

    /**
     * Sets the {@code Reader} to read characters from and clears the tracked parentheses.
     *
     * @param reader The {@code Reader} to read characters from.
     */
    @Override
    public void setReader(final Reader reader) {
        super.setReader(reader);
        // The stack is cleared so bracket state from one input never affects the next.
        this.parenthesisStack.clear();
    }
}
