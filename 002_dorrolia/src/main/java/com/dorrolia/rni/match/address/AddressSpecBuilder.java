package com.dorrolia.rni.match.address;

import com.dorrolia.rni.addresses.jpostal.AddressOperator;
import com.dorrolia.rni.addresses.jpostal.ParsedComponent;
import com.dorrolia.shaded.com.google.common.base.Strings;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Builder for {@link AddressSpec}s.
 * <p>
 * The {@link #put} methods put a value in for a field, given either as an
 * {@link AddressField} or by name. Names that are not known fields are kept
 * as extra fields. This class also provides explicit setters for the
 * known {@link AddressField}s.
 */
// CHECKSTYLE:OFF
public final class AddressSpecBuilder {
    // CHECKSTYLE:ON
    private static final Pattern LEGAL_NAME = Pattern.compile("[A-Za-z]+[_A-Za-z0-9]*");

    // Setters and getters for the basic fields, by field.
    private static final Map<AddressField, BiConsumer<AddressSpecBuilder, String>> PUTTERS =
        new EnumMap<AddressField, BiConsumer<AddressSpecBuilder, String>>(AddressField.class);
    /**
     * Both maps are keyed only by the basic fields. Any other AddressField gets null from them,
     * which makes the private put throw IllegalArgumentException.
     */
    private static final Map<AddressField, Function<AddressSpecBuilder, String>> GETTERS =
        new EnumMap<AddressField, Function<AddressSpecBuilder, String>>(AddressField.class);

    static {
        PUTTERS.put(AddressField.HOUSE, (b, v) -> { b.house = v; });
        PUTTERS.put(AddressField.HOUSE_NUMBER, (b, v) -> { b.houseNumber = v; });
        PUTTERS.put(AddressField.ROAD, (b, v) -> { b.road = v; });
        PUTTERS.put(AddressField.UNIT, (b, v) -> { b.unit = v; });
        PUTTERS.put(AddressField.LEVEL, (b, v) -> { b.level = v; });
        PUTTERS.put(AddressField.STAIRCASE, (b, v) -> { b.staircase = v; });
        PUTTERS.put(AddressField.ENTRANCE, (b, v) -> { b.entrance = v; });
        PUTTERS.put(AddressField.SUBURB, (b, v) -> { b.suburb = v; });
        PUTTERS.put(AddressField.CITY_DISTRICT, (b, v) -> { b.cityDistrict = v; });
        PUTTERS.put(AddressField.CITY, (b, v) -> { b.city = v; });
        PUTTERS.put(AddressField.ISLAND, (b, v) -> { b.island = v; });
        PUTTERS.put(AddressField.STATE_DISTRICT, (b, v) -> { b.stateDistrict = v; });
        PUTTERS.put(AddressField.STATE, (b, v) -> { b.state = v; });
        PUTTERS.put(AddressField.COUNTRY_REGION, (b, v) -> { b.countryRegion = v; });
        PUTTERS.put(AddressField.COUNTRY, (b, v) -> { b.country = v; });
        PUTTERS.put(AddressField.WORLD_REGION, (b, v) -> { b.worldRegion = v; });
        PUTTERS.put(AddressField.POST_CODE, (b, v) -> { b.postCode = v; });
        PUTTERS.put(AddressField.PO_BOX, (b, v) -> { b.poBox = v; });
        // This check runs only with assertions enabled. It catches a basic field added to
        // AddressField without a matching putter here.
        assert PUTTERS.size() == AddressField.BASIC_FIELDS.length;

        GETTERS.put(AddressField.HOUSE, (b) -> b.house);
        GETTERS.put(AddressField.HOUSE_NUMBER, (b) -> b.houseNumber);
        GETTERS.put(AddressField.ROAD, (b) -> b.road);
        GETTERS.put(AddressField.UNIT, (b) -> b.unit);
        GETTERS.put(AddressField.LEVEL, (b) -> b.level);
        GETTERS.put(AddressField.STAIRCASE, (b) -> b.staircase);
        GETTERS.put(AddressField.ENTRANCE, (b) -> b.entrance);
        GETTERS.put(AddressField.SUBURB, (b) -> b.suburb);
        GETTERS.put(AddressField.CITY_DISTRICT, (b) -> b.cityDistrict);
        GETTERS.put(AddressField.CITY, (b) -> b.city);
        GETTERS.put(AddressField.ISLAND, (b) -> b.island);
        GETTERS.put(AddressField.STATE_DISTRICT, (b) -> b.stateDistrict);
        GETTERS.put(AddressField.STATE, (b) -> b.state);
        GETTERS.put(AddressField.COUNTRY_REGION, (b) -> b.countryRegion);
        GETTERS.put(AddressField.COUNTRY, (b) -> b.country);
        GETTERS.put(AddressField.WORLD_REGION, (b) -> b.worldRegion);
        GETTERS.put(AddressField.POST_CODE, (b) -> b.postCode);
        GETTERS.put(AddressField.PO_BOX, (b) -> b.poBox);
        // This is the same check for getters. A field with a putter but no getter would still be
        // rejected by put.
        assert GETTERS.size() == AddressField.BASIC_FIELDS.length;
    }

    private String house;
    private String houseNumber;
    private String road;
    private String unit;
    private String level;
    private String staircase;
    private String entrance;
    private String suburb;
    private String cityDistrict;
    private String city;
    private String island;
    private String stateDistrict;
    private String state;
    private String countryRegion;
    private String country;
    private String worldRegion;
    private String postCode;
    private String poBox;
    /**
     * Holds names that AddressField.lookup does not resolve. It stays null until the first such
     * name is put, so build may receive null.
     */
    private Map<String, String> extra;
    private String uid;

    public AddressSpecBuilder() {
        // empty
    }

    // CHECKSTYLE:OFF - no javadoc for accessors.
    @SuppressWarnings("javadocmethod")
    public String house() {
        return house;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder house(String house) {
        this.house = house;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String houseNumber() {
        return houseNumber;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder houseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String road() {
        return road;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder road(String road) {
        this.road = road;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String unit() {
        return unit;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder unit(String unit) {
        this.unit = unit;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String level() {
        return level;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder level(String level) {
        this.level = level;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String staircase() {
        return staircase;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder staircase(String staircase) {
        this.staircase = staircase;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String entrance() {
        return entrance;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder entrance(String entrance) {
        this.entrance = entrance;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String suburb() {
        return suburb;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder suburb(String suburb) {
        this.suburb = suburb;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String cityDistrict() {
        return cityDistrict;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder cityDistrict(String cityDistrict) {
        this.cityDistrict = cityDistrict;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String city() {
        return city;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder city(String city) {
        this.city = city;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String island() {
        return island;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder island(String island) {
        this.island = island;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String stateDistrict() {
        return stateDistrict;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder stateDistrict(String stateDistrict) {
        this.stateDistrict = stateDistrict;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String state() {
        return state;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder state(String state) {
        this.state = state;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String countryRegion() {
        return countryRegion;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder countryRegion(String countryRegion) {
        this.countryRegion = countryRegion;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String country() {
        return country;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder country(String country) {
        this.country = country;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String worldRegion() {
        return worldRegion;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder worldRegion(String worldRegion) {
        this.worldRegion = worldRegion;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String postCode() {
        return postCode;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder postCode(String postCode) {
        this.postCode = postCode;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String poBox() {
        return poBox;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder poBox(String poBox) {
        this.poBox = poBox;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public AddressSpecBuilder uid(String uid) {
        this.uid = uid;
        return this;
    }

    @SuppressWarnings("javadocmethod")
    public String uid() {
        return uid;
    }
    // CHECKSTYLE:ON

    /**
     * Put a value into a field.
     * @param field the field to set.
     * @param value the new value for the field. Will overwrite an existing value.
     * @return this (so that calls in sequence can be chained.)
     * @throws IllegalArgumentException for a field this builder does not support.
     */
    public AddressSpecBuilder put(AddressField field, String value) {
        // Plain put overwrites the field, including with null or an empty value.
        return put(field, value, false);
    }

    /**
     * Put a value into a named field. A name that {@link AddressField#lookup}
     * does not resolve is kept as an extra field.
     * @param name the name of the field.
     * @param value the new value for the field. Will overwrite an existing value.
     * @return this (so that calls in sequence can be chained.)
     * @throws IllegalArgumentException for a field this builder does not support.
     */
    public AddressSpecBuilder put(String name, String value) {
        return put(name, value, false);
    }

    /**
     * Put a value into a field. If the field already has a different,
     * non-empty value, the new value is joined with it, separated by a space,
     * with the new value first.
     * @param field the field to set.
     * @param value the value for the field.
     * @return this (so that calls in sequence can be chained.)
     * @throws IllegalArgumentException for a field this builder does not support.
     */
    public AddressSpecBuilder putOrAppend(AddressField field, String value) {
        return put(field, value, true);
    }

    /**
     * Put a value into a named field. If the field already has a value,
     * the new value is joined with it, separated by a space, with the new
     * value first. A name that {@link AddressField#lookup} does not resolve
     * is kept as an extra field.
     * @param name the name of the field.
     * @param value the value for the field.
     * @return this (so that calls in sequence can be chained.)
     * @throws IllegalArgumentException for a field this builder does not support.
     */
    public AddressSpecBuilder putOrAppend(String name, String value) {
        return put(name, value, true);
    }

    // 2 helpers for put to provide workalike for putOrAppend and put.
    private AddressSpecBuilder put(AddressField field, String value, boolean append) {
        Function<AddressSpecBuilder, String> getter = GETTERS.get(field);
        BiConsumer<AddressSpecBuilder, String> putter = PUTTERS.get(field);
        // Both lookups must succeed. A field that is not among the basic fields has neither a
        // getter nor a putter.
        if (getter == null || putter == null) {
            throw new IllegalArgumentException(String.format("AddressSpecBuilder does not support %s", field));
        }
        String val = value;
        String existing = getter.apply(this);
        if (append) {
            // An empty or null existing value is simply replaced. An equal value is left as is, so
            // appending "Main" to "Main" stays "Main". Otherwise the new value goes first:
            // existing "Main", value "St" gives "St Main".
            if (!Strings.isNullOrEmpty(existing) && !existing.equals(val)) {
                val += ' ' + existing;
            }
        }
        putter.accept(this, val);
        return this;
    }

    private AddressSpecBuilder put(String name, String value, boolean append) {
        // A name that does not resolve to a field goes to extra. This is a looser rule than
        // putOrAppend(AddressField, ...).
        AddressField field = AddressField.lookup(name);
        if (field == null) {
            if (extra == null) {
                extra = new HashMap<String, String>();
            }
            String val = value;
            // For extra fields, the value is joined whenever the key is present, even if the
            // existing value is equal or empty. Existing "x", value "x" gives "x x".
            if (append && extra.containsKey(name)) {
                val += ' ' + extra.get(name);
            }
            extra.put(name, val);
        } else {
            // A resolved name follows the AddressField rules, including the check for equal or
            // empty values.
            put(field, value, append);
        }
        return this;
    }

    /**
     * Build an {@link AddressSpec}.
     * @return  a new {@link AddressSpec}.
     */
    public AddressSpec build() {
        // The argument order must match the AddressSpec constructor parameters one for one. Every
        // argument is a String apart from extra, so the compiler catches few slips.
        return new AddressSpec(house, houseNumber, road,
                       unit, level, staircase, entrance,
                        suburb, cityDistrict, city, island,
                        stateDistrict, state,
                        countryRegion, country, worldRegion, postCode,
                        poBox, extra, uid);
    }

    /**
     * Extend the builder with the fields of a formatted address.
     * The format is one or more of <code>field name</code> &lt; <code>value of field</code> >.
     * Values may contain %XX hex escapes. Fields are applied from last to first,
     * so an earlier field overwrites a later one of the same name.
     * @param str string to parse.
     * @return this builder with any extracted values.
     */
    public AddressSpecBuilder fromString(String str) {
        // The -1 limit keeps trailing empty strings. After the last '>' there is always one more
        // element, which must be blank. For example, "city<Boston> state<MA>" splits into
        // "city<Boston", " state<MA" and "". An empty input yields only the blank piece, so
        // nothing is set.
        String[] fields = str.split(">", -1);
        // Text after the final '>' has no closing bracket, so it is rejected rather than dropped.
        if (!fields[fields.length - 1].trim().isEmpty()) {
            throw new AddressFormatException("Extra text at end of address: " + fields[fields.length - 1].trim());
        }
        // The loop walks backwards and skips the trailing piece. Because put overwrites, the
        // earliest occurrence of a name is applied last and wins.
        for (int i = fields.length - 2;  i >= 0; --i) {
            String f = fields[i];
            String[] data = f.split("<", -1);
            // Each piece must hold exactly one '<'. A stray '>' with nothing before it gives an
            // empty piece with no '<', which is reported as missing.
            if (data.length != 2) {
                if (data.length > 2) {
                    throw new AddressFormatException("Extra '<' in field: " + f.trim() + ">");
                } else {
                    throw new AddressFormatException("Missing '<' in field: " + f.trim() + ">");
                }
            }
            // Whitespace around the name is trimmed, but the value after '<' is kept verbatim,
            // including any spaces.
            String name = data[0].trim();
            // A name must start with a letter and may continue with letters, digits and
            // underscores, so "2nd" or "a-b" is rejected.
            if (!LEGAL_NAME.matcher(name).matches()) {
                throw new AddressFormatException("Bad field name: " + name);
            }
            // Splitting on '%' leaves the text before the first escape in values[0]. Each later
            // piece begins with two hex digits. For example, "a%20b" splits into "a" and "20b",
            // which decodes to "a b". A literal '%' must be written as "%25".
            String[] values = data[1].split("%", -1);
            if (values.length > 1) {
                StringBuilder sb = new StringBuilder(values[0]);
                for (int j = 1; j < values.length; ++j) {
                    String v = values[j];
                    // A '%' needs two following characters, so "ab%4" or a trailing '%' fails.
                    if (v.length() < 2) {
                        throw new AddressFormatException("Truncated hex escape sequence at end of: " + data[1]);
                    }
                    // Character.digit also accepts non-ASCII digits that it can read in radix 16.
                    int d0 = Character.digit(v.charAt(0), 16);
                    int d1 = Character.digit(v.charAt(1), 16);
                    if (d0 < 0 || d1 < 0) {
                        throw new AddressFormatException("Bad hex escape sequence: %" +  v.substring(0, 2));
                    }
                    // Each escape yields one char from 0 to 255. "%41" gives 'A'. Characters above
                    // 255 cannot be expressed through an escape and must appear literally.
                    sb.append((char)(d0 * 16 + d1));
                    sb.append(v.substring(2));
                }
                // Unknown names become extra fields here, as with put(String, String).
                put(name,  sb.toString());
            } else {
                put(name, data[1]);
            }
        }
        return this;
    }

    /**
     * Parse a free-form address with libpostal. Components with the same
     * label are joined with {@link #putOrAppend(String, String)}.
     * @param str string to parse.
     * @return an AddressSpecBuilder in which we have parsed the address.
     */
    public static AddressSpecBuilder parse(String str) {
        AddressSpecBuilder rv = new AddressSpecBuilder();
        // Libpostal may return several components with the same label. putOrAppend joins them
        // rather than letting the last one win.
        for (ParsedComponent c : libpostalParse(str)) {
            rv.putOrAppend(c.getLabel(), c.getValue());
        }
        return rv;
    }

    // Runs the libpostal address parser.
    static ParsedComponent[] libpostalParse(String str) {
        // This is package-private and static, so the parser call stays in one place. Each call
        // creates a fresh builder.
        return AddressOperator.getInstance().parseAddress(str);
    }
}
