/*
 * Checks whether two records, given as sets of field names, can be compared using a shared map
 * from field name to field info, and reports the outcome in a RecordValidationResult. A field
 * counts as usable only when the map holds it and RecordFieldType.fromString of its type is not
 * UNKNOWN. validate records at most one error and then adds an info line for each field of either
 * record that is not usable.
 */
package com.dorrolia.rni.match.recordsimilarity.validation;

import com.dorrolia.rni.match.recordsimilarity.RecordFieldType;
import com.dorrolia.rni.match.recordsimilarity.RecordSimilarityFieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

public class RecordValidator {

    public static final String MSG_INCOMPATIBLE_RECORDS = "Records do not share any valid common fields";
    public static final String MSG_AT_LEAST_ONE_RECORD_IS_EMPTY = "At least one record is empty";
    public static final String MSG_AT_LEAST_ONE_RECORD_IS_EFFECTIVELY_EMPTY = "At least one record has no mapped fields with valid types";

    private final Map<String, RecordSimilarityFieldInfo> fields;

    public RecordValidator(Map<String, RecordSimilarityFieldInfo> fields) {
        this.fields = fields;
    }

    /**
     * The checks form an else-if chain, so an empty record hides the later errors. Example: left
     * {name, dob}, right {name, addr}, where name is usable, dob's type resolves to UNKNOWN and
     * addr is unmapped: there is no error because name is usable and shared, and the infos report
     * dob and addr.
     */
    public RecordValidationResult validate(Set<String> left, Set<String> right) {
        RecordValidationResult res = new RecordValidationResult();
        if (left.isEmpty() || right.isEmpty()) {
            res.addError(MSG_AT_LEAST_ONE_RECORD_IS_EMPTY);
        } else if (isEffectivelyEmpty(left) || isEffectivelyEmpty(right)) {
            res.addError(MSG_AT_LEAST_ONE_RECORD_IS_EFFECTIVELY_EMPTY);
        } else if (areIncompatible(left, right)) {
            res.addError(MSG_INCOMPATIBLE_RECORDS);
        }
        // Infos cover the union of both records and are added even after an error. A field found
        // in both records is reported once, and the order follows HashSet iteration.
        Set<String> allFields = new HashSet<>(left);
        allFields.addAll(right);
        res.addInfos(getWarnings(allFields));
        return res;
    }

    private boolean isEffectivelyEmpty(Set<String> fields) {
        return fields.stream().noneMatch(this::isValidType);
    }
    
    private boolean isValidType(String field) {
        return  fields.containsKey(field) && 
                    RecordFieldType.UNKNOWN != RecordFieldType.fromString(fields.get(field).getType());
    }

    private boolean areIncompatible(Set<String> left, Set<String> right) {
        Set<String> common = new HashSet<>(left);
        common.retainAll(right);
        // Shared fields must include at least one usable field; a shared set made only of unmapped
        // or unknown-type fields counts as incompatible.
        return common.isEmpty() || isEffectivelyEmpty(common);
    }

    private List<String> getWarnings(Set<String> fieldNames) {
        List<String> warnings = new ArrayList<>();
        for (String field : fieldNames) {
            if (!fields.containsKey(field)) {
                warnings.add(unmappedField(field));
            } else if (!isValidType(field)) {
                warnings.add(unknownFieldType(field));
            }
        }
        return warnings;
    }

    private String unmappedField(String field) {
        return String.format("Ignoring unmapped field '%s'", field);
    }

    private String unknownFieldType(String field) {
        return String.format("Ignoring field '%s' with unknown type", field);
    }

    /**
     * Lombok generates getInfos and getErrors, which return the internal lists themselves.
     */
    @Getter
    public static final class RecordValidationResult {
        
        private final List<String> infos;
        private final List<String> errors;
        
        RecordValidationResult() {
            this.infos = new ArrayList<>();
            this.errors = new ArrayList<>();
        }
        
        public void addInfo(String info) {
            infos.add(info);
        }
        
        public void addInfos(Collection<String> otherInfos) {
            infos.addAll(otherInfos);
        }
        
        public void addError(String info) {
            errors.add(info);
        }
        
        public void addErrors(Collection<String> otherErrors) {
            errors.addAll(otherErrors);
        }
    }
}
