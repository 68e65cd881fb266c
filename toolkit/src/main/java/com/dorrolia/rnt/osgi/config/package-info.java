/**
 * Applies the RosetteSystemBundlePackage annotation to the whole configuration package.
 */
@RosetteSystemBundlePackage
package com.dorrolia.rnt.osgi.config;

import com.dorrolia.rosette.RosetteSystemBundlePackage;
