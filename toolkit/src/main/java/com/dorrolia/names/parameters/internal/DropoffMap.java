package com.dorrolia.names.parameters.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * A noise-dropoff specification
 * this is a map where
 * keys are edit distances,
 * values are p(noise)
 * (value returned for key k is
 * p(noise) for relative noise k, if that equals a key;
 * if not, the largest key smaller than k)
 * 0 implies 1.0 and should not be used as a key.
 */

public final class DropoffMap  {

    private final Map<Integer, Double> map = new HashMap<>();

    public DropoffMap(Map<Integer, Double> fromMap) {
        // Entries are copied in, but getMap returns this internal map, so changes made through it
        // alter the map and its hash code.
        this.map.putAll(fromMap);
        // key 0 is always 1.0
        this.map.remove(0);
    }

    public boolean isEmpty () {
        return map.isEmpty();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public Map<Integer, Double> getMap() {
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DropoffMap)) {
            return false;
        } else {
            return map.equals(((DropoffMap) obj).getMap());
        }
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    public double getDropoffForDistance(int distance) {
        // no dropoff at distance 0
        if (distance == 0) {
            return 1.0;
        }
        // use the value of the largest positive key not above the distance, else 1.0
        double val = 1.0;
        // Starting at 0 means keys of 0 or below are never chosen. With keys {2:0.8, 5:0.5},
        // distance 1 gives 1.0, 3 gives 0.8 and 7 gives 0.5. A negative distance gives 1.0.
        int bestThreshold = 0;
        for (Map.Entry<Integer, Double> e : map.entrySet()) {
            int thisThreshold = e.getKey();
            if (thisThreshold > bestThreshold && thisThreshold <= distance) {
                bestThreshold = thisThreshold;
                val = e.getValue();
            }
        }
        return val;
    }
}
