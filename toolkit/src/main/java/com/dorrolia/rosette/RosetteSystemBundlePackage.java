package com.dorrolia.rosette;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a package that the OSGi system bundle exports, so that every bundle sees the same classes
 * of it.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PACKAGE)
public @interface RosetteSystemBundlePackage {
}
