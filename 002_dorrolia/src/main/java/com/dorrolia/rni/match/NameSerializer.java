/*
 * Encodes a Name into a compact byte stream and rebuilds it, in the exact same read and write
 * order. writeObject gathers the name's arrays, records in a flag bitmask which optional sections
 * exist, and then writes the header, the per-field records, the per-alternative records, the
 * real-world IDs and the transliterations. readObject checks the version, uses the flags to
 * allocate only the arrays that are present, reads the same sections, and passes everything to
 * buildName. Strings that equal an expected default are stored as null, and the reader maps them
 * back to that default.
 */
package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.ByteInput;
import com.dorrolia.rni.match.internal.ByteOutput;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TransliterationScheme;

/**
 * This class serializes Name instances into a compact binary format.
 *
 */
public final class NameSerializer extends Serializer<Name> {
    /**
     * readObject rejects any stream whose first int differs from this, so any change to the byte
     * layout or to the flag bits needs a new value here.
     */
    private static final int VERSION = 7;

    /**
     * Each bit marks an optional section or property in the stored flags int, so these values are
     * part of the serialized format.
     */
    private static final int HAVE_NORMALIZED_DATA = 1 << 0;
    private static final int HAVE_COMPLETED_DATA = 1 << 1;
    private static final int HAVE_LATN_DATA = 1 << 2;
    private static final int HAVE_TRANSLATION_ORIGINS = 1 << 3;
    private static final int HAVE_SPANS = 1 << 4;
    private static final int IS_PRIMARY = 1 << 5;
    private static final int IS_FIELDED = 1 << 6;
    private static final int HAVE_FIELD_TYPES = 1 << 7;
    private static final int HAVE_TRANSLITERATIONS = 1 << 8;
    /**
     * Real-world IDs have three states. Null sets UNKNOWN_REAL_WORLD_IDS, a non-empty array sets
     * NONEMPTY_REAL_WORLD_IDS and is followed by its list, and an empty array sets neither bit.
     */
    private static final int UNKNOWN_REAL_WORLD_IDS = 1 << 9;
    private static final int NONEMPTY_REAL_WORLD_IDS = 1 << 10;

    /**
     * Shared result for the empty real-world ID case, so decoding does not allocate one array per
     * name.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * The name must not be null. An unfielded name has one field and as many alternatives as it
     * has Latin alternatives. A fielded name has one alternative when Latin data is present and
     * none otherwise.
     */
    @Override
    protected void writeObject(ByteOutput dst, Name name) {
        assert name != null;
        int flags = 0;

        int fieldCount = 1;
        int altCount = 0;

        // A null result marks an unfielded name, which is then treated as a single field holding
        // getData().
        String[] data = name.getFieldedData();

        String[] normalized = null;
        FieldType[] types = null;
        String[] realWorldIds = name.getRealWorldIds();
        Transliteration[] transliterations = name.getTransliterations();

        LanguageCode[] translationOrigin = null;
        String[] latn = null;
        String[] completed = null;
        Span[][] tokenSpans = null;

        // Each unfielded section depends on the one before it. Latin alternatives are read only
        // when normalized data exists, and completed data, translation origins and spans only when
        // Latin data exists, so altCount stays 0 without Latin data.
        if (data == null) {
            data = new String[] { name.getData() };
            if (name.haveNormalizedData()) {
                normalized = new String[] { name.getNormalizedData() };

                if (name.haveLatnData()) {
                    latn = name.readLatnDataAlternatives();
                    altCount = latn.length;
                    assert altCount > 0;

                    if (name.haveCompletedData()) {
                        completed = name.readCompletedDataAlternatives();
                    }

                    translationOrigin = name.getTranslationOriginAlternatives();
                    tokenSpans = name.getTokenSpanAlternatives();
                }
            }
        } else {
            // Fielded names never set translation origins or token spans here, which buildName
            // relies on when it rejects spans for fielded names.
            flags |= IS_FIELDED;
            fieldCount = data.length;
            assert fieldCount > 0;

            normalized = name.getFieldedNormalizedData();
            types = name.getFieldTypes();

            if (normalized != null) {
                latn = name.getFieldedLatnData();

                if (latn != null) {
                    altCount = 1;
                    completed = name.getFieldedCompletedData();
                }
            }
        }

        if (name.isPrimary()) {
            flags |= IS_PRIMARY;
        }

        if (normalized != null) {
            flags |= HAVE_NORMALIZED_DATA;
            assert normalized.length == fieldCount;
        }

        if (types != null) {
            flags |= HAVE_FIELD_TYPES;
            assert types.length == fieldCount;
        }

        if (translationOrigin != null) {
            flags |= HAVE_TRANSLATION_ORIGINS;
            assert translationOrigin.length == altCount;
        }

        if (latn != null) {
            flags |= HAVE_LATN_DATA;
            assert normalized != null;
            // Alternative arrays are flat, with one block of fieldCount entries per alternative.
            // For example, 3 fields with 1 alternative need exactly 3 Latin entries.
            assert latn.length == altCount * fieldCount;
        }

        if (completed != null) {
            flags |= HAVE_COMPLETED_DATA;
            assert normalized != null;
            assert completed.length == altCount * fieldCount;
        }

        if (tokenSpans != null) {
            flags |= HAVE_SPANS;
            assert tokenSpans.length == altCount * fieldCount;
        }

        if (realWorldIds == null) {
            flags |= UNKNOWN_REAL_WORLD_IDS;
        } else if (realWorldIds.length > 0) {
            flags |= NONEMPTY_REAL_WORLD_IDS;
        }

        // An empty array gets no flag and is nulled, so it is read back as null rather than as an
        // empty array.
        if (transliterations != null) {
            if (transliterations.length > 0) {
                flags |= HAVE_TRANSLITERATIONS;
            } else {
                //An empty transliteration array is written as if there were none
                transliterations = null;
            }
        }

        // These sections must stay in this order, because readObject consumes them in the same
        // sequence with no markers between them.
        writeHeader(dst, name, flags, fieldCount, altCount);
        writeFields(dst, fieldCount, data, types, normalized);
        writeAlternatives(dst, altCount, fieldCount, translationOrigin, normalized, completed, latn, tokenSpans);

        if ((flags & NONEMPTY_REAL_WORLD_IDS) != 0) {
            writeRealWorldIds(dst, realWorldIds);
        }

        if (transliterations != null) {
            writeTransliterations(dst, transliterations);
        }
    }

    /**
     * The header has nine ints (version, flags, field count, alternative count, entity type, three
     * language IDs and the script number), followed by three strings.
     */
    private static void writeHeader(ByteOutput dst, Name name, int flags, int fieldCount, int altCount) {
        dst.writeInt(VERSION);
        dst.writeInt(flags);

        dst.writeInt(fieldCount);
        dst.writeInt(altCount);

        dst.writeInt(name.getEntityType());
        dst.writeInt(name.getLanguage().languageID());
        dst.writeInt(name.getLanguageOfOrigin().languageID());
        dst.writeInt(name.derivedLanguageOfOrigin().languageID());
        dst.writeInt(name.getScript().numeric());

        // Empty values are written as null strings; on read the null is mapped back to the
        // empty default.
        writeDefaultString(dst, name.getUID(), "");
        writeDefaultString(dst, name.getEntityUID(), "");
        writeDefaultString(dst, name.getExtra(), "");
    }

    @Override
    protected Name readObject(ByteInput src) {
        // The version is read first so that a foreign or older stream fails here, before any of
        // its bytes are treated as flags or counts.
        int version = src.readInt();
        if (version != VERSION) {
            throw new RuntimeException("Version mismatch between serialized Name and deserializer. " + "Serialized Name version: " + version + ", Deserializer version: " + VERSION
                            + " (Or perhaps this isn't a serialized Name at all!)");
        }

        int flags = src.readInt();
        int fieldCount = src.readInt();
        assert fieldCount > 0;
        // Only a fielded name may hold more than one field.
        assert (flags & IS_FIELDED) != 0 || fieldCount == 1;

        int altCount = src.readInt();
        assert altCount >= 0;

        int entityType = src.readInt();
        LanguageCode language = LanguageCode.lookupByLanguageID(src.readInt());
        LanguageCode originalLanguageOfOrigin = LanguageCode.lookupByLanguageID(src.readInt());
        LanguageCode derivedLanguageOfOrigin = LanguageCode.lookupByLanguageID(src.readInt());
        ISO15924 script = ISO15924.lookupByNumeric(src.readInt());
        String uid = readDefaultString(src, "");
        String entityUid = readDefaultString(src, "");
        String extra = readDefaultString(src, "");

        // The optional arrays stay null when their flag is clear, and readFields and
        // readAlternatives skip reading any section whose array is null.
        String[] data = new String[fieldCount];
        FieldType[] types = null;
        if ((flags & HAVE_FIELD_TYPES) != 0) {
            types = new FieldType[fieldCount];
        }

        String[] normalized = null;

        if ((flags & HAVE_NORMALIZED_DATA) != 0) {
            normalized = new String[fieldCount];
        }

        readFields(src, fieldCount, data, types, normalized);

        LanguageCode[] translationOrigin = null;
        String[] completed = null;
        String[] latn = null;
        Span[][] tokenSpans = null;

        if ((flags & HAVE_TRANSLATION_ORIGINS) != 0) {
            assert altCount > 0;
            translationOrigin = new LanguageCode[altCount];
        }

        // Completed and Latin entries default to the normalized string of the same field, so both
        // sections require normalized data.
        if ((flags & HAVE_COMPLETED_DATA) != 0) {
            assert normalized != null;
            assert altCount > 0;
            completed = new String[altCount * fieldCount];
        }

        if ((flags & HAVE_LATN_DATA) != 0) {
            assert normalized != null;
            assert altCount > 0;
            latn = new String[altCount * fieldCount];
        }

        if ((flags & HAVE_SPANS) != 0) {
            assert altCount > 0;
            tokenSpans = new Span[altCount * fieldCount][];
        }

        readAlternatives(src, altCount, fieldCount, translationOrigin, normalized, completed, latn, tokenSpans);

        // With neither real-world ID flag set, the result is the empty array; with UNKNOWN set, it
        // is null, matching the three states written by writeObject.
        String[] realWorldIds = EMPTY_STRING_ARRAY;
        if ((flags & NONEMPTY_REAL_WORLD_IDS) != 0) {
            realWorldIds = readRealWorldIds(src);
        } else if ((flags & UNKNOWN_REAL_WORLD_IDS) != 0) {
            realWorldIds = null;
        }

        Transliteration[] transliterations = null;

        if ((flags & HAVE_TRANSLITERATIONS) != 0) {
            transliterations = readTransliterations(src);
        }

        return buildName(flags, fieldCount, altCount, entityType, language, originalLanguageOfOrigin, derivedLanguageOfOrigin, script, uid, entityUid, extra, data, types, normalized,
                        translationOrigin, completed, latn, tokenSpans, realWorldIds, transliterations);
    }

    /**
     * Turns the decoded parts back into a Name, and throws a RuntimeException for flag and count
     * combinations that writeObject cannot produce for a valid name.
     */
    private static Name buildName(int flags, int fieldCount, int altCount, int entityType, LanguageCode language, LanguageCode originalLanguageOfOrigin,
                    LanguageCode derivedLanguageOfOrigin, ISO15924 script, String uid, String entityUid, String extra, String[] data, FieldType[] types, String[] normalized,
                    LanguageCode[] translationOrigin, String[] completed, String[] latn, Span[][] tokenSpans, String[] realWorldIds, Transliteration[] transliterations) {
        NameBuilder builder;
        if ((flags & IS_FIELDED) != 0) {
            builder = NameBuilder.fieldedData(data);
            if (types != null) {
                builder = builder.fieldTypes(types);
            }
        } else {
            // An unfielded name may store a field type only when it is UNKNOWN; any other type is
            // rejected before the name is built.
            if (types != null && (types[0] != FieldType.UNKNOWN)) {
                //An unfielded name may only carry the UNKNOWN field type
                throw new RuntimeException("unexpected fieldtype: " + types[0]);
            }
            builder = NameBuilder.data(data[0]);
        }

        Name name = builder.unsafeFastSetup(entityType, //
                        script, //
                        language, //
                        originalLanguageOfOrigin, //
                        derivedLanguageOfOrigin).uid(uid).entityUid(entityUid).extra(extra).build();

        name.setPrimary((flags & IS_PRIMARY) != 0);

        if (transliterations != null) {
            name.setTransliterations(transliterations);
        }

        // This is called even when no origins were stored, so the name then receives null.
        name.setTranslationOriginAlternatives(translationOrigin);

        if ((flags & IS_FIELDED) != 0) {
            if (normalized != null) {
                name.setFieldedNormalizedData(normalized);
            }

            if (completed != null) {
                // Fielded names are written with at most one alternative, so a larger count means
                // the stream does not match this layout.
                if (altCount != 1) {
                    throw new RuntimeException("Fielded name with multiple translations!");
                }
                name.setFieldedCompletedData(completed);
            }

            if (latn != null) {
                if (altCount != 1) {
                    throw new RuntimeException("Fielded name with multiple translations!");
                }
                name.setFieldedLatnData(latn);
            }

            // writeObject only gathers token spans for unfielded names, so spans on a fielded name
            // are rejected.
            if (tokenSpans != null) {
                throw new RuntimeException("Fielded name with token spans!");
            }
        } else {
            if (normalized != null) {
                name.setNormalizedData(normalized[0]);
            }

            // For unfielded names the flat arrays are handed over whole, with one entry per
            // alternative because fieldCount is 1.
            if (completed != null) {
                name.writeCompletedDataAlternatives(completed);
            }

            if (latn != null) {
                name.writeLatnDataAlternatives(latn);
            }

            if (tokenSpans != null) {
                name.setTokenSpanAlternatives(tokenSpans);
            }
        }

        name.setRealWorldIds(realWorldIds);
        return name;
    }

    /**
     * Each field record holds the raw string, then the type number if types exist, then the
     * normalized string, stored as null when it equals the raw string. The reader must pass arrays
     * with the same null pattern.
     */
    private static void writeFields(ByteOutput dst, int fieldCount, String[] data, FieldType[] types, String[] normalized) {
        for (int i = 0; i < fieldCount; ++i) {
            assert data[i] != null;
            dst.writeString(data[i]);

            if (types != null) {
                dst.writeInt(types[i].number());
            }

            if (normalized != null) {
                // For example, if data[i] is "Smith" and normalized[i] is also "Smith", only a
                // null is written, and readFields restores "Smith" from data[i].
                writeDefaultString(dst, normalized[i], data[i]);
            }
        }
    }

    private static void readFields(ByteInput src, int fieldCount, String[] data, FieldType[] types, String[] normalized) {
        for (int i = 0; i < fieldCount; ++i) {
            data[i] = src.readString();
            assert data[i] != null;

            if (types != null) {
                types[i] = FieldType.lookupByNumber(src.readInt());
            }

            if (normalized != null) {
                normalized[i] = readDefaultString(src, data[i]);
            }
        }
    }

    /**
     * Each alternative writes its translation origin ID, then for each field its completed string,
     * Latin string and spans. Completed and Latin strings default to that field's normalized
     * string, so normalized must be non-null whenever either of them is present.
     */
    private static void writeAlternatives(ByteOutput dst, int altCount, int fieldCount, LanguageCode[] translationOrigin, String[] normalized, String[] completed, String[] latn,
                    Span[][] tokenSpans) {
        for (int j = 0; j < altCount; ++j) {
            if (translationOrigin != null) {
                dst.writeInt(translationOrigin[j].languageID());
            }

            for (int i = 0; i < fieldCount; ++i) {
                // Field i of alternative j is stored at flat index k. For example, with fieldCount
                // 3, j = 1 and i = 2 give k = 5.
                int k = i + j * fieldCount;

                if (completed != null) {
                    writeDefaultString(dst, completed[k], normalized[i]);
                }

                if (latn != null) {
                    writeDefaultString(dst, latn[k], normalized[i]);
                }

                if (tokenSpans != null) {
                    writeTokenSpans(dst, tokenSpans[k]);
                }
            }
        }
    }

    private static void readAlternatives(ByteInput src, int altCount, int fieldCount, LanguageCode[] translationOrigin, String[] normalized, String[] completed, String[] latn,
                    Span[][] tokenSpans) {
        for (int j = 0; j < altCount; ++j) {
            if (translationOrigin != null) {
                translationOrigin[j] = LanguageCode.lookupByLanguageID(src.readInt());
            }

            for (int i = 0; i < fieldCount; ++i) {
                int k = i + j * fieldCount;

                if (completed != null) {
                    completed[k] = readDefaultString(src, normalized[i]);
                }

                if (latn != null) {
                    latn[k] = readDefaultString(src, normalized[i]);
                }

                if (tokenSpans != null) {
                    tokenSpans[k] = readTokenSpans(src);
                }
            }
        }
    }

    /**
     * Writes a count followed by each ID. It is called only for non-empty arrays, and
     * readRealWorldIds expects a count above zero.
     */
    private static void writeRealWorldIds(ByteOutput dst, String[] ids) {
        final int len = ids.length;
        assert len > 0;
        dst.writeInt(len);
        for (String id : ids) {
            dst.writeString(id);
        }
    }

    private static String[] readRealWorldIds(ByteInput src) {
        final int len = src.readInt();
        assert len > 0;
        String[] ids = new String[len];
        for (int i = 0; i < len; ++i) {
            String id = src.readString();
            assert id != null;
            ids[i] = id;
        }
        return ids;
    }

    /**
     * Each entry stores the scheme's native code, the script's numeric code and the text. It is
     * called only for non-empty arrays, because writeObject nulls empty ones.
     */
    private static void writeTransliterations(ByteOutput dst, Transliteration[] transliterations) {
        final int len = transliterations.length;
        assert len > 0;
        dst.writeInt(len);
        for (Transliteration t : transliterations) {
            dst.writeInt(t.getScheme().getNativeCode());
            dst.writeInt(t.getScript().numeric());
            dst.writeString(t.getTransliteration());
        }
    }

    private static Transliteration[] readTransliterations(ByteInput src) {
        final int len = src.readInt();
        assert len > 0;
        Transliteration[] rv = new Transliteration[len];
        for (int i = 0; i < len; ++i) {
            // The two ints are mapped back through the same codes that writeTransliterations
            // wrote: the scheme's native code and the script's numeric value.
            TransliterationScheme scheme = TransliterationScheme.getObjectByBT_Xlit_Scheme(src.readInt());
            ISO15924 script = ISO15924.lookupByNumeric(src.readInt());
            String transliteration = src.readString();
            assert transliteration != null;
            rv[i] = new Transliteration(scheme, script, transliteration);
        }
        return rv;
    }

    /**
     * Writes a count followed by start and end pairs, so an empty array writes only a count of 0.
     */
    private static void writeTokenSpans(ByteOutput dst, Span[] spans) {
        int len = spans.length;

        dst.writeInt(len);
        for (Span s : spans) {
            dst.writeInt(s.getStart());
            dst.writeInt(s.getEnd());
        }
    }

    /**
     * Reads back the pairs written by writeTokenSpans, rebuilding each Span from its start and
     * end. A count of 0 yields an empty array, not null.
     */
    private static Span[] readTokenSpans(ByteInput src) {
        int len = src.readInt();
        assert len >= 0;
        Span[] rv = new Span[len];
        for (int i = 0; i < len; ++i) {
            int start = src.readInt();
            int end = src.readInt();
            rv[i] = new Span(start, end);
        }
        return rv;
    }

    /**
     * Writes null in place of a string equal to dflt, so the stored form can be expanded again
     * only by passing the same default to readDefaultString. The string must be non-null, because
     * equals is called on it.
     */
    private static void writeDefaultString(ByteOutput dst, String string, String dflt) {
        if (string.equals(dflt)) {
            dst.writeString(null);
        } else {
            dst.writeString(string);
        }
    }

    /**
     * Maps a stored null back to the default given by the caller. This default must be the same
     * value the writer compared against, such as the field's raw string or its normalized string.
     */
    private static String readDefaultString(ByteInput src, String dflt) {
        String s = src.readString();
        if (s == null) {
            return dflt;
        }
        return s;
    }
}
