/*
 * Jackson mixin for Name that limits which parts of a name are read and written as JSON. Detection
 * of creators, setters and fields is turned off, and eight derived getters are marked ignored. It
 * has an effect only where it is registered on a mapper for Name.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.match.Transliteration;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

@JsonAutoDetect(creatorVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class NameJacksonMixin {

    NameJacksonMixin(String data, LanguageCode language, ISO15924 script){
        //dummy constructor declaration to make sure that no default no-args constructor is used
    }

    /**
     * Each ignored abstract method matches a Name getter by name and signature, and Jackson
     * applies the annotation to that getter.
     */
    @JsonIgnore
    public abstract String getNormalizedData();

    @JsonIgnore
    public abstract String getCompletedData();

    @JsonIgnore
    public abstract String getLatnData();

    @JsonIgnore
    public abstract String getMatchKey();

    @JsonIgnore
    public abstract Transliteration[] getTransliterations();

    @JsonIgnore
    public abstract String[] getFieldedNormalizedData();

    @JsonIgnore
    public abstract String[] getFieldedLatnData();

    @JsonIgnore
    public abstract String[] getFieldedCompletedData();

}
