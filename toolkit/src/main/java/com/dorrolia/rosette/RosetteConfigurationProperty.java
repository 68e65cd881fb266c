package com.dorrolia.rosette;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a field of a {@link RosetteConfiguration}: where it applies, what it means and its
 * default value, written as text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RosetteConfigurationProperty {
    RosetteConfigurationType type();

    String comment();

    String defaultValue();
}
