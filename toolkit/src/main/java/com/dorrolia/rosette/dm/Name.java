package com.dorrolia.rosette.dm;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * A name to translate, match or deduplicate: its text, entity type and, where known, its script,
 * the language it is used in and the language it comes from.
 */
public final class Name {
    private final String text;
    private final String type;
    private final ISO15924 script;
    private final LanguageCode languageOfUse;
    private final LanguageCode languageOfOrigin;

    private Name(Builder builder) {
        this.text = builder.text;
        this.type = builder.type;
        this.script = builder.script;
        this.languageOfUse = builder.languageOfUse;
        this.languageOfOrigin = builder.languageOfOrigin;
    }

    public String getText() {
        return text;
    }

    /**
     * @return the entity type name, e.g. "PERSON", or null when not given.
     */
    public String getType() {
        return type;
    }

    public ISO15924 getScript() {
        return script;
    }

    public LanguageCode getLanguageOfUse() {
        return languageOfUse;
    }

    public LanguageCode getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    /**
     * Builds a {@link Name}.
     */
    public static class Builder {
        private final String text;
        private String type;
        private ISO15924 script;
        private LanguageCode languageOfUse;
        private LanguageCode languageOfOrigin;

        public Builder(String text) {
            this.text = text;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder script(ISO15924 script) {
            this.script = script;
            return this;
        }

        public Builder languageOfUse(LanguageCode language) {
            this.languageOfUse = language;
            return this;
        }

        public Builder languageOfOrigin(LanguageCode language) {
            this.languageOfOrigin = language;
            return this;
        }

        public Name build() {
            return new Name(this);
        }
    }
}
