/*
 * Korean analyzer that runs the shared candidate-generator analysis and, when a decompounder is
 * present, adds one more analysis for each token from the word segmenter. That extra analysis has
 * part of speech ---decomp--- and the BT_KOREAN tag set. Its morphemes are the segmenter's
 * components, or the whole token when no split is found, and each is tagged /NNC.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Disambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Analyzers;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PartitionedAnalysisList;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

class KoreanAnalyzer extends CandidateGeneratorAnalyzer {
    private final KoreanDecompounder decompounder;
    private final ImmutableStringToTag stringToTag;

    KoreanAnalyzer(CandidateGenerator candidateGenerator,
                   AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache,
                   Disambiguator disambiguator,
                   KoreanDecompounder decompounder, ImmutableStringToTag stringToTag) {
        super(candidateGenerator, analysisCache, null, disambiguator, LanguageCode.KOREAN, true);
        this.decompounder = decompounder;
        this.stringToTag = stringToTag;
    }

    @Override
    public void analyze(Token token) {
        // The regular candidate analyses are set first; the decompounder analysis is added in
        // addition to them.
        super.analyze(token);
        if (decompounder == null) {
            return;
        }
        InternalKoreanAnalysis another = new InternalKoreanAnalysis();
        another.setPartOfSpeech("---decomp---");
        InternalAPIShim.setTagSet(another, TagSet.BT_KOREAN);
        decompounder.process(token.toString(), another);
        // process sets components only for two or more pieces, so a word split into three gets
        // three morphemes and three /NNC tags; an unsplit word takes the else branch.
        if (another.getCompoundComponents() != null) {
            another.setMorphemes(Lists.newArrayList(another.getCompoundComponents()));
            List<String> tagList = new ArrayList<>();
            IntList intTagList = new IntArrayList();
            for (int x = 0; x < another.getCompoundComponents().length; x++) {
                tagList.add("/NNC");
                intTagList.add(stringToTag.stringToTag("/NNC"));
            }
            another.setTags(tagList);
            another.setIntTags(intTagList);
            Analyzers.addOneAnalysis(token, another);
        } else {
            // No compound: the whole token becomes a single noun morpheme.
            another.setMorphemes(Lists.newArrayList(token.toString()));
            List<String> tagList = Lists.newArrayList("/NNC");
            IntList intTagList = new IntArrayList();
            intTagList.add(stringToTag.stringToTag("/NNC"));
            another.setTags(tagList);
            another.setIntTags(intTagList);
            Analyzers.addOneAnalysis(token, another);
        }
    }
}
