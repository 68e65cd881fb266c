/*
 * Decides whether a token is of a given name type by checking a dictionary value first and falling
 * back to a categorizer. Subclasses must set t5dict and confidenceCat before any call. The
 * dictionary value is read as surname confidence, and given-name confidence is one minus it.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Categorizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerInput;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NameTypeConfidenceTagger {
    protected Take5Dictionary t5dict;
    protected Categorizer confidenceCat;

    public enum TokenType {
      GIVEN,
      SURNAME;
    }

    /**
     * The token is wrapped as one categorizer token covering the whole string. If the top label
     * equals tcatCategory, its confidence is used; otherwise the complement is used, so another
     * label at 0.8 gives 0.2. With no results confidence stays 0.0, which fails any non-negative
     * threshold.
     */
    private boolean isCategorizerResultAboveThreshold(String token, double threshold, String tcatCategory) {
      final List<Result> results = confidenceCat.categorize(new CategorizerInput(
          new ArrayList<com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Token>(Collections.singletonList(
              new com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Token(token, null, 0, token.length()))),
              token));

      double categorizerConfidence = 0.0F;
      if (results != null && !results.isEmpty()) {
        Result result = results.get(0);
        boolean resultIsExpected = tcatCategory.equals(result.getLabel());
        categorizerConfidence = resultIsExpected ? result.getConfidence() : (1.0 - result.getConfidence());
      }

      return categorizerConfidence > threshold;
    }

    public boolean isTokenSurname(String token, double threshold, String tcatCategory) {
      return isTokenOfType(token, threshold, tcatCategory, TokenType.SURNAME);
    }

    /**
     * tcatCategory alone drives the categorizer fallback whatever type is passed, so it must name
     * the same type. Example: a dictionary value of 0.3 with threshold 0.5 makes GIVEN true at
     * once (0.7), while SURNAME (0.3) falls through to the categorizer.
     */
    public boolean isTokenOfType(String token, double threshold, String tcatCategory, TokenType type) {
      double dictionaryConfidence = 0.0F;
      try {
        final Take5Match match = t5dict.matchExact(token);
        if (match != null) {
          if (type == TokenType.GIVEN) {
            dictionaryConfidence = 1.0F - match.getFloatValue();
          } else {
            dictionaryConfidence = match.getFloatValue();
          }
        }
      } catch (final Take5Exception e) {
        // The checked dictionary error becomes an unchecked one, so callers need not declare it.
        throw new RosetteRuntimeException("Could not load the dictionary: " + e);
      }

      if (dictionaryConfidence > threshold) {
        return true;
      }
      return isCategorizerResultAboveThreshold(token, threshold, tcatCategory);
    }
}
