package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2ByteMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2ByteOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2ShortMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2ShortOpenHashMap;

/**
 * Share one instance across every network loaded together so a given name gets the same id in
 * each. Apply and LookupSetFactory each create one per load.
 */
public class FlagDiacriticIntern {
    // attribute and values names are to be interned across multiple networks
    // these objects are transient and may be discarded after network
    // construction, only the byte or short ids are used at apply time
    private byte maxAttr;
    private short maxVal;
    private Object2ByteMap<String> attrs = new Object2ByteOpenHashMap<>();
    private Object2ShortMap<String> vals = new Object2ShortOpenHashMap<>();

    FlagDiacritic newFlagDiacritic(String attribute, String value, FlagDiacritic.Action action) {
        byte internedAttr;
        if (!attrs.containsKey(attribute)) {
            // id zero is never handed out for an attribute
            internedAttr = ++maxAttr;
            attrs.put(attribute, internedAttr);
        } else {
            internedAttr = attrs.getByte(attribute);
        }
        short internedValue;
        // A null or empty value always maps to id 0. Named values count up from 1, so the first
        // distinct value gets 1 and the second gets 2.
        if (value == null || value.length() == 0) {
            internedValue = 0;
        } else if (!vals.containsKey(value)) {
            internedValue = ++maxVal;
            vals.put(value, internedValue);
        } else {
            internedValue = vals.get(value);
        }
        return new FlagDiacritic(action, internedAttr, internedValue);
    }
}
