/*
 * Converts an AddressSpec to a versioned binary form and back. writeObject writes the version, a
 * flags word, the uid and the extra map. It then writes a bitfield of the basic fields that are
 * present, followed by their strings, and for a complete spec a second bitfield followed by
 * normalized value lists. readObject sends version 1 to a fixed-order reader, decodes version 2 by
 * bit position, and throws for any other version. Bit positions come from the order of
 * STORED_FIELDS, so readers and writers must agree on that order.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Serializer;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class AddressSerializer extends Serializer<AddressSpec> {
    /**
     * The value writeObject always emits; readObject accepts only this value or ORIGINAL_VERSION.
     */
    private static final int VERSION = 2;

    /**
     * Original version of this serialized form. Supported for backwards compatibility.
     */
    private static final int ORIGINAL_VERSION = 1;

    /**
     * Set in the flags word when the spec is complete; it tells the reader that a
     * normalized-fields section follows the basic fields.
     */
    private static final int IS_COMPLETE = 0x1;

    /**
     * A field's index here is its bit position in both bitfields: HOUSE_NUMBER is bit 0 (value 1),
     * ROAD bit 1 (value 2), CITY bit 2 (value 4). Reordering or inserting entries would make
     * existing serialized data decode into the wrong fields.
     */
    private static final AddressField[] STORED_FIELDS = {
            AddressField.HOUSE_NUMBER, AddressField.ROAD,
            AddressField.CITY, AddressField.STATE, AddressField.POST_CODE, AddressField.POST_CODE_PATH,
            AddressField.UNIT,
            AddressField.PO_BOX,
            AddressField.COUNTRY, AddressField.SUBURB, AddressField.HOUSE, AddressField.LEVEL,
            AddressField.ENTRANCE, AddressField.STAIRCASE, AddressField.ISLAND,
            AddressField.CITY_DISTRICT, AddressField.STATE_DISTRICT, AddressField.COUNTRY_REGION,
            AddressField.WORLD_REGION
    };

    static {
        // Checked only when assertions are enabled; it ensures every AddressField has a bit. With
        // 19 entries the highest bit is 18, so a bitfield stays positive, as the reader's
        // `fieldBits > 0` loop requires.
        assert STORED_FIELDS.length == AddressField.values().length;
    }

    /**
     * Only these fields' original values are written; other fields come back only through the
     * normalized section.
     */
    private static final Set<AddressField> BASIC_FIELDS = EnumSet.copyOf(Arrays.asList(AddressField.BASIC_FIELDS));

    private static final Set<AddressField> ALL_FIELDS = EnumSet.allOf(AddressField.class);

    /**
     * Returns a bitfield for available fields among {@code fields}. Adds non-null values of those fields to {@code values}.
     */
    private static <T> int collectFields(Set<AddressField> fields, List<T> values, Function<AddressField, T> getter) {
        int fieldBits = 0;
        int bit = 1;
        // The bit advances for every stored field, even skipped ones, so positions stay fixed. For
        // example, if only ROAD and CITY have values, the result is 2|4 = 6 and values holds them
        // in ROAD, CITY order, the order the reader consumes them.
        for (AddressField f : STORED_FIELDS) {
            if (fields.contains(f)) {
                T value = getter.apply(f);
                if (value != null) {
                    fieldBits |= bit;
                    values.add(value);
                }
            }
            bit <<= 1;
        }
        return fieldBits;
    }

    @Override
    protected void writeObject(ByteOutput dst, AddressSpec addr) {
        assert addr != null;
        int flags = 0;
        if (addr.isComplete()) {
            flags |= IS_COMPLETE;
        }
        // The write order here must match the read order in readObject exactly.
        dst.writeInt(VERSION);
        dst.writeInt(flags);
        dst.writeString(addr.getUID());
        dst.writeStringMap(addr.getExtra());

        // Specified fields
        List<String> origValues = new ArrayList<>();
        // A field whose value from addr.get is null gets no bit and no string.
        dst.writeInt(collectFields(BASIC_FIELDS, origValues, addr::get));
        for (String v : origValues) {
            dst.writeString(v);
        }

        if ((flags & IS_COMPLETE) != 0) {
            // Expanded fields
            Map<AddressField, List<String>> normalized = addr.obtainCompletedAddress().normalizedFields();
            List<List<String>> normValues = new ArrayList<>();
            // Fields missing from the normalized map come back null from get, so they are left out
            // of the bitfield.
            dst.writeInt(collectFields(ALL_FIELDS, normValues, normalized::get));
            for (List<String> v : normValues) {
                dst.writeStringList(v);
            }
        }
    }

    @Override
    protected AddressSpec readObject(ByteInput src) {
        int version = src.readInt();
        if (version == ORIGINAL_VERSION) {
            return readOriginalVersionObject(src);
        }
        if (version != VERSION) {
            throw new RuntimeException("Version mismatch between serialized AddressSpec and deserializer. " +
                    "Serialized AddressSpec version: " + version + ", Deserializer version: " + VERSION +
                    " (Or perhaps this isn't a serialized AddressSpec at all!)");
        }

        int flags = src.readInt();
        String uid = src.readString();
        Map<String, String> extra = src.readStringMap();

        // Basic fields
        Map<AddressField, String> original = new EnumMap<>(AddressField.class);
        int fieldBits = src.readInt();
        // idx follows the bit being tested; the loop stops once no higher bits remain. Strings are
        // read in ascending bit order, matching the order collectFields appended them.
        for (int idx = 0; fieldBits > 0; fieldBits >>= 1, ++idx) {
            if ((fieldBits & 1) != 0) {
                original.put(STORED_FIELDS[idx], src.readString());
            }
        }

        if ((flags & IS_COMPLETE) != 0) {
            // Normalized fields
            Map<AddressField, List<String>> normalized = new EnumMap<>(AddressField.class);
            fieldBits = src.readInt();
            for (int idx = 0; fieldBits > 0; fieldBits >>= 1, ++idx) {
                if ((fieldBits & 1) != 0) {
                    normalized.put(STORED_FIELDS[idx], src.readStringList());
                }
            }
            // Only a complete spec carries normalized values, so it is rebuilt as a
            // CompleteAddressSpec.
            return new CompleteAddressSpec(original, extra, normalized, uid);
        }
        return new AddressSpec(original, extra, uid);
    }

    /**
     * Version 1 layout: 18 strings in this fixed order, then the uid, then the extra map. There
     * are no flags, no POST_CODE_PATH and no normalized data, so the spec is rebuilt through the
     * builder.
     */
    private static AddressSpec readOriginalVersionObject(ByteInput src) {
        String house = src.readString();
        String houseNumber = src.readString();
        String road = src.readString();
        String unit = src.readString();
        String level = src.readString();
        String staircase = src.readString();
        String entrance = src.readString();
        String suburb = src.readString();
        String cityDistrict = src.readString();
        String city = src.readString();
        String island = src.readString();
        String stateDistrict = src.readString();
        String state = src.readString();
        String countryRegion = src.readString();
        String country = src.readString();
        String worldRegion = src.readString();
        String postCode = src.readString();
        String poBox = src.readString();
        String uid = src.readString();
        Map<String, String> extra = src.readStringMap();
    
        AddressSpecBuilder builder = new AddressSpecBuilder()
            .house(house)
            .houseNumber(houseNumber)
            .road(road)
            .unit(unit)
            .level(level)
            .staircase(staircase)
            .entrance(entrance)
            .suburb(suburb)
            .cityDistrict(cityDistrict)
            .city(city)
            .island(island)
            .stateDistrict(stateDistrict)
            .state(state)
            .countryRegion(countryRegion)
            .country(country)
            .worldRegion(worldRegion)
            .postCode(postCode)
            .poBox(poBox)
            .uid(uid);
        // Extra entries are copied one by one into the builder after the named fields are set.
        for (Map.Entry<String, String> e : extra.entrySet()) {
            builder.put(e.getKey(), e.getValue());
        }
        return builder.build();
    }
}
