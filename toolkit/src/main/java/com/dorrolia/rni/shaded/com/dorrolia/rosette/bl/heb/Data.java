package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Base;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The Hebrew inflection dictionary: the Take5 dictionary dinflections-ENDIAN.bin (e.g.
 * dinflections-LE.bin) in the Hebrew dictionary directory, built from the text that
 * {@link ConvertToT5Format} writes. Its keys are normalized word forms; the value of a key is a
 * string of the inflection records of that form, separated by
 * {@link ConvertToT5Format#INFLECTION_SEPARATOR}. A record holds '|'-separated fields, of which
 * these are read: 0, the part of speech (e.g. "noun"); 3, the lemma; 6, the root (empty when the
 * word has none).
 */
public class Data {
    private static final int POS = 0;
    private static final int LEMMA = 3;
    private static final int ROOT = 6;

    private final Take5Dictionary dictionary;

    public Data(Path directory) throws RosetteException {
        dictionary = MappedTake5Cache.getMappedTake5Dictionary(
                directory.resolve("dinflections-" + Endian.getEndianString() + ".bin"), "main");
    }

    /**
     * @param word a word without prefixes
     * @return the bases the word is an inflection of; empty for an unknown word
     */
    List<Base> lookup(String word) {
        List<Base> bases = new ArrayList<>();
        Take5Match match = dictionary.matchExact(Normalization.normalize(word, false));
        if (match == null) {
            return bases;
        }
        String value;
        try {
            value = match.getStringValue();
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
        for (String record : value.split(String.valueOf(ConvertToT5Format.INFLECTION_SEPARATOR))) {
            String[] fields = record.trim().split("\\|", -1);
            bases.add(new Base(fields[LEMMA], fields[POS], fields[ROOT].isEmpty() ? null : fields[ROOT]));
        }
        return bases;
    }
}
