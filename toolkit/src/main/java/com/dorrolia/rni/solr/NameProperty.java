/*
 * Maps the property names allowed on a name, including short aliases such as lang and hintLang, to
 * the NameBuilder setting each one fills. Every constant converts the text value in its own way
 * and returns the builder from that call, so updates can chain. lookupByName finds a constant from
 * any of its names.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

public enum NameProperty {
    LANGUAGE("language", "lang") {
        @Override
        public NameBuilder updateBuilder(NameBuilder nb, String val) {
            return nb.language(LanguageCode.lookupByISO639(val));
        }
    },
    SCRIPT("script") {
        @Override
        public NameBuilder updateBuilder(NameBuilder nb, String val) {
            return nb.script(ISO15924.lookupByCode4(val));
        }
    }, 
    ENTITY_TYPE("entityType") {
        @Override
        public NameBuilder updateBuilder(NameBuilder nb, String val) {
            try {
                // An unknown entity type name is rethrown as IllegalArgumentException, because
                // updateBuilder cannot throw the checked exception.
                return nb.entityType(NEConstants.parse(val));
            } catch (InvalidNamedEntityTypeNameException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }, 
    LANG_OF_ORIGIN("languageOfOrigin", "langOfOrigin") {
        @Override
        public NameBuilder updateBuilder(NameBuilder nb, String val) {
            return nb.languageOfOrigin(LanguageCode.lookupByISO639(val));
        }
    }, 
    HINT_LANGUAGE("hintLanguage", "hintLang") {
        @Override
        public NameBuilder updateBuilder(NameBuilder nb, String val) {
            return nb.hintLanguage(LanguageCode.lookupByISO639(val));
        }
    }, 
    UID("uid") {
        @Override
        public NameBuilder updateBuilder(NameBuilder nb, String val) {
            return nb.uid(val);
        }
    };
    
    private String[] propNames;
    
    private NameProperty(String... propNames) {
        this.propNames = propNames;
    }

    abstract NameBuilder updateBuilder(NameBuilder nb, String val); 
    
    /**
     * Matching is exact and case-sensitive, checking every alias in declaration order. "lang"
     * gives LANGUAGE, while "Lang" or "locale" throws a RuntimeException.
     */
    public static NameProperty lookupByName(String propName) {
        for (NameProperty prop : NameProperty.values()) {
            for (String name : prop.propNames){
                if (name.equals(propName)) {
                    return prop;
                }
            }
        }
        
        throw new RuntimeException("Invalid property name: " + propName);
    }
}
