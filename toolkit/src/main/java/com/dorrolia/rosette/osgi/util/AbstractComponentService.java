/*
 * Supplies the shared parts of a component service. It records the bundle context and version when
 * activated. It routes the text, map and no-argument createFactory forms into the
 * RosetteConfiguration form, converting through OsgiUtils. Subclasses supply componentType, the
 * configuration type and that remaining createFactory overload.
 */
package com.dorrolia.rosette.osgi.util;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationKey;
import com.dorrolia.rosette.osgi.RosetteComponentFactory;
import com.dorrolia.rosette.osgi.RosetteComponentService;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public abstract class AbstractComponentService implements RosetteComponentService {

    /**
     * Protected so subclasses can reach the framework; it stays null until activate runs.
     */
    protected BundleContext bundleContext;
    private Version version;

    /**
     * Stores the bundle context and records the bundle's version.
     *
     * @param bundleContext the context.
     */
    protected void activate(BundleContext bundleContext) {
        // activate must run before version(), because version() dereferences this field and throws
        // NullPointerException while it is still null.
        this.bundleContext = bundleContext;
        version = bundleContext.getBundle().getVersion();
    }

    /**
     * Sub-classed must supply a reference to the type of the JSON configuration object.
     * @return reference to the configuration type.
     */
    protected abstract TypeReference<? extends RosetteConfiguration> configurationType();

    @Override
    public RosetteComponentFactory createFactory(String json) {
        final RosetteConfiguration config = OsgiUtils.deserializeYamlConfiguration(json, configurationType());
        return createFactory(config);
    }

    @Override
    public RosetteComponentFactory createFactory() {
        // Casting null selects the RosetteConfiguration overload, where null means all defaults.
        return createFactory((RosetteConfiguration) null);
    }

    @Override
    public <T extends Enum<T> & RosetteConfigurationKey> RosetteComponentFactory createFactory(Map<T, Object> configuration) {
        // A failed conversion reaches the caller as an unchecked RosetteRuntimeException from
        // OsgiUtils, not as a checked exception.
        final RosetteConfiguration cfg = OsgiUtils.transcodeFromMap(configuration, configurationType());
        return createFactory(cfg);
    }

    @Override
    public String version() {
        // Reports the version of the bundle whose context was passed to activate, in the form
        // produced by the OSGi Version's toString.
        return version.toString();
    }


}
