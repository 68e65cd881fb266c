/*
 * Records one step of score adjustment as a type label, the score before and after, and an
 * optional numeric parameter. An annotation has no left or right side, so flip returns the same
 * instance and flipList only copies the list. addNew appends without changing the list it is
 * given. equals and hashCode cover all four fields.
 */
package com.dorrolia.rni.match.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * More debugging data.
 */
public class MatchResultAnnotation {

    private String type;
    private double oldScore;
    private double newScore;
    private double parameter;

    /**
     * Leaves the type null and all three numbers at 0.
     */
    MatchResultAnnotation() {
    }

    /**
     * Simple annotation where the old and new scores are the same
     * @param type annotation type description
     * @param score score
     */
    public MatchResultAnnotation(String type, double score) {
        this.type = type;
        this.oldScore = score;
        this.newScore = score;
        this.parameter = 0;
    }

    /**
     * The parameter defaults to 0 here, as in the two-argument form.
     */
    public MatchResultAnnotation(String type, double oldScore, double newScore) {
        this.type = type;
        this.oldScore = oldScore;
        this.newScore = newScore;
        this.parameter = 0;
    }

    public MatchResultAnnotation(String type, double oldScore, double newScore, double parameter) {
        this.type = type;
        this.oldScore = oldScore;
        this.newScore = newScore;
        this.parameter = parameter;
    }

    /**
     * Returns this instead of a copy, so flipped lists share their annotation objects with the
     * originals.
     */
    MatchResultAnnotation flip() {
        return this;
    }

    /**
     * Returns a new list holding the old entries plus the new one and leaves the input list
     * unmodified: [a] with b gives a new [a, b], and a null list with b gives [b]. A null
     * newAnnotation returns the given list itself, which may be null.
     */
    static List<MatchResultAnnotation> addNew(List<MatchResultAnnotation> annotations, MatchResultAnnotation newAnnotation) {
        if (newAnnotation == null) {
            return annotations;
        }

        List<MatchResultAnnotation> rv = new ArrayList<>();
        if (annotations != null) {
            rv.addAll(annotations);
        }
        rv.add(newAnnotation);
        return rv;
    }

    /**
     * Builds a new list in the same order; a null list stays null.
     */
    static List<MatchResultAnnotation> flipList(List<MatchResultAnnotation> annotations) {
        if (annotations == null) {
            return null;
        }
        List<MatchResultAnnotation> rv = new ArrayList<>();
        for (MatchResultAnnotation annotation : annotations) {
            rv.add(annotation.flip());
        }
        return rv;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getOldScore() {
        return oldScore;
    }

    public void setOldScore(double oldScore) {
        this.oldScore = oldScore;
    }

    public double getNewScore() {
        return newScore;
    }

    public void setNewScore(double newScore) {
        this.newScore = newScore;
    }

    public double getParameter() {
        return parameter;
    }

    public void setParameter(double parameter) {
        this.parameter = parameter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MatchResultAnnotation)) {
            return false;
        }

        MatchResultAnnotation that = (MatchResultAnnotation) obj;
        // The type is compared with equals, and the three numbers by exact double equality.
        return type.equals(that.type) && oldScore == that.oldScore && newScore == that.newScore && parameter == that.parameter;
    }

    @Override
    public int hashCode() {
        int rv = type.hashCode();
        rv = 37 * rv + Double.valueOf(oldScore).hashCode();
        rv = 37 * rv + Double.valueOf(newScore).hashCode();
        rv = 37 * rv + Double.valueOf(parameter).hashCode();
        return rv;
    }
}
