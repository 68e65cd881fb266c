/*
 * Loads HMM Operator models lazily by fixed name and shares them through a static map. Each name
 * maps to a relative model path under the overlay root. getOperator calls ensureOperatorLoaded,
 * which checks the map, then rechecks under the class lock before reading the file. A name
 * therefore loads at most once even when threads race.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.names.hmm.Operator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to set up and load pre-built HMM operators.
 */
public final class OperatorLoader {
  /**
   * The static fields initialize in textual order. BT_ROOT is declared last but is only read
   * inside ensureOperatorLoaded, after class initialization completes.
   */
  private static final Map<String, String> MODEL_FILE_PATHS = getModelFilePaths();
  private static final Map<String, Operator> OPERATORS = new ConcurrentHashMap<>();
  private static final String BT_ROOT = Pathnames.getOverlayRootDirectory();

  private OperatorLoader() {
  }

  private static Map<String, String> getModelFilePaths() {
    final HashMap<String, String> modelFilepath = new HashMap<>();
    modelFilepath.put("operatorEngEngHMM", "rlpnc/data/rnm/ref/latn_latn/latn_latn_model.txt");
    modelFilepath.put("operatorJpnEngHMM", "rlpnc/data/rnm/ref/jpn_eng/jpn_eng_model.txt");
    modelFilepath.put("operatorZhoEngHMMForeign", "rlpnc/data/rnm/ref/latn_zho_foreign/latn_zho_foreign_model.txt");
    modelFilepath.put("operatorKorEngHMM", "rlpnc/data/rnt/ref/kor_eng/bt_kor_eng_matching_model.txt");
    modelFilepath.put("operatorKorEngHMMLocNative", "rlpnc/data/rnt/ref/kor_eng/bt_kor_eng_native_loc_model.txt");
    modelFilepath.put("operatorKorKorHMM", "rlpnc/data/rnt/ref/kor_kor/bt_kor_kor_model.txt");
    modelFilepath.put("operatorRusEngHMM", "rlpnc/data/rnt/ref/rus_eng/bt_rus_eng_model.txt");
    // This name shares a file with the entry above, but since the cache is keyed by name, each
    // gets its own Operator instance.
    modelFilepath.put("operatorRusEngHMMNative", "rlpnc/data/rnt/ref/rus_eng/bt_rus_eng_model.txt");
    modelFilepath.put("operatorRusRusHMM", "rlpnc/data/rnm/ref/rus_rus/rus_rus_model.txt");
    modelFilepath.put("operatorAraEngHMM", "rlpnc/data/rnm/ref/ara_eng/ara_eng_model.txt");
    return modelFilepath;
  }

  private static void ensureOperatorLoaded(final String opName) {
    // Lock-free fast path for names already loaded. The check at 748 repeats it under the lock, so
    // two threads racing on one name do not both load it.
    if (OPERATORS.containsKey(opName)) {
      return;
    }

    synchronized (OperatorLoader.class) {
      if (OPERATORS.containsKey(opName)) {
        return;
      }

      final String path = MODEL_FILE_PATHS.get(opName);
      if (path == null) {
        // Unknown names and IO failures throw unchecked exceptions and store nothing, so a later
        // call for the same name tries again.
        throw new RuntimeException("Unknown HMM operator name: " + opName);
      }
      try {
        OPERATORS.put(opName, new Operator(new File(BT_ROOT, path)));
      } catch (final IOException e) {
        throw new RuntimeException("Error initializing HMM model", e);
      }
    }
  }

  public static Operator getOperator(final String opName) {
    ensureOperatorLoaded(opName);
    return OPERATORS.get(opName);
  }
}
