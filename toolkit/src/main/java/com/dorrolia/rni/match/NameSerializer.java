/*
 * Converts a Name to and from a versioned binary layout written with ByteOutput and read with
 * ByteInput, as the Name-specific subclass of Serializer. writeObject gathers the name's raw
 * fields and its optional normalized, completed, latn, span and translation-origin data, and
 * records in a flags word which of them are present. It then writes the header, fields,
 * alternatives, real world IDs and transliterations in that order. readObject reads the same
 * sequence, allocates only the arrays whose flags are set, and hands everything to buildName,
 * which rebuilds the Name through NameBuilder and setters. The stream has no markers beyond the
 * flags and counts, so both sides must stay in lockstep.
 */
package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.ByteInput;
import com.dorrolia.rni.match.internal.ByteOutput;
import com.dorrolia.rni.match.internal.ExplicitGender;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TransliterationScheme;

/**
 * Serializes and deserializes Names.
 */
public final class NameSerializer extends Serializer<Name> {

    /**
     * Written first by writeHeader, and readObject rejects a stream carrying any other value. A
     * layout change that keeps this number would therefore be misparsed rather than rejected.
     */
    private static final int VERSION = 8;

    /**
     * Each flag is a distinct bit and they combine with |: a fielded primary name with normalized
     * data writes 0x0001 | 0x0020 | 0x0040 = 0x0061. The reader uses the bits both to know what
     * follows in the stream and to rebuild the Name, so their values must not change.
     */
    private static final int HAVE_NORMALIZED_DATA =      0x0001;
    private static final int HAVE_COMPLETED_DATA =       0x0002;
    private static final int HAVE_LATN_DATA =            0x0004;
    private static final int HAVE_TRANSLATION_ORIGINS =  0x0008;
    private static final int HAVE_SPANS =                0x0010;
    private static final int IS_PRIMARY =                0x0020;
    private static final int IS_FIELDED =                0x0040;
    private static final int HAVE_FIELD_TYPES =          0x0080;
    private static final int HAVE_TRANSLITERATIONS =     0x0100;
    private static final int UNKNOWN_REAL_WORLD_IDS =    0x0200;
    private static final int NONEMPTY_REAL_WORLD_IDS =   0x0400;
    /**
     * Set only when name.hasGender(). The reader reads a gender ordinal from the header only when
     * this bit is set.
     */
    private static final int HAS_GENDER_DATA =           0x0800;

    /**
     * Shared zero-length result for names whose real world IDs are known but empty, so every such
     * Name gets the same instance.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Writes a Name to dst. Call readObject on the results to recreate the Name.
     */
    @Override
    protected void writeObject(ByteOutput dst, Name name) {
        assert name != null;
        int flags = 0;

        // A non-fielded name is treated as one field, so every per-field loop and the
        // translationCount * fieldCount sizing still apply.
        int fieldCount = 1;
        String[] data = null;
        FieldType[] fieldTypes = null;
        String[] normalizedData = null;

        int translationCount = 0;
        LanguageCode[] translationOrigins = null;

        String[] completedData = null;
        String[] latnData = null;
        Span[][] spans = null;

        // A null fielded array selects the single-string layout; otherwise every field is written
        // and IS_FIELDED is set.
        data = name.getFieldedData();

        if (data == null) {
            data = new String[] { name.getData() };
            // Each optional layer depends on the one before it. Latn data is collected only when
            // normalized data exists, and completed data, translation origins and spans only when
            // latn data exists.
            if (name.haveNormalizedData()) {
                normalizedData = new String[] {name.getNormalizedData()};
                if (name.haveLatnData()) {
                    latnData = name.readLatnDataAlternatives();
                    // In the single-field case the number of latn alternatives defines
                    // translationCount. For example, three alternatives give translationCount 3
                    // and require completed and span arrays of length 3.
                    translationCount = latnData.length;
                    assert translationCount > 0;

                    if (name.haveCompletedData()) {
                        completedData = name.readCompletedDataAlternatives();
                    }
                    translationOrigins = name.getTranslationOriginAlternatives();
                    spans = name.getTokenSpanAlternatives();
                }
            }
        } else {
            flags |= IS_FIELDED;
            fieldCount = data.length;
            assert fieldCount > 0;

            normalizedData = name.getFieldedNormalizedData();
            fieldTypes = name.getFieldTypes();

            if (normalizedData != null) {
                latnData = name.getFieldedLatnData();
                if (latnData != null) {
                    // Fielded names carry at most one translation and never translation origins or
                    // spans. buildName throws on a fielded stream that breaks this.
                    translationCount = 1;

                    completedData = name.getFieldedCompletedData();
                }
            }
        }

        if (name.isPrimary()) {
            flags |= IS_PRIMARY;
        }

        // The flags mirror which arrays are non-null. The asserts check the lengths the reader
        // will allocate from fieldCount and translationCount, and they run only when assertions
        // are enabled.
        if (normalizedData != null) {
            flags |= HAVE_NORMALIZED_DATA;
            assert normalizedData.length == fieldCount;
        }
        if (fieldTypes != null) {
            flags |= HAVE_FIELD_TYPES;
            assert fieldTypes.length == fieldCount;
        }
        if (translationOrigins != null) {
            flags |= HAVE_TRANSLATION_ORIGINS;
            assert translationOrigins.length == translationCount;
        }
        if (latnData != null) {
            flags |= HAVE_LATN_DATA;
            assert normalizedData != null;
            assert latnData.length == translationCount * fieldCount;
        }
        if (completedData != null) {
            flags |= HAVE_COMPLETED_DATA;
            assert normalizedData != null;
            assert completedData.length == translationCount * fieldCount;
        }
        if (spans != null) {
            flags |= HAVE_SPANS;
            assert spans.length == translationCount * fieldCount;
        }

        Transliteration[] transliterations = name.getTransliterations();

        // A null array means the real world IDs are unknown; an empty array sets neither flag.
        String[] realWorldIds = name.getRealWorldIds();
        if (realWorldIds == null) {
            flags |= UNKNOWN_REAL_WORLD_IDS;
        } else if (realWorldIds.length > 0) {
            flags |= NONEMPTY_REAL_WORLD_IDS;
        }
        if (transliterations != null) {
            if (transliterations.length > 0) {
                flags |= HAVE_TRANSLITERATIONS;
            } else {
                // An empty transliteration array is dropped, so nothing is written and it reads
                // back as null rather than as an empty array.
                transliterations = null;
            }
        }
        if (name.hasGender()) {
            flags |= HAS_GENDER_DATA;
        }

        // This order is the byte layout. It must match readObject step for step, because the
        // stream holds no field tags.
        writeHeader(dst, name, flags, fieldCount, translationCount);
        writeFields(dst, fieldCount, data, fieldTypes, normalizedData);
        writeAlternatives(dst, translationCount, fieldCount, translationOrigins,
                normalizedData, completedData, latnData, spans);

        // Only a non-empty list is written; the unknown and empty cases are carried by the flags
        // alone.
        if ((flags & NONEMPTY_REAL_WORLD_IDS) != 0) {
            writeRealWorldIds(dst, realWorldIds);
        }
        if (transliterations != null) {
            writeTransliterations(dst, transliterations);
        }
    }

    /**
     * Writes the fixed-position prefix: several ints, then five strings. The gender int is present
     * only when the name has a gender, and the reader learns this from HAS_GENDER_DATA.
     */
    private static void writeHeader(ByteOutput dst, Name name, int flags,
                                    int fieldCount, int translationCount) {
        dst.writeInt(VERSION);
        dst.writeInt(flags);

        dst.writeInt(fieldCount);
        dst.writeInt(translationCount);

        dst.writeInt(name.getEntityType());
        // Languages are stored as numeric language IDs and the script as its ISO 15924 numeric
        // code. readObject maps them back with lookupByLanguageID and lookupByNumeric.
        dst.writeInt(name.getLanguage().languageID());
        dst.writeInt(name.getLanguageOfOrigin().languageID());
        dst.writeInt(name.derivedLanguageOfOrigin().languageID());
        dst.writeInt(name.getScript().numeric());
        writeGender(dst, name.getGender());

        // With an empty default, a null or empty UID, entity UID, extra or region string is
        // written as a null string.
        writeDefaultString(dst, name.getUID(), "");
        writeDefaultString(dst, name.getEntityUID(), "");
        writeDefaultString(dst, name.getExtra(), "");

        writeDefaultString(dst, name.getRegionOfOrigin(), "");
        writeDefaultString(dst, name.derivedRegionOfOrigin(), "");
    }

    /**
     * Reads a Name from src and returns it.
     */
    @Override
    protected Name readObject(ByteInput src) {
        // Reads the layout produced by writeObject in the same order. The version check comes
        // first so that a foreign byte array fails at once instead of being misparsed.
        int version = src.readInt();
        if (version != VERSION) {
            throw new RuntimeException("Version mismatch between serialized Name and deserializer. "
                    + "Serialized Name version: " + version
                    + ", Deserializer version: " + VERSION
                    + " (Or perhaps this isn't a serialized Name at all!)");
        }

        int flags = src.readInt();
        int fieldCount = src.readInt();
        assert fieldCount > 0;
        // A non-fielded stream must declare exactly one field.
        assert (flags & IS_FIELDED) != 0 || fieldCount == 1;
        int translationCount = src.readInt();
        assert translationCount >= 0;

        int entityType = src.readInt();
        LanguageCode language = LanguageCode.lookupByLanguageID(src.readInt());
        LanguageCode originalLanguageOfOrigin = LanguageCode.lookupByLanguageID(src.readInt());
        LanguageCode derivedLanguageOfOrigin = LanguageCode.lookupByLanguageID(src.readInt());
        ISO15924 script = ISO15924.lookupByNumeric(src.readInt());

        // Gender sits between the script and the strings because writeHeader writes it there.
        // Reading it when none was written would shift every later value.
        ExplicitGender gender = ((flags & HAS_GENDER_DATA) != 0) ? readGender(src) : null;

        String uid = src.readString();
        String entityUid = src.readString();
        String extra = src.readString();

        String originalRegionOfOrigin = src.readString();
        String derivedRegionOfOrigin = src.readString();

        // Whether each array here is null or allocated tells readFields and readAlternatives which
        // values to consume, so the allocations must follow the flags exactly.
        String[] data = new String[fieldCount];

        FieldType[] types = null;
        if ((flags & HAVE_FIELD_TYPES) != 0) {
            types = new FieldType[fieldCount];
        }

        String[] normalized = null;
        if ((flags & HAVE_NORMALIZED_DATA) != 0) {
            normalized = new String[fieldCount];
        }

        // Must run before readAlternatives, which uses normalized[i] as the default for completed
        // and latn strings.
        readFields(src, fieldCount, data, types, normalized);

        LanguageCode[] translationOrigin = null;
        String[] completed = null;
        String[] latn = null;
        Span[][] spans = null;

        if ((flags & HAVE_TRANSLATION_ORIGINS) != 0) {
            assert translationCount > 0;
            translationOrigin = new LanguageCode[translationCount];
        }
        if ((flags & HAVE_COMPLETED_DATA) != 0) {
            assert normalized != null;
            assert translationCount > 0;
            // Alternatives are flat arrays indexed translation-major. With 2 fields and 3
            // translations there are 6 slots, and field i of translation j sits at i + j * 2.
            completed = new String[translationCount * fieldCount];
        }
        if ((flags & HAVE_LATN_DATA) != 0) {
            assert normalized != null;
            assert translationCount > 0;
            latn = new String[translationCount * fieldCount];
        }
        if ((flags & HAVE_SPANS) != 0) {
            assert translationCount > 0;
            spans = new Span[translationCount * fieldCount][];
        }

        readAlternatives(src, translationCount, fieldCount, translationOrigin,
                normalized, completed, latn, spans);

        // With neither flag set the IDs are known but empty, giving the shared empty array; the
        // UNKNOWN flag gives null.
        String[] realWorldIds = EMPTY_STRING_ARRAY;
        if ((flags & NONEMPTY_REAL_WORLD_IDS) != 0) {
            realWorldIds = readRealWorldIds(src);
        } else if ((flags & UNKNOWN_REAL_WORLD_IDS) != 0) {
            realWorldIds = null;
        }

        Transliteration[] translit = null;
        if ((flags & HAVE_TRANSLITERATIONS) != 0) {
            translit = readTransliterations(src);
        }

        return buildName(flags, fieldCount, translationCount, entityType, gender, language,
                originalLanguageOfOrigin, derivedLanguageOfOrigin, originalRegionOfOrigin,
                derivedRegionOfOrigin, script, uid, entityUid, extra, data, types,
                normalized, translationOrigin, completed, latn, spans, realWorldIds, translit);
    }

    /**
     * Rebuilds the Name by creating a NameBuilder from the raw data, applying the header values,
     * and then setting the optional layers on the built Name. Fielded and single-string names use
     * separate setters. Fielded data with more than one translation, or with spans, is rejected
     * with a RuntimeException.
     */
    private static Name buildName(int flags, int fieldCount, int translationCount,
                                  int entityType, ExplicitGender gender, LanguageCode language,
                                  LanguageCode originalLanguageOfOrigin, LanguageCode derivedLanguageOfOrigin,
                                  String originalRegionOfOrigin, String derivedRegionOfOrigin,
                                  ISO15924 script, String uid, String entityUid, String extra,
                                  String[] data, FieldType[] types, String[] normalized,
                                  LanguageCode[] translationOrigin, String[] completed,
                                  String[] latn, Span[][] spans, String[] realWorldIds,
                                  Transliteration[] transliterations) {
        NameBuilder builder;

        if ((flags & IS_FIELDED) != 0) {
            builder = NameBuilder.fieldedData(data);
            if (types != null) {
                builder = builder.fieldTypes(types);
            }
        } else {
            // Sanity check from the binary data
            if (types != null && (types[0] != FieldType.UNKNOWN)) {
                throw new RuntimeException("unexpected fieldtype: " + types[0]);
            }
            // Single-string names use only data[0], since fieldCount is 1 here.
            builder = NameBuilder.data(data[0]);
        }
        // All header values go in through one unsafeFastSetup call. Gender may be null when the
        // stream carried none.
        Name name = builder.unsafeFastSetup(entityType, script, language, originalLanguageOfOrigin,
                derivedLanguageOfOrigin, originalRegionOfOrigin, derivedRegionOfOrigin)
                .gender(gender)
                .uid(uid)
                .entityUid(entityUid)
                .extra(extra).build();

        // Primary status and transliterations are applied to the built Name, not through the
        // builder.
        name.setPrimary((flags & IS_PRIMARY) != 0);
        if (transliterations != null) {
            name.setTransliterations(transliterations);
        }

        // Set in both layouts, possibly to null; only single-string streams ever carry translation
        // origins.
        name.setTranslationOriginAlternatives(translationOrigin);
        if ((flags & IS_FIELDED) != 0) {
            if (normalized != null) {
                name.setFieldedNormalizedData(normalized);
            }
            if (completed != null) {
                // Fielded completed and latn setters take one value per field, so only
                // translationCount 1 matches their length of fieldCount.
                if (translationCount == 1) {
                    name.setFieldedCompletedData(completed);
                } else {
                    throw new RuntimeException("Fielded name with multiple translations!");
                }
            }
            if (latn != null) {
                if (translationCount == 1) {
                    name.setFieldedLatnData(latn);
                } else {
                    throw new RuntimeException("Fielded name with multiple translations!");
                }
            }
            if (spans != null) {
                throw new RuntimeException("Fielded name with token spans!");
            }
        } else {
            if (normalized != null) {
                name.setNormalizedData(normalized[0]);
            }
            if (completed != null) {
                // Single-string alternatives are passed as the whole flat array, with one entry
                // per translation.
                name.writeCompletedDataAlternatives(completed);
            }
            if (latn != null) {
                name.writeLatnDataAlternatives(latn);
            }
            if (spans != null) {
                name.setTokenSpanAlternatives(spans);
            }
        }

        // null marks unknown real world IDs; an empty array marks none.
        name.setRealWorldIds(realWorldIds);

        return name;
    }

    // *** BEGIN PLATFORM-INDEPENDENT SERIALIZATION CODE ***

    /*
    These methods output Names in a platform-independent way. If you wish to alter them, be careful
    about exactly what you read and write, and make sure that this code remains compatible
    with previous versions of itself.
    */

    private static void writeFields(ByteOutput dst, int fieldCount, String[] data,
                                    FieldType[] fieldTypes, String[] normalized) {
        // For each field this writes the raw string, then the field-type number if types exist,
        // then the normalized string relative to the raw one. readFields consumes the same items
        // in the same order.
        for (int i = 0; i < fieldCount; ++i) {
            assert data[i] != null;
            dst.writeString(data[i]);
            if (fieldTypes != null) {
                dst.writeInt(fieldTypes[i].number());
            }
            if (normalized != null) {
                // A normalized value equal to the raw field is stored as null and restored to the
                // raw field on read.
                writeDefaultString(dst, normalized[i], data[i]);
            }
        }
    }

    private static void readFields(ByteInput src, int fieldCount, String[] data,
                                   FieldType[] fieldTypes, String[] normalized) {
        for (int i = 0; i < fieldCount; ++i) {
            data[i] = src.readString();
            assert data[i] != null;
            if (fieldTypes != null) {
                fieldTypes[i] = FieldType.lookupByNumber(src.readInt());
            }
            if (normalized != null) {
                normalized[i] = readDefaultString(src, data[i]);
            }
        }
    }

    private static void writeAlternatives(ByteOutput dst, int tlen, int flen,
            LanguageCode[] translationOrigin, String[] normalized, String[] completed,
            String[] latn, Span[][] spans) {
        // For each translation the origin language ID comes first. Then, for each field, it writes
        // the completed string, the latn string and the span list, each only when its array
        // exists.
        for (int j = 0; j < tlen; ++j) {
            if (translationOrigin != null) {
                dst.writeInt(translationOrigin[j].languageID());
            }
            for (int i = 0; i < flen; ++i) {
                int k = i + j * flen;
                if (completed != null) {
                    // Completed and latn strings default to the normalized value of the same
                    // field, so an alternative equal to it costs only a null string.
                    writeDefaultString(dst, completed[k], normalized[i]);
                }
                if (latn != null) {
                    writeDefaultString(dst, latn[k], normalized[i]);
                }
                if (spans != null) {
                    writeTokenSpans(dst, spans[k]);
                }
            }
        }
    }

    private static void readAlternatives(ByteInput src, int tlen, int flen,
            LanguageCode[] translationOrigin, String[] normalized, String[] completed,
            String[] latn, Span[][] spans) {
        for (int j = 0; j < tlen; ++j) {
            if (translationOrigin != null) {
                translationOrigin[j] = LanguageCode.lookupByLanguageID(src.readInt());
            }
            for (int i = 0; i < flen; ++i) {
                int k = i + j * flen;
                if (completed != null) {
                    completed[k] = readDefaultString(src, normalized[i]);
                }
                if (latn != null) {
                    latn[k] = readDefaultString(src, normalized[i]);
                }
                if (spans != null) {
                    spans[k] = readTokenSpans(src);
                }
            }
        }
    }

    /**
     * Writes the count, then each ID. It is only called with a non-empty array, and
     * readRealWorldIds asserts that the count is positive.
     */
    private static void writeRealWorldIds(ByteOutput dst, String[] realWorldIds) {
        int len = realWorldIds.length;
        assert len > 0;
        dst.writeInt(len);
        for (String id : realWorldIds) {
            dst.writeString(id);
        }
    }

    /**
     * Read deserialized real world IDs alignment.
     * @param src the source
     * @return the unpacked encoded value
     */
    private static String[] readRealWorldIds(ByteInput src) {
        int len = src.readInt();
        assert len > 0;
        String[] rv = new String[len];
        for (int i = 0; i < len; ++i) {
            String s = src.readString();
            assert s != null;
            rv[i] = s;
        }
        return rv;
    }

    /**
     * Each entry is three values: the scheme's native code, the script's numeric code and the
     * text. readTransliterations maps them back through TransliterationScheme and ISO15924.
     */
    private static void writeTransliterations(ByteOutput dst, Transliteration[] translit) {
        int len = translit.length;
        assert len > 0;
        dst.writeInt(len);
        for (Transliteration t : translit) {
            dst.writeInt(t.getScheme().getNativeCode());
            dst.writeInt(t.getScript().numeric());
            dst.writeString(t.getTransliteration());
        }
    }

    private static Transliteration[] readTransliterations(ByteInput src) {
        int len = src.readInt();
        assert len > 0;
        Transliteration[] rv = new Transliteration[len];
        for (int i = 0; i < len; ++i) {
            TransliterationScheme scheme =
                    TransliterationScheme.getObjectByBT_Xlit_Scheme(src.readInt());
            ISO15924 script = ISO15924.lookupByNumeric(src.readInt());
            String translit = src.readString();
            assert translit != null;
            rv[i] = new Transliteration(scheme, script, translit);
        }
        return rv;
    }

    /**
     * Only start and end are written, so a span read back keeps the Span defaults for fromDict,
     * field type, surname reading, string and origin. A zero-length list is allowed here, unlike
     * for real world IDs and transliterations.
     */
    private static void writeTokenSpans(ByteOutput dst, Span[] spans) {
        int len = spans.length;
        dst.writeInt(len);
        for (Span s : spans) {
            dst.writeInt(s.getStart());
            dst.writeInt(s.getEnd());
        }
    }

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

    // *** BEGIN MEMORY SAVING HACK ***

    /*
    Normalized data is often the same as the actual data, so we don't need to write it twice. To
    save memory (but not speed), a string equal to its default is written as null and restored
    to the default when read.
    */

    private static void writeDefaultString(ByteOutput dst, String str, String defaultString) {
        // Null and a value equal to the default both become a null marker, so the reader cannot
        // tell them apart and returns the default for both.
        if (str != null && !str.equals(defaultString)) {
            dst.writeString(str);
        } else {
            dst.writeString(null);
        }
    }

    private static String readDefaultString(ByteInput src, String defaultString) {
        String str = src.readString();
        if (str == null) {
            return defaultString;
        }
        return str;
    }

    /**
     * Writes the enum ordinal, or nothing for null. readGender indexes values() with it, so
     * reordering or removing ExplicitGender constants changes what existing bytes decode to.
     */
    private static void writeGender(ByteOutput dst, ExplicitGender gender) {
        if (gender != null) {
            dst.writeInt(gender.ordinal());
        }
    }

    private static ExplicitGender readGender(ByteInput src) {
        int genderInt = src.readInt();
        ExplicitGender[] genders = ExplicitGender.values();
        // An int outside the range of values() throws ArrayIndexOutOfBoundsException here.
        return genders[genderInt];
    }

}
