/*
 * Holds the ordered list of disambiguation features and the model adapter that turns them into
 * numbers. Scoring a hypothesis sums the adapter's parameter for each feature. The active-feature
 * walk asks the adapter for each feature's parameter indexes and hands each one to a callback.
 * Both the feature list and the adapter must be set, through the constructor or the setters,
 * before either is used.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron.AbstractHyp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DisambiguationFeatureSet implements Iterable<DisambiguationFeature> {

    private List<DisambiguationFeature> features;
    private DisambiguationHypothesis.DisambiguationModelAdapter modelAdapter;

    /**
     * Leaves features null; setFeatures must be called before add, size or iteration.
     */
    public DisambiguationFeatureSet() {
    }

    /**
     * Generates all feature objects for the given features.
     * 
     * @param featureIds
     */
    public DisambiguationFeatureSet(List<String> featureIds) {
        features = new ArrayList<>();
        for (String fid : featureIds) {
            addOneFeatureById(fid);
        }
    }

    private static void addOneFeatureById(String fid) {
        try {
            // An id that names no enum constant is reported by name as a RuntimeException.
            DisambiguationFeatureEnum.valueOf(fid);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("No feature defined for id " + fid);
        }
        throw new RuntimeException("Adding features by ID not implemented yet.");
    }

    /**
     * The total is the plain sum over features of modelAdapter.getParameter, so modelAdapter must
     * be set first.
     */
    public double scoreHypothesis(DisambiguationHypothesis hyp) {
        double score = 0;
        for (DisambiguationFeature feature : this)
            score += modelAdapter.getParameter(feature, hyp);
        return score;
    }

    /**
     * Cause an element (int) of all active features to be iterated over
     */
    public void iterateOverActiveFeature(DisambiguationBasePerceptron parameters, AbstractHyp hyp, 
            DisambiguatorActiveFeatureIterationProcedure activeFeatureIterationProcedure)
    {
        DisambiguationHypothesis h = (DisambiguationHypothesis)hyp;
        
        for (DisambiguationFeature feature : features) {
            // A fresh 1000-entry buffer for each feature; the adapter fills it and returns how
            // many entries are valid, and only those reach the callback.
            int []indexes = new int[1000];
            int indexCount = modelAdapter.getPerceptronIndex(feature, h, indexes);
            for (int ix = 0; ix < indexCount; ix++)
                activeFeatureIterationProcedure.operate(indexes[ix]);
        }
    }

    public List<DisambiguationFeature> getFeatures() {
        return features;
    }

    @Override
    public Iterator<DisambiguationFeature> iterator() {
        return features.iterator();
    }

    /**
     * Adds a feature to the feature set.
     */
    public void add(DisambiguationFeature f) {
        features.add(f);
    }

    public int size() {
        return features.size();
    }
    
    @Deprecated
    @Override
    protected final void finalize() {
    }

    public void setFeatures(List<DisambiguationFeature> features) {
        this.features = features;
    }

    public DisambiguationHypothesis.DisambiguationModelAdapter getModelAdapter() {
        return modelAdapter;
    }

    public void setModelAdapter(DisambiguationHypothesis.DisambiguationModelAdapter modelAdapter) {
        this.modelAdapter = modelAdapter;
    }
}
