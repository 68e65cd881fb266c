/*
 * Loads one properties file into a static table when the class is initialized and offers typed
 * lookups on it. The file is resolved under the BT root directory, from the system property when
 * it is set and from DEFINITIONS_PATH otherwise. A read failure makes class initialization fail,
 * so every later use of the class fails too. The typed getters return the caller's default for a
 * missing key and throw RuntimeException for values that cannot be parsed or that fall outside the
 * given bounds.
 */
package com.dorrolia.rni;

import com.dorrolia.util.Pathnames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class provides access to key parameters that we hold constant.
 * The definitions file, relative to the BT root directory, may be replaced via the
 * bt.immutable.properties system property.
 */
public final class ImmutableProperties {
    private static final String DEFINITIONS_PATH = "rlpnc/data/etc/immutable.properties";
    /**
     * Filled once by the static block and only read afterwards.
     */
    private static final Properties PROPERTIES = new Properties();

    static {
        String overridePath = System.getProperty("bt.immutable.properties");
        try (FileInputStream in = new FileInputStream(new File(new Pathnames().getBTRootDirectory(),
                                                              overridePath == null ? DEFINITIONS_PATH : overridePath))) {
            PROPERTIES.load(in);
        } catch (IOException eieio) {
            throw new RuntimeException("There was a problem loading " + DEFINITIONS_PATH, eieio);
        }
    }

    private ImmutableProperties() {
        // do nothing
    }

    public static String get(final String key) {
        // Returns null when the key is absent.
        return PROPERTIES.getProperty(key);
    }

    public static String get(final String key, final String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }

    public static boolean get(final String key, final boolean defaultValue) {
        final String val = PROPERTIES.getProperty(key);
        if (val == null) {
            return defaultValue;
        }
        // Case is ignored, so "TRUE" and "False" both parse. Any other text, such as "yes" or "1",
        // throws instead of falling back to the default.
        if ("true".equalsIgnoreCase(val)) {
            return true;
        }
        if ("false".equalsIgnoreCase(val)) {
            return false;
        }
        throw new RuntimeException("Bad boolean value for " + key + ": " + val);
    }

    public static long get(final String key, final long defaultValue, final long minValue, final long maxValue) {
        final String val = PROPERTIES.getProperty(key);
        if (val == null) {
            return defaultValue;
        }
        final long rv;
        try {
            // Long.decode accepts decimal, hex with 0x or # and octal with a leading 0, so "0x10"
            // reads as 16 and "010" as 8.
            rv = Long.decode(val);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Bad integer value for " + key + ": " + val, e);
        }
        // The bounds are inclusive and are checked only for a value read from the file, never for
        // defaultValue.
        if (rv < minValue || rv > maxValue) {
            throw new RuntimeException("Out of range integer value for " + key + ": " + rv);
        }
        return rv;
    }

    public static double get(final String key, final double defaultValue, final double minValue, final double maxValue) {
        final String val = PROPERTIES.getProperty(key);
        if (val == null) {
            return defaultValue;
        }
        final double rv;
        try {
            // Double.parseDouble ignores surrounding whitespace and accepts exponent forms such as
            // "1e-3".
            rv = Double.parseDouble(val);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Bad floating point value for " + key + ": " + val, e);
        }
        if (rv < minValue || rv > maxValue) {
            throw new RuntimeException("Out of range floating point value for " + key + ": " + rv);
        }
        return rv;
    }
}
