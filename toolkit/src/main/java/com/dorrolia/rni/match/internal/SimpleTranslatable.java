/*
 * Holds a name string with its script, entity type, language and language of origin as an
 * ITranslatable. It is built either from explicit values or by copying another ITranslatable
 * through its getters. Afterwards data and both language codes can be replaced, while script and
 * entity type stay fixed.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

public class SimpleTranslatable implements ITranslatable {
    private String data;
    private final ISO15924 script;
    private final int entityType;
    private LanguageCode language;
    private LanguageCode languageOfOrigin;

    public SimpleTranslatable(final String data,
                              final ISO15924 script,
                              final int entityType,
                              final LanguageCode language,
                              final LanguageCode languageOfOrigin) {
        this.data = data;
        this.script = script;
        this.entityType = entityType;
        this.language = language;
        this.languageOfOrigin = languageOfOrigin;
    }

    /**
     * Reads each getter once and keeps the returned references, so later changes to the source do
     * not reach this copy through these fields.
     */
    public SimpleTranslatable(final ITranslatable translatable) {
        this.data = translatable.getData();
        this.script = translatable.getScript();
        this.entityType = translatable.getEntityType();
        this.language = translatable.getLanguage();
        this.languageOfOrigin = translatable.getLanguageOfOrigin();
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public ISO15924 getScript() {
        return script;
    }

    @Override
    public int getEntityType() {
        return entityType;
    }

    @Override
    public LanguageCode getLanguage() {
        return language;
    }

    @Override
    public LanguageCode getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    public void setData(final String data) {
        this.data = data;
    }

    public void setLanguage(final LanguageCode language) {
        this.language = language;
    }

    public void setLanguageOfOrigin(final LanguageCode languageOfOrigin) {
        this.languageOfOrigin = languageOfOrigin;
    }

    @Override
    public String toString() {
        // Requires both language codes to be non-null, because ISO639_3() is called on each. The
        // output has the form "[data script lang:origin type]", with the entity type rendered by
        // NEConstants.toString.
        return String.format("[%s %s %s:%s %s]", data, script, language.ISO639_3(), languageOfOrigin.ISO639_3(),
            NEConstants.toString(entityType));
    }
}
