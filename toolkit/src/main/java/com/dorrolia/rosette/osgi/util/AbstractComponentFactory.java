/*
 * Routes the text, map and no-argument createComponent forms into the RosetteConfiguration form,
 * which subclasses implement. YAML or JSON text and enum-keyed maps are first converted by
 * OsgiUtils into the subclass's configuration type.
 */
package com.dorrolia.rosette.osgi.util;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationKey;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.osgi.RosetteComponentFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public abstract class AbstractComponentFactory implements RosetteComponentFactory {

    /**
     * Tells OsgiUtils which concrete configuration class to build from text or from a map.
     */
    protected abstract TypeReference<? extends RosetteConfiguration> configurationType();

    @Override
    public Annotator createComponent(String json) {
        RosetteConfiguration config = OsgiUtils.deserializeYamlConfiguration(json, configurationType());
        return createComponent(config);
    }

    @Override
    public Annotator createComponent() {
        // The cast selects the RosetteConfiguration overload over the String and Map ones; null
        // there stands for the defaults. A null json string arrives the same way, because
        // deserialization returns null for it.
        return createComponent((RosetteConfiguration) null);
    }

    @Override
    public <T extends Enum<T> & RosetteConfigurationKey> Annotator createComponent(Map<T, Object> configuration) {
        RosetteConfiguration config = OsgiUtils.transcodeFromMap(configuration, configurationType());
        return createComponent(config);
    }

}
