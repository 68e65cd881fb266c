package com.dorrolia.rosette;

/**
 * Marks a configuration bean of a Rosette component. Implementations are plain Jackson-bound beans,
 * read from JSON, YAML or a map of {@link RosetteConfigurationKey} options.
 */
public interface RosetteConfiguration {
}
