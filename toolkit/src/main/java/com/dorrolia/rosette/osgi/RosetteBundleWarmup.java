package com.dorrolia.rosette.osgi;

/**
 * Requires a component service to augment the basic behavior.
 */

public interface RosetteBundleWarmup {

    /**
     * Provision a case when no license found.
     */
    void provision();
}
