/*
 * Bundles the script, language and entity type of a name in final fields, with null script or
 * language rejected in the main constructor, which the name-based constructor also goes through.
 * equals and hashCode both use all three fields, so equal contexts hash alike and can serve as map
 * or set keys.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

/**
 * Script, language and entity type of a name.
 */
public class NameContext {
    private final ISO15924 script;
    private final LanguageCode lang;
    private final int entityType;

    public NameContext(ISO15924 script, LanguageCode lang, int entityType) {
        if (script == null) {
            throw new NullPointerException("Script may not be null.");
        }
        this.script = script;

        if (lang == null) {
            throw new NullPointerException("Language may not be null.");
        }
        this.lang = lang;
        this.entityType = entityType;
    }

    public NameContext(Name name, boolean forMatch) {
        // Reads all three values from the name; a null name throws on the first getter call.
        this(forMatch ? name.getScript() : name.getScript(),
                forMatch ? name.getLanguage() : name.getLanguage(),
                name.getEntityType());
    }

    @Override
    public String toString() {
        return getScript().code4() + "_" + getLang().ISO639_3() + "_" + NEConstants.toString(getEntityType());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameContext)) {
            return false;
        }
        NameContext nc = (NameContext)o;
        // Script and language are compared by identity, so two distinct code objects with equal
        // values make the contexts unequal.
        return getScript() == nc.getScript() && getLang() == nc.getLang()
                && getEntityType() == nc.getEntityType();
    }

    @Override
    public int hashCode() {
        final int prime = 92821;
        // Folds in language, then entity type, multiplying by 92821 each step; int overflow simply
        // wraps.
        int result = prime + getScript().hashCode();
        result = prime * result + getLang().hashCode();
        result = prime * result + getEntityType();
        return result;
    }

    public ISO15924 getScript() {
        return script;
    }

    public int getEntityType() {
        return entityType;
    }

    public LanguageCode getLang() {
        return lang;
    }
}
