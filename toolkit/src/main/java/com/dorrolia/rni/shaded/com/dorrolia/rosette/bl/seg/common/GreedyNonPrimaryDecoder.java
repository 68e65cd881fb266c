/*
 * Decoder step that emits a stretch of non-primary-script letters or digits as one segment, using
 * the run length from FeatureUtils.longestNonPrimaryScript; setScript must choose the primary
 * script first.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;
import com.dorrolia.util.ISO15924;

/**
 * Segmenter that outputs stretches of non-primary script as words.
 */
public class GreedyNonPrimaryDecoder extends BaseDecoder {
  private int script;
  private ISO15924 compatScript;

  public GreedyNonPrimaryDecoder(boolean runtime) {
    super(runtime);
  }

  public GreedyNonPrimaryDecoder() {
    super(false);
  }

  @Override
  protected void calculateNextSegmentProperties() {
    int nonHanziLength =
        FeatureUtils.longestNonPrimaryScript(script, unsegData, nextSegmentIndex, unsegEndOffset);
    // Runs of 0 or 1 leave nextSegmentLength as it was.
    if (nonHanziLength > 1) {
      nextSegmentLength = nonHanziLength;
    }
  }

  public ISO15924 getScript() {
    return compatScript;
  }

  /**
   * Only Hani, Thai and Hang are accepted; any other script throws, after compatScript has already
   * been set.
   */
  public void setScript(ISO15924 script) {
    this.compatScript = script;
    switch (script) {
      case Hani:
        this.script = UScript.HAN;
        break;
      case Thai:
        this.script = UScript.THAI;
        break;
      case Hang:
        this.script = UScript.HANGUL;
        break;
      default:
        throw new RosetteRuntimeException("Unexpected script " + script);
    }
  }

}
