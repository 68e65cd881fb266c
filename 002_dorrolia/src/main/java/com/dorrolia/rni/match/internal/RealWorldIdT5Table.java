/*
 * Looks up real-world IDs for a name in a Take5 dictionary that is memory-mapped from a file. The
 * constructor maps the whole file read-only and wraps any load failure in a RuntimeException.
 * findIds exact-matches the name's normalized data. At the match's offset it reads a two-byte
 * length followed by that many ASCII bytes, then splits them on colons; for example, the stored
 * bytes A1:B2 give the IDs A1 and B2.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

public final class RealWorldIdT5Table implements RealWorldIdService.Table {
    private static final String[] NO_REAL_WORLD_IDS = {};


    private final Take5Dictionary dict;
    private final ByteBuffer data;

    RealWorldIdT5Table(File file) {
        // A mapping stays valid after its channel is closed, so closing the channel here leaves
        // the dictionary usable.
        try  (FileChannel fc = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            long size = fc.size();
            dict = new Take5Dictionary(fc.map(FileChannel.MapMode.READ_ONLY, 0L, size), size);
        } catch (IOException | Take5Exception e) {
            throw new RuntimeException(String.format("Problem while loading: %s", file), e);
        }
        data = dict.getData();
    }

    @Override
    public String[] findIds(Name name) {
        Take5Match match = dict.matchExact(name.getNormalizedData());
        if (match == null) {
            return NO_REAL_WORLD_IDS;
        }
        try {
            int offset = match.getOffsetValue();
            // An absolute read, so it does not move the shared buffer's position.
            int length = data.getShort(offset);
            byte[] bytes = new byte[length];
            // The duplicate has its own position, so calls never move the position of the shared
            // data buffer.
            ByteBuffer tmp = data.duplicate();
            tmp.position(offset + 2);
            // Throws BufferUnderflowException if the record runs past the end of the data; the
            // catch below wraps it.
            tmp.get(bytes);
            return new String(bytes, StandardCharsets.US_ASCII).split(":");
        } catch (Take5Exception | BufferUnderflowException e) {
            throw new RuntimeException("Problem with real world ID lookup", e);
        }
    }
}
