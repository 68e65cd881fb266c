package com.dorrolia.rlp.names.hmm.operations;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * DictBuilderTree turns word scores into conditional ratios along the prefix tree.
 */
class DictBuilderTreeTest {

    @Test
    void rescoresWordExtendingAScoredWordByTwoTokens() {
        DictBuilderTree tree = new DictBuilderTree();
        // The first token of each word is dropped by add.
        tree.add(new ArrayList<>(List.of(0, 5)), 1.0);
        tree.add(new ArrayList<>(List.of(0, 5, 6, 7)), 2.0);

        tree.rescore();

        // Token 6 leads only to 7, so 7 follows 6 with ratio 1.
        Map<List<Integer>, Double> strings = tree.getStrings();
        assertEquals(1.0, strings.get(List.of(0, 5, 6, 7)));
        assertEquals(1.0, strings.get(List.of(0, 5)));
    }
}
