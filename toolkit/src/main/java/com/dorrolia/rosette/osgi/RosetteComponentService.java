package com.dorrolia.rosette.osgi;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationKey;

import java.util.Map;

/**
 * Each component type registers one of these; it makes factories, which in turn make annotators.
 */
public interface RosetteComponentService {

    /**
     * Identifies the component type.
     * @return the component type
     */
    RosetteComponentType componentType();

    /**
     * Creates a component factory based on provied configuration
     *
     * @param configuration The configuration to initialize the factory
     * @return A RosetteComponent factory that can create components with the provided configuration.
     */
    <T extends Enum<T> & RosetteConfigurationKey> RosetteComponentFactory createFactory(Map<T, Object> configuration);

    /**
     * Constructs a {@link RosetteComponentFactory} using the JSON or YAML representation of configuration.
     *
     * @param json a JSON or YAML configuration
     * @return A RosetteComponentFactory that can create components with the provided configuration.
     */
    RosetteComponentFactory createFactory(String json);

    /**
     * Creates a component factory based on provied configuration
     *
     * @param configuration The configuration to initialize the factory
     * @return A RosetteComponent factory that can create components with the provided configuration.
     */
    RosetteComponentFactory createFactory(RosetteConfiguration configuration);

    /**
     * Creates factory with all defaults.
     * @return the factory.
     */
    RosetteComponentFactory createFactory();

    /**
     * Version of the bundle that provides this service, as recorded when the service is activated.
     */
    String version();
}
