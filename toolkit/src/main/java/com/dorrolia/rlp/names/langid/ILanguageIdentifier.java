package com.dorrolia.rlp.names.langid;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * language identification interfaces.
 */

/**
 * Generic interface for language identifiers, to run names through guess script and then their relative models.
 */
public interface ILanguageIdentifier {
    // The utf-16 form language code guesser
    default LanguageCode identifyLanguage(String name){
        // Entity type 0 is the default when none is given.
        return identifyLanguage(name, 0);
    };
    default  LanguageCode identifyLanguage(String name, int entityType) {
        ISO15924 script = guessScript(name);
        return identifyLanguage(script, entityType, name);
    }


    default LanguageCode identifyLanguage(ISO15924 script, String name) {
        return identifyLanguage(script, 0, name);
    }

    // The script + codepoint form language code guesser
    LanguageCode identifyLanguage(ISO15924 script, int entityType, String name);

    // Guess the script of names with no script
    default ISO15924 guessScript(String name) {
        ISO15924 script = ISO15924Utils.scriptForString(name);
        // Text whose script cannot be determined is treated as Latin.
        if (script == ISO15924.Zzzz) {
            return ISO15924.Latn;
        } else {
            return script;
        }
    }
}
