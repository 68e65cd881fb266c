/*
 * Debug printing to standard error, gated by a flag read once from the bt.jla.debug system
 * property; the flag is not final and can be changed at runtime.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

final class Debug {
  static boolean debug = Boolean.getBoolean("bt.jla.debug");

  private Debug() {
  }

  static void format(String format, Object... args) {
    if (debug) {
      System.err.format(format, args);
    }
  }

  static void println(String str) {
    if (debug) {
      System.err.println(str);
    }
  }

  static void print(String str) {
    if (debug) {
      System.err.print(str);
    }
  }
}
