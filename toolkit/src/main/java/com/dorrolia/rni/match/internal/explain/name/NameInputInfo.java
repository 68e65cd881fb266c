/*
 * Holds one name input for explain output: raw, normalized and Latin-script text, script,
 * languages, region of origin, entity type, gender, real-world IDs and per-token details. It is
 * built either from a Name, with an empty token list that addToken then fills, or by Jackson from
 * serialized fields. The Name path resolves the origin language and region first and then
 * delegates to the Jackson constructor. equals and hashCode cover all of these fields, and isEmpty
 * reports whether every one is unset.
 */
package com.dorrolia.rni.match.internal.explain.name;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.ExplicitGender;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.rni.match.internal.TokenType;
import com.dorrolia.rni.match.internal.explain.TokenizedInputInfo;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import lombok.Getter;

/**
 * A @{@link TokenizedInputInfo} subclass that implements a Name input, i.e. the data associated with the
 * @{@link Name} data structure.
 */
@Getter
public class NameInputInfo extends TokenizedInputInfo<NameTokenExplainInfo> {
    /**
     * Always a string here: the Name path converts with NEConstants.toString, and the Jackson path
     * passes the stored string through unchanged.
     */
    private final String entityType; //convert NEConstants to String
    /**
     * Filled from ExplicitGender.toString(); a null gender stays null.
     */
    private final String gender; //convert ExplicitGender to String
    /**
     * Holds the array reference it was given; equals and hashCode compare its contents with
     * Arrays, not its identity.
     */
    private final String[] realWorldIds;
    private final String regionOfOrigin;

    /**
     * Creates an empty NameInputInfo object.
     */
    public NameInputInfo() {
        super();
        // Null strings and a null ID array all count as empty in isEmpty.
        this.entityType = null;
        this.gender = null;
        this.realWorldIds = null;
        this.regionOfOrigin = null;
    }

    /**
     * Constructor to be used in usual cases, populating from the Name object. The token list starts out empty.
     */
    public NameInputInfo(Name n) {
        // The region prefers the derived value whenever it is non-null and otherwise falls back to
        // the Name's own region. The language of origin goes through resolveLanguageOfOrigin, and
        // the token list starts empty.
        this(n.getData(), n.getNormalizedData(), n.getLatnData(), n.getScript(), n.getLanguage(),
                resolveLanguageOfOrigin(n.getLanguageOfOrigin(), n.derivedLanguageOfOrigin()),
                n.derivedRegionOfOrigin() != null ? n.derivedRegionOfOrigin() : n.getRegionOfOrigin(),
                new ArrayList<>(), NEConstants.toString(n.getEntityType()), n.getGender(),
                n.getRealWorldIds());
    }

    /**
     * The main constructor for the class, called by the Jackson deserializer.
     */
    @JsonCreator
    public NameInputInfo(@JsonProperty("data") String data,
                         @JsonProperty("normalizedData") String normalizedData,
                         @JsonProperty("latnData") String latnData,
                         @JsonProperty("script") ISO15924 script,
                         @JsonProperty("languageOfUse") LanguageCode languageOfUse,
                         @JsonProperty("languageOfOrigin") LanguageCode languageOfOrigin,
                         @JsonProperty("regionOfOrigin") String regionOfOrigin,
                         @JsonProperty("tokens") Collection<NameTokenExplainInfo> tokens,
                         @JsonProperty("entityType") String entityType,
                         @JsonProperty("gender") ExplicitGender gender,
                         @JsonProperty("realWorldIds") String[] realWorldIds) {
        super(data, normalizedData, latnData, script, languageOfUse, languageOfOrigin, tokens);
        this.entityType = entityType;
        // Stored through toString so that equals and isEmpty can compare it as a string.
        this.gender = gender == null ? null : gender.toString();
        this.realWorldIds = realWorldIds;
        this.regionOfOrigin = regionOfOrigin;
    }


    /**
     * Given the two indicators of origin, picks the derived one unless it is unknown, in which case the
     * original one is used. Null is treated as unknown.
     */
    private static LanguageCode resolveLanguageOfOrigin(LanguageCode original, LanguageCode derived) {
        // Nulls become UNKNOWN first, so the checks below never see null. Example: original
        // UNKNOWN and derived X gives X; original A and derived null gives A; original A and
        // derived B gives B; original A and derived A gives A.
        LanguageCode o = (original == null) ? LanguageCode.UNKNOWN : original;
        LanguageCode d = (derived == null) ? LanguageCode.UNKNOWN : derived;
        if (o == LanguageCode.UNKNOWN) {
            return d;
        }
        if (o == d) {
            return o;
        }
        if (d != LanguageCode.UNKNOWN) {
            return d;
        }
        return o;
    }

    /**
     * Adds one token to the list of token objects.
     */
    public void addToken(String token, String latnToken, double bin, double biasedBin,
                         double tokenWeight, TokenType tokenType)  {
        addToken(new NameTokenExplainInfo(token, latnToken, bin, biasedBin, tokenWeight, tokenType));
    }

    @Override
    public int hashCode() {
        // Tokens are hashed as a set, so their order does not change the hash. The list size is
        // added because the set drops duplicates; a list holding the same token twice must not
        // hash like one holding it once.
        return Objects.hash(data, normalizedData, latnData, script, languageOfUse, languageOfOrigin, regionOfOrigin,
                new HashSet<>(tokens), tokens.size(), entityType, gender, Arrays.hashCode(realWorldIds));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NameInputInfo other = (NameInputInfo) o;
        return Objects.equals(data, other.data)
                && Objects.equals(normalizedData, other.normalizedData)
                && Objects.equals(latnData, other.latnData)
                && Objects.equals(script, other.script)
                && languageOfUse == other.languageOfUse
                && languageOfOrigin == other.languageOfOrigin
                && Objects.equals(regionOfOrigin, other.regionOfOrigin)
                && areTokensEqual(other.tokens)
                && Objects.equals(entityType, other.entityType)
                && Objects.equals(gender, other.gender)
                && Arrays.equals(realWorldIds, other.realWorldIds);
    }

    @Override
    public boolean isEmpty() {
        // Empty strings count the same as null here, while script has to be null outright.
        boolean stringsAreEmpty = StringUtils.isStringNullOrEmpty(data)
                && StringUtils.isStringNullOrEmpty(normalizedData)
                && StringUtils.isStringNullOrEmpty(latnData) && StringUtils.isStringNullOrEmpty(entityType)
                && StringUtils.isStringNullOrEmpty(gender) && StringUtils.isStringNullOrEmpty(regionOfOrigin)
                && script == null;
        // A real-world ID array that is null or has length zero both count as empty.
        return stringsAreEmpty && languageOfUse == null
                && languageOfOrigin == null
                && tokens.isEmpty()
                && (realWorldIds == null || realWorldIds.length == 0);
    }

}

/* vim:set et sw=4 sts=4: */
