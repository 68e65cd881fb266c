/**
 * Marks this package with the Rosette system-bundle package annotation.
 */
@RosetteSystemBundlePackage
package com.dorrolia.rosette.osgi;

import com.dorrolia.rosette.RosetteSystemBundlePackage;
