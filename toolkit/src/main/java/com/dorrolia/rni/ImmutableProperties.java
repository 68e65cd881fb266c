package com.dorrolia.rni;

import com.dorrolia.names.internal.Pathnames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Infrequently-changing settings, loaded once from a properties file under the overlay root directory.
 */
public final class ImmutableProperties {

	/**
	 * Loaded once per class load; nothing in this class writes to PROPERTIES after the static
	 * block.
	 */
	private static final Properties PROPERTIES = new Properties();
	private static final String DEFINITIONS_PATH = "rlpnc/data/etc/immutable.properties";
	static {
		// default is rlpnc/data/etc/immutable.properties
		// you can override the whole path, to read from rlpnc/replacement-dir/etc/immutable.properties for example, by setting
		// -Dbt.immutable.properties=rlpnc/replacement-dir/etc/immutable.properties
		String overridePath = System.getProperty("bt.immutable.properties");
		// The relative path resolves against the overlay root, and the override replaces the
		// whole relative path, not just a directory.
		try (FileInputStream in = new FileInputStream(new File(Pathnames.getOverlayRootDirectory(), overridePath == null ? DEFINITIONS_PATH : overridePath))) {
			PROPERTIES.load(in);
		} catch (IOException pioex) {
			// A failure here happens during class initialization, so the first caller gets
			// ExceptionInInitializerError and later uses get NoClassDefFoundError.
			throw new RuntimeException("There was a problem loading " + DEFINITIONS_PATH, pioex);
		}
	}

	private ImmutableProperties() {
	}

	/**
	 * Get an immutable property.
	 * @param key property key
	 * @return value (or null).
	 */
	public static String get(String key) {
		return PROPERTIES.getProperty(key);
	}

	/**
	 * Get an immutable property with a default
	 * @param key property key
	 * @param defaultValue default
	 * @return value or default value.
	 */
	public static String get(String key, String defaultValue) {
		return PROPERTIES.getProperty(key, defaultValue);
	}

	/**
	 * Get a boolean immutable property.
	 * @param key property key
	 * @param defaultValue default
	 * @return value or default value if not found.
	 */
	public static boolean get(String key, boolean defaultValue) {
		String val = PROPERTIES.getProperty(key);
		if (val == null) {
			return defaultValue;
		}
		// Only "true" or "false" in any case are accepted; anything else, including an empty
		// value, throws instead of falling back to the default.
		if ("true".equalsIgnoreCase(val)) {
			return true;
		} else if ("false".equalsIgnoreCase(val)) {
			return false;
		} else {
			throw new RuntimeException("Bad boolean value for " + key + ": " + val);
		}
	}

	/**
	 * Get an integer immutable property, with a default, and bounds
	 * @param key property key
	 * @param defaultValue return if not found
	 * @param minValue min acceptable value
	 * @param maxValue max acceptable value
	 * @return value or default
	 */
	public static long get(String key, long defaultValue, long minValue, long maxValue) {
		String val = PROPERTIES.getProperty(key);
		if (val == null) {
			return defaultValue;
		}
		long rv;
		try {
			// Long.decode also accepts hex ("0x1F", "#1F") and octal, so "010" reads as 8.
			rv = Long.decode(val);
		} catch (NumberFormatException nfex) {
			throw new RuntimeException("Bad integer value for " + key + ": " + val, nfex);
		}
		// Bounds are inclusive, and a missing key returns defaultValue without this range check.
		if ((rv < minValue) || (rv > maxValue)) {
			throw new RuntimeException("Out of range integer value for " + key + ": " + rv);
		}
		return rv;
	}

	/**
	 * Get a float immutable property, with a default value and bounds
	 * @param key property key
	 * @param defaultValue return if not found
	 * @param minValue min allowed value
	 * @param maxValue max allowed value
	 * @return value or default
	 */
	public static double get(String key, double defaultValue, double minValue, double maxValue) {
		String val = PROPERTIES.getProperty(key);
		if (val == null) {
			return defaultValue;
		}
		double rv;
		try {
			rv = Double.parseDouble(val);
		} catch (NumberFormatException nfex) {
			throw new RuntimeException("Bad floating point value for " + key + ": " + val, nfex);
		}
		// Bounds are inclusive; a missing key returns defaultValue without this check.
		if ((rv < minValue) || (rv > maxValue)) {
			throw new RuntimeException("Out of range floating point value for " + key + ": " + rv);
		}
		return rv;
	}
}
