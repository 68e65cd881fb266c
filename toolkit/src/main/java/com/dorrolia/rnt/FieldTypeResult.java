package com.dorrolia.rnt;

import com.dorrolia.rni.match.FieldType;

import java.util.List;

/**
 * Stores the field types of a translation result: fieldTypes.get(k) is the type of the section of
 * the translation that starts at the k-th index.
 */
public class FieldTypeResult {
    private final List<FieldType> fieldTypes;
    private final List<Integer> indices;

    /**
     * Both lists are kept by reference, so later changes by the caller show through.
     *
     * @param fieldTypes the field type of each section
     * @param indices the indices at which the sections start and end
     */
    public FieldTypeResult(List<FieldType> fieldTypes, List<Integer> indices) {
        this.fieldTypes = fieldTypes;
        this.indices = indices;
    }

    public List<FieldType> getFieldTypes() {
        return fieldTypes;
    }

    @Override
    public String toString() {
        return String.format("<field types: %s %s>", fieldTypes, indices);
    }
}
