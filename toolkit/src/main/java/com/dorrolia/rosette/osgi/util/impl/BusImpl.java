/*
 * Keeps a license string in memory and mirrors it to a file in the bundle's data area. Activation
 * reads that file if it exists; otherwise it writes out a license that was already set. getLicense
 * throws when no license is held. setLicense stores the value first and then tries to persist it,
 * reporting success or failure through its return value.
 */
package com.dorrolia.rosette.osgi.util.impl;

import com.dorrolia.rosette.RosetteNoLicenseException;
import com.dorrolia.rosette.osgi.Bus;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the license and persists it in the bundle's data area.
 */
@Component
public class BusImpl implements Bus {
    private static final String RLP_LICENSE_XML = "rlp-license.xml";
    private static final Logger LOG = LoggerFactory.getLogger(BusImpl.class);
    
    private String license;
    private BundleContext bundleContext;
    
    public BusImpl() {          
    }
    
    @Activate
    public void activator(ComponentContext context) {
        this.bundleContext = context.getBundleContext();
        File persistentLicense = this.bundleContext.getDataFile(RLP_LICENSE_XML);
        // A file already on disk takes precedence and replaces any license set before activation.
        if (persistentLicense.exists()) {
            try {
                this.license = Files.toString(persistentLicense, Charsets.UTF_8);
            } catch (IOException e) {
                // A read failure aborts activation with an unchecked exception rather than leaving
                // the component without a license.
                throw new RuntimeException("Failed to read from persistent license " + persistentLicense.getAbsolutePath());
            }
        } else if (this.license != null) {
            // the license was set before activation; persist it now
            setLicense(this.license);
        }
    }

    @Override
    public String getLicense() {
        // The license is still null when activation found no file and setLicense was never called.
        if (this.license == null) {
            throw new RosetteNoLicenseException("No license is available.");
        }
        return this.license;
    }

    @Override
    public boolean setLicense(String license) {
        // The in-memory value is updated even when persisting fails, so getLicense returns it
        // whatever the boolean result.
        this.license = license;
        File persistentLicense = this.bundleContext.getDataFile(RLP_LICENSE_XML);
        // OSGi's getDataFile returns null when the platform has no file system support.
        if (persistentLicense == null) {
            LOG.info("Unable to write out persistent license");
            return false;
        }
        try {
            Files.write(license, persistentLicense, Charsets.UTF_8);

        } catch (IOException e) {
            LOG.info("Unable to write out persistent license", e);
            return false;
        }
        return true;
    }
}
