package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.LanguageNeutralTokenizer.LanguageNeutralOverrideType;
import com.dorrolia.shaded.com.ibm.icu.text.UnicodeSet;
import com.dorrolia.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the language-neutral tokens of {@link LanguageNeutralTokenizer}: URLs, e-mail addresses,
 * at-mentions, hashtags, emoticons, emoji, numbers, punctuation and symbols. Matches start at the
 * beginning of a word or at any other character; text that matches nothing is skipped a word (a run
 * of letters, digits and marks) or a character at a time. Like {@link RBBITokenizer}, every call
 * to {@link #next()} returns the same Token, and {@link #getOverrideType()} describes the last one.
 */
public class OverrideScanner implements OverrideTokenDetector {
    private static final String WORD = "[\\p{L}\\p{M}\\p{N}_]";
    private static final String NOT_WORD_AFTER = "(?!" + WORD + ")";
    private static final Pattern URL =
            Pattern.compile("(?:(?:https?|ftp)://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?)\\]}'\"]");
    private static final Pattern EMAIL = Pattern.compile(
            "[\\p{L}\\p{N}._%+-]+@[\\p{L}\\p{N}-]+(?:\\.[\\p{L}\\p{N}-]+)*\\.\\p{L}{2,}" + NOT_WORD_AFTER);
    private static final Pattern AT_MENTION = Pattern.compile("@" + WORD + "+");
    private static final Pattern HASHTAG = Pattern.compile("#" + WORD + "*\\p{L}" + WORD + "*");
    private static final Pattern EMOTICON =
            Pattern.compile("(?:[:;=][-o^']?[)\\]}(\\[{DPp/|*]|<3)" + NOT_WORD_AFTER);
    private static final Pattern NUMBER = Pattern.compile("\\p{Nd}+(?:[.,\uff0e\uff0c]\\p{Nd}+)*" + NOT_WORD_AFTER);
    private static final Pattern WORD_RUN = Pattern.compile(WORD + "+");

    /**
     * Characters that are emoji by default, and those that are emoji only when U+FE0F or the
     * keycap U+20E3 follows them.
     */
    private static final UnicodeSet EMOJI_PRESENTATION =
            new UnicodeSet("[[:Emoji_Presentation:][:Extended_Pictographic:]-[:Emoji_Component:]]").freeze();
    private static final UnicodeSet EMOJI = new UnicodeSet("[:Emoji:]").freeze();
    private static final UnicodeSet EMOJI_MODIFIER = new UnicodeSet("[:Emoji_Modifier:]").freeze();
    private static final UnicodeSet REGIONAL_INDICATOR = new UnicodeSet("[:Regional_Indicator:]").freeze();
    private static final String SENTENCE_END = ".!?\u037e\u0589\u061f\u06d4\u0964\u0965\u3002\uff01\uff0e\uff1f\u2026";

    private final Token token = new Token();
    private Reader reader;
    private String text;
    private int position;
    private OverrideType overrideType;

    /**
     * @param reader the input, or null to set it later with {@link #setReader(Reader)}
     */
    public OverrideScanner(Reader reader) {
        setReader(reader);
    }

    @Override
    public OverrideType getOverrideType() {
        return overrideType;
    }

    @Override
    public Token next() throws IOException {
        if (text == null) {
            text = IOUtils.toString(reader);
            token.setSurfaceChars(text.toCharArray());
        }
        Matcher matcher = WORD_RUN.matcher(text);
        while (position < text.length()) {
            int start = position;
            matcher.region(start, text.length());
            overrideType = scan(matcher);
            if (overrideType != null) {
                token.setSurfaceStart(start);
                token.setOriginalStart(start);
                token.setSurfaceEnd(position);
                token.setOriginalEnd(position);
                return token;
            }
            // Skip the word (or character) that matched nothing.
            matcher.usePattern(WORD_RUN);
            position = matcher.lookingAt() ? matcher.end() : start + Character.charCount(text.codePointAt(start));
        }
        return null;
    }

    /**
     * Matches a token at the start of the matcher's region; on a match, moves the position past it.
     */
    private OverrideType scan(Matcher matcher) {
        if (lookingAt(matcher, URL)) {
            return LanguageNeutralOverrideType.URL;
        }
        if (lookingAt(matcher, EMAIL)) {
            return LanguageNeutralOverrideType.EMAIL;
        }
        if (lookingAt(matcher, AT_MENTION)) {
            return LanguageNeutralOverrideType.AT_MENTION;
        }
        if (lookingAt(matcher, HASHTAG)) {
            return LanguageNeutralOverrideType.HASHTAG;
        }
        if (lookingAt(matcher, EMOTICON)) {
            char last = text.charAt(position - 1);
            return last == ')' || last == ']' || last == '}'
                    ? LanguageNeutralOverrideType.EMOTICON_WITH_AMBIGUOUS_CLOSING_PARENTHESIS
                    : LanguageNeutralOverrideType.EMOTICON;
        }
        if (scanEmoji()) {
            return LanguageNeutralOverrideType.EMOJI;
        }
        if (lookingAt(matcher, NUMBER)) {
            char first = text.charAt(matcher.start());
            return first >= '\uff10' && first <= '\uff19'
                    ? LanguageNeutralOverrideType.NUMBER_FULLWIDTH : LanguageNeutralOverrideType.NUMBER;
        }
        int c = text.codePointAt(position);
        OverrideType type = punctuationOrSymbol(c);
        if (type != null) {
            position += Character.charCount(c);
        }
        return type;
    }

    private boolean lookingAt(Matcher matcher, Pattern pattern) {
        matcher.usePattern(pattern);
        if (matcher.lookingAt()) {
            position = matcher.end();
            return true;
        }
        return false;
    }

    /**
     * An emoji: a pair of regional indicators (a flag), or an emoji character with its modifiers,
     * variation selector, keycap and tag characters, joined to more such by U+200D.
     */
    private boolean scanEmoji() {
        int end = position;
        int c = text.codePointAt(end);
        if (REGIONAL_INDICATOR.contains(c)) {
            int next = end + Character.charCount(c);
            if (next < text.length() && REGIONAL_INDICATOR.contains(text.codePointAt(next))) {
                position = next + Character.charCount(text.codePointAt(next));
                return true;
            }
            return false;
        }
        boolean afterJoiner = false;
        while (true) {
            int emojiEnd = emojiCharacterEnd(end, afterJoiner);
            if (emojiEnd < 0) {
                break;
            }
            end = emojiEnd;
            if (end + 1 < text.length() && text.charAt(end) == '\u200d' && emojiCharacterEnd(end + 1, true) > 0) {
                end++;
                afterJoiner = true;
            } else {
                break;
            }
        }
        if (end == position) {
            return false;
        }
        position = end;
        return true;
    }

    /**
     * @return the end of the emoji character (with what may follow it) at the offset, or -1. After
     * U+200D any emoji character (e.g. a gender sign or a hair component) joins.
     */
    private int emojiCharacterEnd(int offset, boolean afterJoiner) {
        int c = text.codePointAt(offset);
        int end = offset + Character.charCount(c);
        boolean presentation = EMOJI_PRESENTATION.contains(c) || afterJoiner && EMOJI.contains(c);
        if (!presentation && !(EMOJI.contains(c) && end < text.length()
                && (text.charAt(end) == '\ufe0f' || text.charAt(end) == '\u20e3'))) {
            return -1;
        }
        while (end < text.length()) {
            int m = text.codePointAt(end);
            if (m == 0xFE0F || m == 0x20E3 || EMOJI_MODIFIER.contains(m) || (m >= 0xE0020 && m <= 0xE007F)) {
                end += Character.charCount(m);
            } else {
                break;
            }
        }
        return end;
    }

    private static OverrideType punctuationOrSymbol(int c) {
        if (SENTENCE_END.indexOf(c) >= 0) {
            return LanguageNeutralOverrideType.PUNCTUATION_EOS;
        }
        switch (Character.getType(c)) {
            case Character.START_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
                return LanguageNeutralOverrideType.PUNCTUATION_OPEN;
            case Character.END_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
                return LanguageNeutralOverrideType.PUNCTUATION_CLOSE;
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                return LanguageNeutralOverrideType.PUNCTUATION;
            case Character.MATH_SYMBOL:
            case Character.CURRENCY_SYMBOL:
            case Character.MODIFIER_SYMBOL:
            case Character.OTHER_SYMBOL:
                return LanguageNeutralOverrideType.SYMBOL;
            default:
                return null;
        }
    }

    @Override
    public int finalOffset() {
        return text == null ? 0 : text.length();
    }

    @Override
    public boolean providesAnalysis() {
        return false;
    }

    @Override
    public void setReader(Reader reader) {
        this.reader = reader;
        this.text = null;
        this.position = 0;
        this.overrideType = null;
    }
}
