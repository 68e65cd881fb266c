package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.index.FieldInvertState;
import com.dorrolia.shaded.org.apache.lucene.search.similarities.ClassicSimilarity;

/**
 * Name-specific similarity.
 */
public class NameSimilarity extends ClassicSimilarity {
	  /**
	   * Plain 1/n instead of ClassicSimilarity's 1/sqrt(n) with boost: a 4-term field gets 0.25,
	   * not 0.5. Zero terms gives Infinity.
	   */
	  @Override
	  public float lengthNorm(FieldInvertState state) {
	    final int numTerms;
	    if (this.getDiscountOverlaps())
	      numTerms = state.getLength() - state.getNumOverlap();
	    else
	      numTerms = state.getLength();
	    // Inverse of the term count, without square root or field boost
	    return 1.0f / numTerms;
	  }

}
