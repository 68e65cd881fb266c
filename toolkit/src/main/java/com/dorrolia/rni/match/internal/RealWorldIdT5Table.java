/*
 * Looks up a name's IDs in a memory-mapped Take5 dictionary. The constructor maps the whole file
 * and keeps the dictionary's value buffer. findIds normalizes the name to its simplified form,
 * finds an exact key match, and decodes the ID list stored at that entry's offset in the buffer.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.ISO15924;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

/**
 * A table driven by a Take5 Dictionary.
 */
public final class RealWorldIdT5Table implements RealWorldIdService.Table {
    private static final String[] NO_REAL_WORLD_IDS = new String[0];
    private final Take5Dictionary dict;
    private final ByteBuffer data;

    /**
     * Create a Table from an MMapped file.
     * @param file name of file to map
     */
    RealWorldIdT5Table(File file) {
        try (FileChannel fc = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            long size = fc.size();
            // The mapping stays valid after the channel closes at the end of this try block.
            dict =  new Take5Dictionary(fc.map(FileChannel.MapMode.READ_ONLY, 0, size), size);
        } catch (IOException | Take5Exception e) {
            throw new RuntimeException(String.format("Problem while loading: %s", file), e);
        }
        data = dict.getData();
    }

    @Override
    public String[] findIds(Name name) {
        String normalized;
        // The script guessed from the raw text decides whether the stored normalized data can be
        // reused.
        ISO15924 guessedScript = ISO15924Utils.scriptForString(name.getData());
        if (guessedScript == name.getScript()
                && name.haveNormalizedData()) {
            normalized = NameStringNormalizer.convertToSimplified(name.getNormalizedData(),
                    name.getLanguage(), name.getEntityType());
        } else {
            // Used when the guess differs from the declared script or no normalized data exists;
            // the raw text is then normalized again with the guessed script.
            normalized = NameStringNormalizer.normalizeToSimplified(name.getData(),
                    name.getLanguage(), guessedScript, name.getEntityType());
        }

        if (StringUtils.isStringNullOrEmpty(normalized)) {
            return NO_REAL_WORLD_IDS;
        }

        Take5Match match = dict.matchExact(normalized);
        if (match == null) {
            return NO_REAL_WORLD_IDS;
        }
        try {
            // A record is a two-byte length followed by that many ASCII bytes. For example, length
            // 5 with "Q1:Q2" gives {"Q1", "Q2"}.
            int offset = match.getOffsetValue();
            // read the length-prefixed, colon-separated ID bytes directly
            int length = data.getShort(offset);
            byte[] bytes = new byte[length];
            // The duplicate has its own position, so concurrent lookups never move the shared
            // buffer's position.
            ByteBuffer tmp = data.duplicate();
            tmp.position(offset + 2);
            tmp.get(bytes);
            return new String(bytes, StandardCharsets.US_ASCII).split(":");
        } catch (Take5Exception | BufferUnderflowException e) {
            throw new RuntimeException("Problem with real world ID lookup", e);
        }
    }
}
