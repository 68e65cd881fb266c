package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.io.Writer;

/**
 * Debugging utility. Write a simple trace of an internal datastructure.
 */
public interface Traceable {
  /**
   * Appends a short description to the writer. Token's implementation does not close it.
   */
  void writeTraceData(Writer writer);
}
