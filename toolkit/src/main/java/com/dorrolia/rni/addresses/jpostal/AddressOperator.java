package com.dorrolia.rni.addresses.jpostal;

/**
 * This class allows low level access to libpostal's capabilities for parsing and expanding of addresses. It manages
 * loading the datafiles and provides thread safety. Loading the datafiles is costly,
 * so this class implements a simple singleton pattern, where there is only one instance of this class in a process.
 * All calls into libpostal are synchronized, and the native libraries are loaded when the class is initialized.
 */
public final class AddressOperator {

    /**
     * Singleton builds are made thread safe by double-checking that instance is not null.
     */
    private static volatile AddressOperator instance = null;

    /**
     * Defaults are built once per instance and reused by the one-argument parse and expand
     * overloads.
     */
    private final ParserOptions defaultParserOptions;
    private final ExpanderOptions defaultExpanderOptions;

    /**
     * Load the native libraries.
     */
    static {
        // The native libraries are loaded when the class is initialized, so a PURE_JAVA runtime
        // fails here before any instance exists.
        Utilities.loadLibrary();
    }

    private AddressOperator() {
        // A nonzero status from the native setup becomes an exception, so no instance exists
        // without its data loaded.
        if (0 != setupDataDir(Utilities.dataDirPath())) {
            throw new IllegalArgumentException("Error loading libpostal modules; check if you deleted the libpostal data directory in rlp/data/libpostal");
        }
        defaultParserOptions = new ParserOptions.Builder().build();
        defaultExpanderOptions = new ExpanderOptions.Builder().build();
    }

    /**
     * Load libpostal data dir.
     * @param dataDirPath the path to the data dir.
     * @return 0 for success.
     */
    private static synchronized native int setupDataDir(String dataDirPath);

    /**
     * Unload native modules and free all data files.
     */
    private static synchronized native void teardown();

    /**
     * Calls an underlying C library to parse the address.
     *
     * @param address as raw UTF8 bytes.
     * @param options the parser options.
     * @return The set of parsed address components, as an array.
     */
    private static synchronized native ParsedComponent[] libpostalParse(byte[] address, ParserOptions options);

    /**
     * Calls an underlying C library to expand an address.
     *
     * @param address the raw UTF8 bytes of the address.
     * @param options the ExpanderOptions to work with.
     * @return An array of simplified strings, as raw UTF8 bytes.
     */
    private static synchronized native byte[][] libpostalExpand(byte[] address, ExpanderOptions options);

    /**
     * Get or establish a singleton instance.
     *
     * @return the unique instance in the process.
     */
    public static AddressOperator getInstance() {
        // Double-checked locking relies on the volatile field, so other threads only see a fully
        // constructed instance.
        if (instance == null) {
            synchronized (AddressOperator.class) {
                if (instance == null) {
                    // Construction loads the libpostal data, which is costly, so it happens at
                    // most once per process.
                    instance = new AddressOperator();
                }
            }
        }
        return instance;
    }

    /**
     * Map the address into a collection of semantic elements, using the default parser options.
     *
     * @param address the address, in any format, but likely to give decent results if it were
     *                in a real address format.
     * @return an array of components.
     */
    public ParsedComponent[] parseAddress(final String address) {
        return parseAddress(address, defaultParserOptions);
    }

    /**
     * Map the address into a collection of semantic elements.
     *
     * @param address the address, in any format, but likely to give decent results if it were
     *                in a real address format.
     *
     * @param options the parser options to use for this parse.
     *
     * @return an array of components.
     */
    public ParsedComponent[] parseAddress(final String address, ParserOptions options) {
        // Null checks are made here in Java so that a null never reaches the native call.
        if (address == null) {
            throw new NullPointerException("String address must not be null");
        }
        if (options == null) {
            throw new NullPointerException("ParserOptions options must not be null");
        }
        // The native side receives zero-terminated UTF-8 bytes; every native entry point is static
        // synchronized, so calls are serialized across all threads.
        return libpostalParse(Utilities.stringToBytes(address), options);
    }

    /**
     * Take a string, and call libpostal with it, allowing us to retrieve a set of simplified variants
     * of it, using the default expander options.
     *
     * @param address a chunk of free-form address that we want to expand.
     * @return An array of expanded variants.
     */
    public String[] expandAddress(String address) {
        return expandAddress(address, defaultExpanderOptions);
    }

    /**
     * Take a string, and call libpostal with it, allowing us to retrieve a set of simplified variants
     * of it.
     *
     * @param address a chunk of free-form address that we want to expand.
     *
     * @param options the expander options to use for this parse.
     *
     * @return An array of expanded variants.
     */
    public String[] expandAddress(String address, ExpanderOptions options) {
        if (address == null) {
            throw new NullPointerException("String address must not be null");
        }
        if (options == null) {
            throw new NullPointerException("ExpanderOptions options must not be null");
        }
        // Each returned element is a C-style UTF-8 string; its terminator is dropped during
        // conversion.
        final byte[][] expandedValues = libpostalExpand(Utilities.stringToBytes(address), options);
        final String[] ret = new String[expandedValues.length];
        for (int i = 0; i < expandedValues.length; i++) {
            ret[i] = Utilities.bytesToString(expandedValues[i]);
        }
        return ret;
    }

    /**
     * Release libpostal's native state.
     */
    @Override
    protected void finalize() {
        // Teardown runs only if the garbage collector finalizes the singleton, which the static
        // field keeps reachable.
        teardown();
    }
}
