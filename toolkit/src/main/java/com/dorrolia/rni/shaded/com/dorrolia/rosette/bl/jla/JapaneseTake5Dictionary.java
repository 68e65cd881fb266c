/*
 * Adapts a take5 dictionary into a Japanese word-info dictionary by giving the generic base class
 * Japanese builder and array types, with static factories that obtain the take5 data from a path
 * through getTake5 or take it from an in-memory dictionary.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteException;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Japanese word-info dictionary over take5 data; each instance carries its dictId and
 * userDictionary flag.
 */
public class JapaneseTake5Dictionary extends XlaTake5Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry> {
    public JapaneseTake5Dictionary(ITake5Dictionary take5, int dictId, boolean userDictionary) {
        super(take5, dictId, userDictionary, JapaneseLexemeScanner.MAX_LEMMAS);
    }

    /**
     * Type hooks for the generic base, so that entries it builds are JapaneseWordInfo rather than
     * a generic type.
     */
    @Override
    protected JapaneseWordInfo.Builder newBuilder() {
        return new JapaneseWordInfo.Builder();
    }

    @Override
    protected JapaneseWordInfo[] newArray(int count) {
        return new JapaneseWordInfo[count];
    }

    /**
     * Accepts either a file path or an in-memory dictionary; the latter must be a
     * DynamicTake5Dictionary.
     */
    public static JapaneseTake5Dictionary build(UserDictionary dictionary, int dictId, boolean userDictionary) throws IOException, RosetteException {
        final ITake5Dictionary dict;
        if (dictionary.isPath()) {
            dict = getTake5(dictionary.getPath());
        } else {
            // The cast throws ClassCastException for any other ITake5Dictionary implementation,
            // before a dictionary object is constructed.
            dict = (DynamicTake5Dictionary) dictionary.getDictionary();
        }
        return new JapaneseTake5Dictionary(dict, dictId, userDictionary);
    }

    /**
     * Path-only variant; unlike the UserDictionary overload it declares only RosetteException, not
     * IOException.
     */
    public static JapaneseTake5Dictionary build(Path path, int dictId, boolean userDictionary) throws RosetteException {
        return new JapaneseTake5Dictionary(getTake5(path), dictId, userDictionary);
    }
}
