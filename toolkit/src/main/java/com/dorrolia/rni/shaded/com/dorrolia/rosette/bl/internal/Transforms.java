/*
 * Declares a single string normalization, with whitespace homogenization switchable per call.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

public interface Transforms {
    String normalize(String str, boolean whiteSpaceHomogenization);
}
