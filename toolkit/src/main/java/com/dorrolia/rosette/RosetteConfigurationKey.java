package com.dorrolia.rosette;

/**
 * Marks an enum of configuration option names; such options can be given as a map keyed by the
 * enum constants.
 */
public interface RosetteConfigurationKey {
}
