package com.dorrolia.rlp;

import java.util.Map;

/**
 * Helps to pin and unpin indoc coref chains.
 * 
 */
public final class IndocCorefHelper {
    private IndocCorefHelper() {
    }

    /**
     * Utility for maintaining pinned ids for coreference chains. When chain IDs
     * have been assigned, the pinned chain IDs will replace them.
     * If organicChains is null, this function returns null.
     * 
     * @param organicChains the chain information
     * @param pinnedChainIds the pinned chain IDs. When index i appears in pinnedChainIds,
     * the entry is replaced with its pinned value.
     * Otherwise, if the entry's chain value appears in pinnedChainIds,
     * the entry is replaced with that pinned value.
     * Otherwise, the assigned chain ID is passed through.
     * 
     * @return the new chains that have pinned values applied. This can be used as new pinned values.
     */    
    public static int[] pinChains(int[] organicChains, Map<Integer, Integer> pinnedChainIds) {
        // Nothing to pin without chains
        if (organicChains == null) {
            return null;
        }        
        // A new array is built and the input is left unchanged, so the result can be fed back in
        // later as pinned values.
        int[] newChains = new int[organicChains.length];        
        for (int i = 0; i < organicChains.length; i++) {
            // Check if pinned chains map has alternate chain id for chains[i]
            Integer pinnedValue = pinnedChainIds.get(i);
            if (pinnedValue != null) {
                // If so, point it to there
                newChains[i] = pinnedValue;
                continue;
            }
            // If not, then check whether its value is in fact a pinned chain.
            pinnedValue = pinnedChainIds.get(organicChains[i]);
            if (pinnedValue != null) {
                newChains[i] = pinnedValue;
            } else {
                // And if all else fails, use the assigned value.
                newChains[i] = organicChains[i];
            }            
        }
        return newChains;
        
    }
}
