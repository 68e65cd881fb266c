package com.dorrolia.rosette.osgi;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationKey;
import com.dorrolia.rosette.dm.Annotator;

import java.util.Map;

/**
 * Builds annotators from one of several configuration forms; the String and Map overloads in
 * AbstractComponentFactory all reduce to the RosetteConfiguration overload.
 */
public interface RosetteComponentFactory {

    /**
     * Constructs an Annotator from a provided configuration.
     *
     * @param configuration The configuration to use for initializing the annotator.
     * @return An Annotator ready for use.
     */
    <T extends Enum<T> & RosetteConfigurationKey> Annotator createComponent(Map<T, Object> configuration);

    /**
     * Constructs and Annotator from a provided configuration.
     *
     * @param configuration A configuration object to use for the Annotator
     * @return An Annotator ready for use
     */
    Annotator createComponent(RosetteConfiguration configuration);

    /**
     * Constructs a {@link Annotator} using the JSON or YAML representation of configuration.
     *
     * @param json a JSON or YAML configuration
     * @return An Annotator
     */
    Annotator createComponent(String json);

    /**
     * Creates annotator using the defaults.
     * @return the annotator
     */
    Annotator createComponent();
}
