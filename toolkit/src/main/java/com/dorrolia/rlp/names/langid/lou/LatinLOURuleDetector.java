package com.dorrolia.rlp.names.langid.lou;

import com.dorrolia.rlp.names.langid.ILanguageIdentifier;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.regex.Pattern;

/**
 * Detects language of use based on unique characters and NOT on model.
 * Inputs are name strings in Latin write system.
 */
public abstract class LatinLOURuleDetector implements ILanguageIdentifier {

    /**
     * Subclasses must set both fields in their constructor, because every identify call reads
     * them.
     */
    protected LanguageCode myLanguage;
    protected Pattern uniqueChars;

    @Override
    public LanguageCode identifyLanguage(String name) {
        // One matching character anywhere in the name is enough. Null, not UNKNOWN, means no
        // match, and callers check for null.
        return uniqueChars.matcher(name).find() ? myLanguage : null;
    }

    /**
     * identifyLanguage.
     * @param name A name without a script.
     * @param entityType the entity type
     * @return language code
     */
    @Override
    public LanguageCode identifyLanguage(String name, int entityType) {
        return identifyLanguage(name);
    }

    /**
     * Estimate the language of use of the name provided.
     *
     * @param script The script of the name.
     * @param name A name in the specified script.
     * @return language code, or null if the script is not Latin or no unique character is found
     */
    @Override
    public LanguageCode identifyLanguage(ISO15924 script, String name) {
        // Any script other than Latin gets null without the name being examined.
        return script == ISO15924.Latn ? identifyLanguage(name) : null;
    }

    @Override
    public LanguageCode identifyLanguage(ISO15924 script, int entityType, String name) {
        return identifyLanguage(script, name);
    }
}
