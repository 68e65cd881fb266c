package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.shaded.internal.util.MappedPathCache;

import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * A cache of memory-mapped Take5 models.
 */
public final class MappedTake5Cache {

    private MappedTake5Cache() {
        //never create
    }

    /**
     * Gets a Take5Dictionary for a particular .dam5 file + entry point.
     * @param dictionaryFile the .dam5 file
     * @param take5EntryPointName the entry point in the .dam5 file. A dictionary will have one or more entry points and you
     *     have to know which is appropriate for a particular application.
     * @return a mapped Take5Dictionary.
     * @throws RosetteException for errors.
     */
    public static Take5Dictionary getMappedTake5Dictionary(final Path dictionaryFile, String take5EntryPointName) throws RosetteException {
        // The mapped buffer comes from a shared cache, so repeated calls for one file reuse the
        // same mapping. Each call still builds a new dictionary over it.
        ByteBuffer buffer = MappedPathCache.get(dictionaryFile);
        try {
            return new Take5DictionaryBuilder(buffer).entrypoint(take5EntryPointName).build();
        } catch (Take5Exception e) {
            // The builder's failure is rethrown as the checked RosetteException.
            throw new RosetteException(e);
        }
    }
}
