/*
 * Looks up the four corner codes of single Han characters in a binary dictionary file, loaded once
 * on the first getInstance call. The file is chosen from the overlay root directory and the
 * platform's endian string. containsKey and get both use exact matching, and get turns the stored
 * text into integer codes.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Hani four corner codes mapping table.
 * Lazily initialized.
 */
public final class HaniFourCornerCodesT5Table {

    private final Take5Dictionary t5dict;

    private HaniFourCornerCodesT5Table() {
        String btroot = Pathnames.getOverlayRootDirectory();
        String endian = Endian.getEndianString();
        String path = btroot + "/rlpnc/data/rnm/ref/hani_four_cor_dict_" + endian + ".bin";
        this.t5dict = Take5Utils.loadT5dict(path);
    }

    private static final class LazyHolder {
        static final HaniFourCornerCodesT5Table INSTANCE = new HaniFourCornerCodesT5Table();
    }

    public static HaniFourCornerCodesT5Table getInstance() {
        return HaniFourCornerCodesT5Table.LazyHolder.INSTANCE;
    }

    public boolean containsKey(String hanChar) {
        Take5Match match = t5dict.matchExact(hanChar);
        return match != null;
    }

    public List<Integer> get(String hanChar) {
        List<Integer> fourCornerCodes = new ArrayList<>();
        try {
            Take5Match match = t5dict.matchExact(hanChar);
            if (match != null) {
                // A character may have more than one four corner code, so do split here.
                String[] codes = match.getStringValue().split("\\s");
                // drop anything after '.' in each code
                fourCornerCodes = Stream.of(codes)
                        .map(d -> d.split("\\.")[0])
                        .map(Integer::valueOf)
                        .collect(Collectors.toList());
                // remove a duplicate second code
                if (fourCornerCodes.size() > 1 && fourCornerCodes.get(0).equals(fourCornerCodes.get(1))) {
                    fourCornerCodes.remove(1);
                }
            }
            // The list is empty when the character is absent.
            return fourCornerCodes;
        } catch (Take5Exception e) {
            throw new RuntimeException(e);
        }
    }
}
