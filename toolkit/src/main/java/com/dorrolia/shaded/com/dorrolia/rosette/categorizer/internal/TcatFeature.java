package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

/**
 * A generic feature class. This won't deal with how the features are generated from tokens,
 * but it provides the mechanism to keep track of features in a feature vector.
 */
public class TcatFeature {
    private final String id;
    private final double weight;
    private int count;

    /**
     * Create a generic feature with weight 1.0 and count 1.
     * @param idString feature id
     */
    public TcatFeature(String idString) {
        id = idString;
        weight = 1.0;
        count = 1;
    }

    public TcatFeature(String idString, double w) {
        id = idString;
        weight = w;
        count = 1;
    }

    public void incrCount(int i) {
        count += i;
    }

    public int getCount() {
        return count;
    }

    public double getWeight() {
        return weight;
    }

    public String getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TcatFeature feature = (TcatFeature) o;

        return id != null ? id.equals(feature.id) : feature.id == null;

    }

    @Override
    public int hashCode() {
        // A null id throws here, though equals allows a null id.
        return id.hashCode();
    }
}
