/*
 * Flags a name as Vietnamese when it contains at least one character from a fixed set, and
 * otherwise returns null rather than UNKNOWN. The script-taking methods return null for any script
 * other than Latin, and entity type never changes the result.
 */
package com.dorrolia.rlp.names.langid;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.regex.Pattern;

/**
 * Attempts to determine the language of a string using a regular expression that detects characters
 * specific to Vietnamese.
 * 
 */
public class VietnameseLanguageIdentifier implements ILanguageIdentifier
{
    private static final LanguageCode THIS_LANGUAGE = LanguageCode.VIETNAMESE;
    /**
     * Covers the horned O and U letters and the U+1EA0–U+1EF9 range of Latin letters with stacked
     * diacritics; one such character anywhere in the name is enough.
     */
    private static final Pattern UNIQ_CHARS = Pattern.compile("[\u01A0\u01A1\u01AF\u01B0\u1EA0-\u1EF9]");

    @Override
    public LanguageCode identifyLanguage(final String name)
    {
        return UNIQ_CHARS.matcher(name).find() ? THIS_LANGUAGE : null;
    }

    @Override
    public LanguageCode identifyLanguage(final String name, final int entityType)
    {
        return identifyLanguage(name);
    }

    @Override
    public LanguageCode identifyLanguage(final ISO15924 script, final String name)
    {
        // Non-Latin scripts return null without checking the name.
        return (script == ISO15924.Latn) ? identifyLanguage(name) : null;
    }

    @Override
    public LanguageCode identifyLanguage(final ISO15924 script, final int entityType, final String name)
    {
        return identifyLanguage(script, name);
    }
}
