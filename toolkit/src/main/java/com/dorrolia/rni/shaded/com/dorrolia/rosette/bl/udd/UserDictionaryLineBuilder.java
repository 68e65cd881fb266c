package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import com.dorrolia.rosette.internal.take5build.Take5Builder;

/**
 * A UserDictionaryLineBuilder is an interface to allow building several different types of
 * user dictionaries using the same interface.
 */
public interface UserDictionaryLineBuilder {
    /**
     * Insert an entry into the user dictionary.
     * @param key The dictionary key.
     * @param values The entry values.
     * @throws Failure If invalid arguments are passed in.
     */
    void add(String key, String... values) throws Failure;

    /**
     * Return the built user dictionary.
     * @return the Take5 builder.
     * @throws Failure If an error occurs loading data to the Take5 builder.
     */
    Take5Builder build() throws Failure;
}
