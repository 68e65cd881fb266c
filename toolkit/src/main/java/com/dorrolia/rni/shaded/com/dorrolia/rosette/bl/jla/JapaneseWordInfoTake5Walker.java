/*
 * Walks a Take5 dictionary and writes one tab-separated row for each entry of each accepted key,
 * turning the bitfields back into comma-joined short names. The header row is written in the
 * constructor, before any callback runs. foundAccept then looks the key up again in a wrapping
 * JapaneseTake5Dictionary to get its word info, while the limit and both callbacks write nothing.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5Walker;

import java.io.IOException;
import java.io.Writer;

/**
 * A Take5Walker that writes the Japanese word info of every accepted key as TSV.
 * The {@link Take5Dictionary} that is being walked should match the {@link JapanesePosData} definitions.
 */
class JapaneseWordInfoTake5Walker implements Take5Walker {
    private final JapaneseTake5Dictionary dictionary;
    private final Writer out;

    JapaneseWordInfoTake5Walker(Take5Dictionary dictionary, Writer out) throws IOException {
        this.dictionary = new JapaneseTake5Dictionary(new Take5DictionaryX(dictionary), 0, false);
        this.out = out;
        out.write("Key\tPart of Speech\tSub Part of Speech\tConjugation\tFlags\tDecomposition Pattern\n");
    }

    @Override
    protected final void finalize() {
    }

    @Override
    public void foundAccept(Take5Match match, char[] buf, int buflen) {
        // The key is the first match.getLength() chars of buf; buflen is not used.
        String key = new String(buf, 0, match.getLength());
        JapaneseWordInfo wi = dictionary.findExact(buf, 0, match.getLength(), null);
        // A key with several entries yields one row per entry, each starting with the same key.
        for (int i = 0; i < wi.entries.size(); ++i) {
            JapaneseLexeme lex = new JapaneseLexeme.Builder().fromWordInfo(wi, i).build();
            String pos = String.join(",", JapanesePosData.posBitfieldToStrings(lex.pos));
            String subpos = String.join(",", JapanesePosData.subposBitfieldToStrings(lex.subpos));
            String conjug = String.join(",", JapanesePosData.conjugBitfieldToStrings(lex.conjug));
            String flags = String.join(",", JapanesePosData.flagsBitfieldToStrings(lex.flags));
            String decompositionPattern = "";
            if (lex.decompPattern != null) {
                decompositionPattern = lex.decompPattern.toString();
            }

            try {
                // trim strips the trailing tabs left by empty last columns, so a row with no flags
                // and no pattern ends after its conjugation column; it also strips leading
                // whitespace from the key.
                out.write(String.format("%s\t%s\t%s\t%s\t%s\t%s", key, pos, subpos, conjug, flags, decompositionPattern).trim() + "\n");
            } catch (IOException e) {
                // The callback declares no checked exceptions, so write failures surface as an
                // unchecked exception.
                throw new RuntimeException("cannot write TSV", e);
            }
        }
    }

    @Override
    public void foundLimit(Take5Match match, char[] buf, int buflen) {
        return;
    }

    @Override
    public void foundBoth(Take5Match match, char[] buf, int buflen) {
        return;
    }
}
