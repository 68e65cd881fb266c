package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerOption;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Wrapper for the English tcat and Take5 taggers.  Inherited from NameTypeConfidenceTagger
 * and implemented as a singleton.
 */
public class EnglishSurnameConfidenceTaggerSingleton extends NameTypeConfidenceTagger {
  private static final String TCAT_SURNAME_CATEGORY = "surname";
  private static final String TCAT_GIVEN_NAME_CATEGORY = "given_name";

  /**
   * Constructor.
   */
  protected EnglishSurnameConfidenceTaggerSingleton() {
    // Both model files are read from the overlay root directory.
    String btroot = Pathnames.getOverlayRootDirectory();
    String path = btroot + "/rlpnc/data/rnm/ref/tagger_dicts/eng_name_confidence.bin";
    t5dict = Take5Utils.loadT5dict(path);

    EnumSet<CategorizerOption> categorizerOptions = EnumSet.of(CategorizerOption.CONFIDENCE);

    String catPath = btroot + "/rlpnc/data/rnm/ref/tagger_dicts/eng_id_model";
    // This runs inside LazyHolder's class initialization. A failure surfaces as
    // ExceptionInInitializerError on the first getInstance, and later calls get
    // NoClassDefFoundError.
    try {
      confidenceCat = CategorizerFactory.newInstance(new File(catPath).toPath(), categorizerOptions);
    } catch (IOException e) {
      throw new RosetteRuntimeException("EnglishSurnameConfidenceTaggerSingleton encountered IOException ", e);
    }
  }

  /**
   * @param token this query token
   * @param minConfidenceThresh if the confidence isn't at least this value, immediately
   *     return <code>false</code>
   * @return <code>true</code> if this token is a surname above the given confidence threshold
   */
  public boolean isTokenSurname(String token, double minConfidenceThresh) {
    // Surnames are checked against the "surname" category, while given names use "given_name" with
    // TokenType.GIVEN.
    return isTokenSurname(token, minConfidenceThresh, TCAT_SURNAME_CATEGORY);
  }

  /**
   * @param token this query token
   * @param minConfidenceThresh if the confidence isn't at least this value, immediately
   *     return <code>false</code>
   * @return <code>true</code> if this token is a given name above the given confidence threshold
   */
  public boolean isTokenGivenName(String token, double minConfidenceThresh) {
    return isTokenOfType(token, minConfidenceThresh, TCAT_GIVEN_NAME_CATEGORY, TokenType.GIVEN);
  }

  /**
   * The instance is built on the first getInstance call. JVM class initialization runs this once,
   * even with concurrent callers.
   */
  protected static final class LazyHolder {
    public static final EnglishSurnameConfidenceTaggerSingleton INSTANCE = new EnglishSurnameConfidenceTaggerSingleton();

    private LazyHolder() {
    }
  }

  /**
   * Get the singleton.
   *
   * @return the singleton
   */
  public static EnglishSurnameConfidenceTaggerSingleton getInstance() {
    return EnglishSurnameConfidenceTaggerSingleton.LazyHolder.INSTANCE;
  }
}
