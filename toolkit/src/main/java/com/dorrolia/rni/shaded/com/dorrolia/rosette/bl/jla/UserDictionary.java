/*
 * Holds a user dictionary either as a file path or as a DynamicUserDictionary object; each
 * constructor sets one and leaves the other null, so isPath tells callers which getter to use.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;

import java.nio.file.Path;

/**
 * Hold a dictionary; can be a path or an object.
 *
 */
public class UserDictionary {
    private final Path path;
    private final DynamicUserDictionary dictionary;

    public UserDictionary(Path path) {
        this.path = path;
        this.dictionary = null;
    }
    public UserDictionary(DynamicUserDictionary dictionary) {
        this.dictionary = dictionary;
        this.path = null;
    }

    public boolean isPath() {
        return path != null;
    }

    public Path getPath() {
        return path;
    }

    public DynamicUserDictionary getDictionary() {
        return dictionary;
    }

}
