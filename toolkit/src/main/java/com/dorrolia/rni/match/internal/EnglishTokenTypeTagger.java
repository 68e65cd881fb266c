package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.match.Name;

/**
 * When {@link com.dorrolia.rni.match.Name} objects do not have their tokens tagged into surname, given, etc, we can
 * try to infer those tags if we make the assumption that the name is English and therefore follows English structural
 * rules -- that a single token will only be a given name, surname, middle name, etc.
 *
 */
public final class EnglishTokenTypeTagger {
  /**
   * Loading this class loads the English models, so a model failure appears wherever this tagger
   * is first used.
   */
  private static final EnglishSurnameConfidenceTaggerSingleton CONFIDENCE_TAGGER =
                                                     EnglishSurnameConfidenceTaggerSingleton.getInstance();

  private static final int MIN_TOKEN_LENGTH = 3;
  /**
   * Static parameters are read once when the class loads.
   */
  private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

  /**
   * Parameters.
   */
  public static class Params extends StaticParameterSet {
    // CHECKSTYLE:OFF
    double taggerMinimumConfidenceThreshold;
    // CHECKSTYLE:ON
    @Override
    protected void setUp() {
      taggerMinimumConfidenceThreshold = getDouble("taggerMinimumConfidenceThreshold", 0, 1);
    }
  }

  private EnglishTokenTypeTagger() {
  }

  /**
   * Guess the token type of each token using simple structural rules, tweaked to English.
   *
   * @param name  this name and language
   * @param toks  array of tokens
   * @param types array to be filled with {@link TokenType} values.
   */
  static void tagTypes(Name name, String[] toks, TokenType[] types) {
    // types must be at least as long as toks. With no tokens nothing is tagged.
    int len = toks.length;

    // Entries are only overwritten when a pattern matches, so with no match the existing tags stay
    // as they were. A token already tagged with the tested type always passes that test.
    if (len > 2) {
      // Look for a given name and a surname at the ends of the token list; the tokens in between
      // are tagged middle or surname where possible.
      boolean b0 = isGiven(types, toks, 0);
      // Pattern: given ... surname, e.g. "John Paul Smith".
      if (b0 && isSurname(types, toks, len - 1)) {
        types[0] = TokenType.GIVEN;
        types[len - 1] = TokenType.SURNAME;
        for (int ii = 1; ii < len - 1; ++ii) {
          if (isMiddle(types, toks, ii)) {
            types[ii] = TokenType.MIDDLE;
          } else if (isSurname(types, toks, ii)) {
            types[ii] = TokenType.SURNAME;
          }
        }
      } else if (isSurname(types, toks, 0) && isGiven(types, toks, 1)) {
        types[0] = TokenType.SURNAME;
        types[1] = TokenType.GIVEN;
        for (int ii = 2; ii < len; ++ii) {
          if (isMiddle(types, toks, ii)) {
            types[ii] = TokenType.MIDDLE;
          } else if (isSurname(types, toks, ii)) {
            types[ii] = TokenType.SURNAME;
          }
        }
      } else if (isGiven(types, toks, len - 1) && isSurname(types, toks, len - 2)) {
        types[len - 1] = TokenType.GIVEN;
        types[len - 2] = TokenType.SURNAME;
        for (int ii = 0; ii < len - 2; ++ii) {
          if (isMiddle(types, toks, ii)) {
            types[ii] = TokenType.MIDDLE;
          } else if (isSurname(types, toks, ii)) {
            types[ii] = TokenType.SURNAME;
          }
        }
      } else if (b0 && isSurname(types, toks, len - 2)) {
        types[0] = TokenType.GIVEN;
        types[len - 2] = TokenType.SURNAME;
        for (int ii = 1; ii < len - 2; ++ii) {
          if (isMiddle(types, toks, ii)) {
            types[ii] = TokenType.MIDDLE;
          } else if (isSurname(types, toks, ii)) {
            types[ii] = TokenType.SURNAME;
          }
        }
      }
    } else {
      // Tag each token on its own, preferring given, then middle, then surname.
      for (int ii = 0; ii < len; ++ii) {
        if (isGiven(types, toks, ii)) {
          types[ii] = TokenType.GIVEN;
        } else if (isMiddle(types, toks, ii)) {
          types[ii] = TokenType.MIDDLE;
        } else if (isSurname(types, toks, ii)) {
          types[ii] = TokenType.SURNAME;
        }
      }
    }
  }

  private static boolean isMiddle (TokenType[] types, String[] toks, int ii) {
    // Only UNKNOWN tokens longer than 3 characters are sent to the tagger, so "Ann" or "Li" keep
    // their existing tag. Middle names are detected with the given-name model.
    return types[ii] == TokenType.MIDDLE || (toks[ii].length() > MIN_TOKEN_LENGTH && types[ii] == TokenType.UNKNOWN
        && CONFIDENCE_TAGGER.isTokenGivenName(toks[ii], PARAM.taggerMinimumConfidenceThreshold));
  }

  private static boolean isGiven (TokenType[] types, String[] toks, int ii) {
    return types[ii] == TokenType.GIVEN || (toks[ii].length() > MIN_TOKEN_LENGTH && types[ii] == TokenType.UNKNOWN
        && CONFIDENCE_TAGGER.isTokenGivenName(toks[ii], PARAM.taggerMinimumConfidenceThreshold));
  }

  private static boolean isSurname (TokenType[] types, String[] toks, int ii) {
    return types[ii] == TokenType.SURNAME || (toks[ii].length() > MIN_TOKEN_LENGTH && types[ii] == TokenType.UNKNOWN
        && CONFIDENCE_TAGGER.isTokenSurname(toks[ii], PARAM.taggerMinimumConfidenceThreshold));
  }
}
