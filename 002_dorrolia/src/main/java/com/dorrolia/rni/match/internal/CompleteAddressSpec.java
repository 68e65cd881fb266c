/*
 * Holds an address together with its normalized field values, each field mapped to a list of
 * strings. BasicAddressScorer turns each list into one token per string, in list order, so scoring
 * compares these normalized values rather than the original text.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;

import java.util.List;
import java.util.Map;

/**
 * This is an AddressSpec that carries its normalized fields along with
 * the original data.
 */
public class CompleteAddressSpec extends AddressSpec {
    private final Map<AddressField, List<String>> normalized;
    public CompleteAddressSpec(Map<AddressField, String> original,
                               Map<String, String> extra,
                               Map<AddressField, List<String>> normalized,
                               String uid) {
        super(original, extra, uid);
        this.normalized = normalized;
    }

    public Map<AddressField, List<String>> normalizedFields() {
        return normalized;
    }
    
    public List<String> getNormalized(AddressField field) {
        return normalized.get(field);
    }
    
    @Override
    public boolean isComplete() {
        return true;
    }
    
    @Override
    public CompleteAddressSpec obtainCompletedAddress() {
        // Returning itself lets scoring accept an already-normalized address without another
        // normalization step.
        return this; // This class is good to go!
    }
}
