package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.address.AddressSpec;

/**
 * Scores pairs of addresses.
 */
public interface AddressScorer extends CloseableThrowsNothing {
    /**
     * Score two addresses.
     *
     * @param left left hand side address
     * @param right right hand side address
     * @return the result of the score.
     * @throws NameMatchingException if scoring fails.
     */
    AddressMatchResult score(AddressSpec left, AddressSpec right)
            throws NameMatchingException;

    /**
     * Free up resources associated with this scorer.
     */
    @Override
    void close();
}
