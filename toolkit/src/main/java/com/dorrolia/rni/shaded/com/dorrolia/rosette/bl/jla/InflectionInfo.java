package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * Where an inflected lexeme inflects, and the join rule (table and index in
 * {@link JapaneseJoinRules#joinRuleTables}) whose ending gives its lemma.
 */
final class InflectionInfo implements Cloneable {
    int inflectionPoint;
    int rule = JapaneseLexeme.NO_RULE_ASSIGNED;
    int tableIndex;

    @Override
    public InflectionInfo clone() {
        try {
            return (InflectionInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InflectionInfo)) {
            return false;
        }
        InflectionInfo other = (InflectionInfo) o;
        return inflectionPoint == other.inflectionPoint && rule == other.rule && tableIndex == other.tableIndex;
    }

    @Override
    public int hashCode() {
        return (inflectionPoint * 31 + rule) * 31 + tableIndex;
    }
}
