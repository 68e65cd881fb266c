package com.dorrolia.rosette.osgi;

/**
 * Holds the license string shared across components on the bus.
 */
public interface Bus {

    /**
     * This in the event admin property that is posted over the bus.
     */
    static final String COMPONENT_TYPE_PROPERTY = "component-name";

    /**
     * @return current licence string, if any.
     */
    String getLicense();

    /**
     * @param licenseString a licence string.
     * @return true if it is ok.
     */
    boolean setLicense(String licenseString);
}
