/*
 * Abstract base for explain data about one tokenized input. It holds the original, normalized and
 * latin forms of the text, its script and two language codes, and a collection of token infos of
 * type T that grows through addToken and addTokens. Alternative latin forms are set afterwards and
 * filtered against the primary latin form. Equality and hashing treat the tokens as an unordered
 * collection, so the order in which tokens were added does not matter.
 */
package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

public abstract class TokenizedInputInfo<T extends TokenExplainInfo> extends InputExplainInfo {
    @Getter
    protected final String data; // the original data
    @Getter
    protected final String normalizedData; // the normalized data
    @Getter
    protected final String latnData; // the latin transliterated data
    /**
     * Stays null until setAlternativeLatnData is called. It is not part of equals, hashCode or
     * isEmpty.
     */
    @Getter
    protected List<String> alternativeLatnData;
    @Getter
    protected final ISO15924 script; // the ISO 15924 script
    @Getter
    protected final LanguageCode languageOfUse;
    @Getter
    protected final LanguageCode languageOfOrigin;
    @Getter
    protected final Collection<T> tokens;

    /**
     * Gives a blank input with a fresh mutable list, so tokens can still be added.
     */
    public TokenizedInputInfo() {
        data = null;
        normalizedData = null;
        latnData = null;
        alternativeLatnData = null;
        script = null;
        languageOfUse = null;
        languageOfOrigin = null;
        tokens = new ArrayList<>();
    }

    public TokenizedInputInfo(String data, String normalizedData, String latnData, ISO15924 script,
                              LanguageCode languageOfUse, LanguageCode languageOfOrigin,
                              Collection<T> tokens) {
        this.data = data;
        this.normalizedData = normalizedData;
        this.latnData = latnData;
        this.alternativeLatnData = null;
        this.script = script;
        this.languageOfUse = languageOfUse;
        this.languageOfOrigin = languageOfOrigin;
        // A null collection is replaced by a new list. A non-null collection is stored as given,
        // so addToken and addTokens write into the caller's collection.
        this.tokens = tokens == null ? new ArrayList<>() : tokens;
    }

    // Keeps only alternatives that differ from the primary latin data.
    public void setAlternativeLatnData(List<String> altLatnData) {
        // Example: with latnData "ivan", the alternatives ["ivan", "iwan"] become ["iwan"].
        alternativeLatnData = altLatnData.stream()
                                         .filter(d -> !d.equals(latnData))
                                         .collect(Collectors.toList());
    }

    public void addToken(T token) {
        tokens.add(token);
    }

    public void addTokens(Collection<T> tokens) {
        this.tokens.addAll(tokens);
    }

    @Override
    public boolean isEmpty() {
        // normalizedData is not checked here, so an input that has only normalized data still
        // counts as empty.
        return StringUtils.isStringNullOrEmpty(data) &&
               StringUtils.isStringNullOrEmpty(latnData) &&
               script == null && languageOfUse == null && languageOfOrigin == null && tokens.isEmpty();
    }

    @Override
    public int hashCode() {
        // Hashing a HashSet of the tokens plus their count makes the hash independent of order and
        // consistent with areTokensEqual. Example: [a, b] and [b, a] hash the same.
        return Objects.hash(data, normalizedData, latnData, script, languageOfUse, languageOfOrigin,
                            new HashSet<>(tokens), tokens.size());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Requires the exact same class, so instances of two different subclasses are never equal.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        return areFieldsEqual((TokenizedInputInfo<T>)obj);
    }

    /**
     * Protected so that subclasses can extend the field comparison.
     */
    protected boolean areFieldsEqual(TokenizedInputInfo<T> obj) {
        return Objects.equals(data, obj.data) &&
               Objects.equals(normalizedData, obj.normalizedData) &&
               Objects.equals(latnData, obj.latnData) &&
               Objects.equals(script, obj.script) &&
               languageOfUse == obj.languageOfUse &&
               languageOfOrigin == obj.languageOfOrigin &&
               areTokensEqual(obj.tokens);
    }

    // Order-independent comparison of the token collections.
    protected boolean areTokensEqual(Collection<T> otherTokens) {
        if (tokens == otherTokens) {
            return true;
        }
        if ((otherTokens == null) || (otherTokens.size() != tokens.size())) {
            return false;
        }
        // Combined with the size check above, containment in both directions ignores order.
        // Collections with different duplicates also pass: [a, a, b] and [a, b, b] are equal under
        // this test, and their hashes agree.
        return (tokens.containsAll(otherTokens) && otherTokens.containsAll(tokens));
    }
}
