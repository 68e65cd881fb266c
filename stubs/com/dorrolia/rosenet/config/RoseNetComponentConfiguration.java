/*
 * STAND-IN for part of RoseNet, the maker's neural-network runtime, which cannot be had here:
 * the per-annotator configuration, which its callers leave at the defaults.
 */
package com.dorrolia.rosenet.config;

/**
 * Per-annotator settings of a RoseNet annotator; the callers use the defaults.
 */
public class RoseNetComponentConfiguration {
}
