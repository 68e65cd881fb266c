/*
 * Adapts a Take5 dictionary for Chinese by giving the generic base a ChineseWordInfo builder, an
 * array factory and the scanner's lemma cap. One build method loads from a path; the other takes a
 * user dictionary that is either a path or held in memory.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteException;

import java.io.IOException;
import java.nio.file.Path;

class ChineseTake5Dictionary extends XlaTake5Dictionary<ChineseWordInfo, ChineseWordInfo.Entry> {
    ChineseTake5Dictionary(ITake5Dictionary take5, int dictId, boolean userDictionary) {
        super(take5, dictId, userDictionary, ChineseLexemeScanner.MAX_LEMMAS);
    }

    @Override
    protected WordInfo.Builder<ChineseWordInfo, ?> newBuilder() {
        return new ChineseWordInfo.Builder();
    }

    @Override
    protected ChineseWordInfo[] newArray(int count) {
        return new ChineseWordInfo[count];
    }

    public static ChineseTake5Dictionary build(UserDictionary dictionary, int dictId, boolean userDictionary) throws IOException, RosetteException {
        // A user dictionary that is not a path must hold a DynamicTake5Dictionary, or the cast
        // throws ClassCastException.
        final ITake5Dictionary dict = dictionary.isPath() ? getTake5(dictionary.getPath()) : (DynamicTake5Dictionary) dictionary.getDictionary();
        return new ChineseTake5Dictionary(dict, dictId, userDictionary);
    }

    public static ChineseTake5Dictionary build(Path path, int dictId, boolean userDictionary) throws RosetteException {
        return new ChineseTake5Dictionary(XlaTake5Dictionary.getTake5(path), dictId, userDictionary);
    }
}
