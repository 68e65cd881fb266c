/*
 * Carries the overall result of scoring two addresses: a score, the per-field-pair results and any
 * annotations. The type is OTHER in both shown constructors. The no-argument constructor exists
 * for JAXB and fills in a zero score and empty lists.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.address.AddressSpec;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://match.address.dorrolia.com", name = "AddressMatchResult")
public class AddressMatchResult implements MatchScorer.Result<AddressSpec> {
    /**
     * the match type.
     */
    @XmlType (name = "AddressMatchType")
    public enum Type {
        /**
         * exact match.
         */
        EXACT,

        /**
         * other. */
        OTHER
    }

    private final Type type;

    private final double score;

    private final List<AddressFieldPairResult> addressFieldPairResults;

    private final List<MatchResultAnnotation> annotations;

    /**
     * For JAXB.
     */
    public AddressMatchResult() {
        type = Type.OTHER;
        score = 0.0;
        // Collections.emptyList is immutable, so callers must not try to add to these lists on a
        // default instance.
        addressFieldPairResults = Collections.emptyList();
        annotations = Collections.emptyList();
    }

    public AddressMatchResult(double score, AddressSpec left, AddressSpec right,
                              List<AddressFieldPairResult> addressFieldPairResults, List<MatchResultAnnotation> annotations) {
        // The left and right specs are not kept; only the score and the lists are stored.
        this.type = Type.OTHER;
        this.score = score;
        // The lists are kept as the references passed in, so later changes by the caller show
        // through the getters.
        this.addressFieldPairResults = addressFieldPairResults;
        this.annotations = annotations;
    }
    public Type getType() {
        return type;
    }

    @Override
    public double getScore() {
        return score;
    }

    /**
     *
     * @return the list
     */
    public List<AddressFieldPairResult> getAddressFieldPairResults() {
        return addressFieldPairResults;
    }

    /**
     *
     * @return the list
     */
    public List<MatchResultAnnotation> getAnnotations() {
        return annotations;
    }
}
