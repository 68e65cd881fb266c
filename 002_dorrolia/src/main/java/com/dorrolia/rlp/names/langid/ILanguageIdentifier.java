package com.dorrolia.rlp.names.langid;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * An interface for LanguageIdentifiers, which can identify the most likely
 * language for some piece of text.
 */
public interface ILanguageIdentifier {
    /**
     * Implementations may return null for an undetermined name; the base identifier's fallback
     * uses the value UNKNOWN.
     */
    public LanguageCode identifyLanguage(String name);
    /**
     * entityType is a named-entity type code; 0 is passed when none is known.
     */
    public LanguageCode identifyLanguage(String name, int entityType);
    public LanguageCode identifyLanguage(ISO15924 s, String name);
    public LanguageCode identifyLanguage(ISO15924 s, int entityType, String name);
}
