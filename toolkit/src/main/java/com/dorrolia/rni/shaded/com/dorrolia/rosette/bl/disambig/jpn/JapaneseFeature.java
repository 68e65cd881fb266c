/*
 * Turns one hypothesis about two adjacent tokens into a list of activations for disambiguation. It
 * takes the hypothesised analysis of the token at the hypothesis index and of the token after it.
 * It then pairs values extracted from the later analysis with each other and with values from the
 * earlier analysis. Each activation keeps a reference to this feature, whose base seed starts its
 * hash.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.jpn;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disambiguation feature for Japanese that crosses components of the current
 * analysis with each other and with components of the previous analysis.
 */
public class JapaneseFeature extends DisambiguationFeature {
    private static final Logger LOG = LoggerFactory.getLogger(JapaneseFeature.class);
    
    
    /**
     * Constructs the feature under the name "JapaneseFeatures".
     */
    public JapaneseFeature() {
        super("JapaneseFeatures");
    }
    
    /**
     * Pairs each value only with the values after it, so a list of three gives three activations.
     * The single-value list from a part-of-speech extractor gives none.
     */
    private void selfCross(List<DisambiguationActivation> results, JapaneseFeatureComponent f, List<String> list) {
        for (int x = 0; x < list.size(); x++) {
            String s1 = list.get(x);
            for (int y = x + 1; y < list.size(); y++) {
                String s2 = list.get(y);
                results.add(new JapaneseActivation(f, f, s1, s2, this));
            }            
        }
    }
    
    /**
     * Full Cartesian product, so a one-value list crossed with another gives one activation, and
     * an empty list on either side gives none. The assert is checked only when assertions are
     * enabled.
     */
    private void cross(List<DisambiguationActivation> results, JapaneseFeatureComponent f1, JapaneseFeatureComponent f2, List<String> l1, List<String> l2) {
        // first component always string.
        assert (f1.isString());
        for (String s1: l1) {
            for (String s2 : l2) {
                results.add(new JapaneseActivation(f1, f2, s1, s2, this));
            }
        }
    }
    
    @Override
    public List<DisambiguationActivation> getActivations(DisambiguationHypothesis hyp) { 
        // The hypothesis index plus one must still lie inside the token array. The later token is
        // treated as current and the earlier one as previous.
        Token[] relevantTokens = hyp.getTokens();
        Token tok1 = relevantTokens[hyp.getThisTokenIndex()];
        Token tok2 = relevantTokens[hyp.getThisTokenIndex() + 1];
        if (LOG.isDebugEnabled()) {
            LOG.debug("countActivations: " + tok1.toString() + " | " + tok2.toString());
        }
        Analysis analysis1 = tok1.getAnalyses()[hyp.getThisTokenAnalysisIndex()];
        Analysis analysis2 = tok2.getAnalyses()[hyp.getNextTokenAnalysisIndex()];
        
        List<DisambiguationActivation> bigramPen = new ObjectArrayList<>();                
        // With one value per extractor, STEM gives one cross with PART_OF_SPEECH and two with the
        // previous components. PART_OF_SPEECH gives none against itself and two with the previous
        // components, so five activations in all. An analysis whose stem, normalized token and
        // lemma are all null yields an empty stem list, and every cross using that list adds
        // nothing.
        for (JapaneseFeatureComponent f : JapaneseFeatureComponent.CURRENT_FEATURES) {
            for (JapaneseFeatureComponent g: JapaneseFeatureComponent.TAG_FEATURES) {
                if (f == g) {
                    selfCross(bigramPen, f, (List<String>) f.extract(analysis2));
                } else {
                    cross(bigramPen, f, g, (List<String>) f.extract(analysis2), (List<String>) g.extract(analysis2));                
                }
            }
            for (JapaneseFeatureComponent g: JapaneseFeatureComponent.PREVIOUS_FEATURES) {
                cross(bigramPen, f, g, (List<String>) f.extract(analysis2), (List<String>) g.extract(analysis1));                
            }
        }
        
        return bigramPen;
    }

    @Override
    public String getAnalysisDebugCharacterizationString(Analysis analysis) {
        // Debug output characterizes an analysis by its part of speech alone.
        return analysis.getPartOfSpeech();
    }
}
