/*
 * Holds a name's transliteration array in an object that Java serialization can write and read
 * without the Name itself. The array is kept by reference, so later changes to it show through.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.Transliteration;

import java.io.Serializable;

/**
 * Wrapper around Name Transliterations that can be serialized.
 */
public class SerializableNameTransliterations implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1918219524812419607L;

    private Transliteration[] transliterations;

    public SerializableNameTransliterations(Name name) {
        setTransliterations(name.getTransliterations());
    }

    /**
     * True both when no array was set and when the array has zero elements.
     */
    public boolean empty() {
        return getTransliterations() == null || getTransliterations().length == 0;
    }

    public final Transliteration[] getTransliterations() {
        return transliterations;
    }

    public final void setTransliterations(Transliteration[] transliterations) {
        this.transliterations = transliterations;
    }

}
