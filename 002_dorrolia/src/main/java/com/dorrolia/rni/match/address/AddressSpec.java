/*
 * Holds one postal address as eighteen standard string fields, a map of extra named values and a
 * uid, all kept in final fields set at construction. Standard fields are read through a table
 * keyed by AddressField. A lookup by name first goes through AddressField.lookup and only then
 * falls back to the extra map. As a Matchable it hands scoring back to MatchScorer, and it is
 * stored and restored through one shared AddressSerializer. It can also be turned into a
 * CompleteAddressSpec whose basic fields are normalized and tokenized in BASIC_FIELDS order.
 */
package com.dorrolia.rni.match.address;

import com.dorrolia.rni.index.AddressStringNormalizer;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.internal.AddressSerializer;
import com.dorrolia.rni.match.internal.CompleteAddressSpec;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AddressSpec")
public class AddressSpec implements Comparable<AddressSpec>, Matchable<AddressSpec> {
    /**
     * Characters that dataToString writes as a percent escape: codes 0 to 31, codes 127 to 159,
     * and '<', '>' and '%'. The first two of those delimit each value and the last starts an
     * escape, so escaping them keeps the output unambiguous.
     */
    private static final Set<Character> SPECIAL_CHAR_SET = new HashSet<>();
    /**
     * Holds one reader per AddressField and is used by get(AddressField). The static block must
     * cover every constant, or get fails with a NullPointerException for the missing one.
     */
    private static final Map<AddressField, Function<AddressSpec, String>> GETTERS = new EnumMap<>(AddressField.class);
    // Only one instance for serialization/deserialization.
    private static final AddressSerializer SERIALIZER = new AddressSerializer();
    private static final String EMPTY_STRING = "";
    /**
     * Orders null before any string and treats two nulls as equal, so comparing absent fields or
     * uids never throws.
     */
    private static final Comparator<String> NULL_SAFE_STRING_COMPARATOR = Comparator.nullsFirst(String::compareTo);
    private final String house;
    private final String houseNumber;
    private final String road;
    private final String unit;
    private final String level;
    private final String staircase;
    private final String entrance;
    private final String suburb;
    private final String cityDistrict;
    private final String city;
    private final String island;
    private final String stateDistrict;
    private final String state;
    private final String countryRegion;
    private final String country;
    private final String worldRegion;
    private final String postCode;
    private final String poBox;
    /**
     * Never null: constructors replace a null map with an empty one, and otherwise wrap the given
     * map in a read-only view rather than copying it.
     */
    private final Map<String, String> extra;
    /**
     * Compared before any address field in compareTo, and included in equals and hashCode.
     */
    private final String uid;

    static {
        GETTERS.put(AddressField.HOUSE, x -> x.house);
        GETTERS.put(AddressField.HOUSE_NUMBER, x -> x.houseNumber);
        GETTERS.put(AddressField.ROAD, x -> x.road);
        GETTERS.put(AddressField.UNIT, x -> x.unit);
        GETTERS.put(AddressField.LEVEL, x -> x.level);
        GETTERS.put(AddressField.STAIRCASE, x -> x.staircase);
        GETTERS.put(AddressField.ENTRANCE, x -> x.entrance);
        GETTERS.put(AddressField.SUBURB, x -> x.suburb);
        GETTERS.put(AddressField.CITY_DISTRICT, x -> x.cityDistrict);
        GETTERS.put(AddressField.CITY, x -> x.city);
        GETTERS.put(AddressField.ISLAND, x -> x.island);
        GETTERS.put(AddressField.STATE_DISTRICT, x -> x.stateDistrict);
        GETTERS.put(AddressField.STATE, x -> x.state);
        GETTERS.put(AddressField.COUNTRY_REGION, x -> x.countryRegion);
        GETTERS.put(AddressField.COUNTRY, x -> x.country);
        GETTERS.put(AddressField.WORLD_REGION, x -> x.worldRegion);
        GETTERS.put(AddressField.POST_CODE, x -> x.postCode);
        GETTERS.put(AddressField.PO_BOX, x -> x.poBox);
        // POST_CODE_PATH has no backing field here, so get returns null for it.
        GETTERS.put(AddressField.POST_CODE_PATH, x -> null);

        // Checked only when assertions are enabled; a missing entry would make get(field) throw a
        // NullPointerException for that field.
        assert GETTERS.size() == AddressField.values().length;

        // Control codes 0 through 31 inclusive.
        for (int i = 0; i < 32; ++i) {
            SPECIAL_CHAR_SET.add((char) i);
        }
        // Codes 127 through 159: delete and the second control range.
        for (int i = 127; i < 160; ++i) {
            SPECIAL_CHAR_SET.add((char) i);
        }
        SPECIAL_CHAR_SET.add('<');
        SPECIAL_CHAR_SET.add('%');
        SPECIAL_CHAR_SET.add('>');
    }

    /**
     * Stores each argument as given, so a null stays null. A null field counts as unbound for
     * getBoundKeys, toString and dataToString.
     */
    AddressSpec(String house,
                String houseNumber,
                String road,
                String unit,
                String level,
                String staircase,
                String entrance,
                String suburb,
                String cityDistrict,
                String city,
                String island,
                String stateDistrict,
                String state,
                String countryRegion,
                String country,
                String worldRegion,
                String postCode,
                String poBox,
                Map<String, String> extra,
                String uid) {

        this.house = house;
        this.houseNumber = houseNumber;
        this.road = road;
        this.unit = unit;
        this.level = level;
        this.staircase = staircase;
        this.entrance = entrance;
        this.suburb = suburb;
        this.cityDistrict = cityDistrict;
        this.city = city;
        this.island = island;
        this.stateDistrict = stateDistrict;
        this.state = state;
        this.countryRegion = countryRegion;
        this.country = country;
        this.worldRegion = worldRegion;
        this.postCode = postCode;
        this.poBox = poBox;
        this.extra = extra == null ? Collections.emptyMap() : Collections.unmodifiableMap(extra);
        this.uid = uid;
    }

    /**
     * Any field missing from data becomes null, and data itself must not be null. A POST_CODE_PATH
     * entry is ignored because no field stores it.
     */
    public AddressSpec(Map<AddressField, String> data, Map<String, String> extra, String uid) {
        this.house = data.get(AddressField.HOUSE);
        this.houseNumber = data.get(AddressField.HOUSE_NUMBER);
        this.road = data.get(AddressField.ROAD);
        this.unit = data.get(AddressField.UNIT);
        this.level = data.get(AddressField.LEVEL);
        this.staircase = data.get(AddressField.STAIRCASE);
        this.entrance = data.get(AddressField.ENTRANCE);
        this.suburb = data.get(AddressField.SUBURB);
        this.cityDistrict = data.get(AddressField.CITY_DISTRICT);
        this.city = data.get(AddressField.CITY);
        this.island = data.get(AddressField.ISLAND);
        this.stateDistrict = data.get(AddressField.STATE_DISTRICT);
        this.state = data.get(AddressField.STATE);
        this.countryRegion = data.get(AddressField.COUNTRY_REGION);
        this.country = data.get(AddressField.COUNTRY);
        this.worldRegion = data.get(AddressField.WORLD_REGION);
        this.postCode = data.get(AddressField.POST_CODE);
        this.poBox = data.get(AddressField.PO_BOX);
        this.extra = extra == null ? Collections.emptyMap() : Collections.unmodifiableMap(extra);
        this.uid = uid;
    }

    /**
     * Sets every field and the uid to the empty string rather than null. Such an instance
     * therefore reports all eighteen basic fields as bound, and dataToString writes each with an
     * empty value, e.g. city<>.
     */
    public AddressSpec() {
        this.house = EMPTY_STRING;
        this.houseNumber = EMPTY_STRING;
        this.road = EMPTY_STRING;
        this.unit = EMPTY_STRING;
        this.level = EMPTY_STRING;
        this.staircase = EMPTY_STRING;
        this.entrance = EMPTY_STRING;
        this.suburb = EMPTY_STRING;
        this.cityDistrict = EMPTY_STRING;
        this.city = EMPTY_STRING;
        this.island = EMPTY_STRING;
        this.stateDistrict = EMPTY_STRING;
        this.state = EMPTY_STRING;
        this.countryRegion = EMPTY_STRING;
        this.country = EMPTY_STRING;
        this.worldRegion = EMPTY_STRING;
        this.postCode = EMPTY_STRING;
        this.poBox = EMPTY_STRING;
        this.extra = Collections.emptyMap();
        this.uid = EMPTY_STRING;
    }

    public String getHouse() {
        return this.house;
    }

    @XmlElement(defaultValue = "", name = "houseNumber")
    public String getHouseNumber() {
        return this.houseNumber;
    }

    @XmlElement(defaultValue = "", name = "road")
    public String getRoad() {
        return this.road;
    }

    @XmlElement(defaultValue = "", name = "unit")
    public String getUnit() {
        return this.unit;
    }

    public String getLevel() {
        return this.level;
    }

    public String getStaircase() {
        return this.staircase;
    }

    public String getEntrance() {
        return this.entrance;
    }

    public String getSuburb() {
        return this.suburb;
    }

    public String getCityDistrict() {
        return this.cityDistrict;
    }

    @XmlElement(defaultValue = "", name = "city")
    public String getCity() {
        return this.city;
    }

    public String getIsland() {
        return this.island;
    }

    public String getStateDistrict() {
        return this.stateDistrict;
    }

    @XmlElement(defaultValue = "", name = "state")
    public String getState() {
        return this.state;
    }

    public String getCountryRegion() {
        return this.countryRegion;
    }

    @XmlElement(defaultValue = "", name = "country")
    public String getCountry() {
        return this.country;
    }

    public String getWorldRegion() {
        return this.worldRegion;
    }

    @XmlElement(defaultValue = "", name = "postCode")
    public String getPostCode() {
        return this.postCode;
    }

    public String getPoBox() {
        return this.poBox;
    }

    /**
     * Additional fields that are not standard address fields.
     */
    public Map<String, String> getExtra() {
        return this.extra;
    }

    @XmlElement(defaultValue = "", name = "uid")
    @Override
    public String getUID() {
        return this.uid;
    }

    public String get(AddressField field) {
        // A null field finds no reader, and the call throws NullPointerException.
        return GETTERS.get(field).apply(this);
    }

    public ISO15924 getScript(AddressField field) {
        // The field is not consulted: every field reports Latin script, just as the two language
        // methods below report English for every field.
        return ISO15924.Latn;
    }

    public LanguageCode getLanguage(AddressField field) {
        return LanguageCode.ENGLISH;
    }

    public LanguageCode getLanguageOfOrigin(AddressField field) {
        return LanguageCode.ENGLISH;
    }

    public String get(String name) {
        // Canonical names and their underscore aliases resolve to a field, e.g. both houseNumber
        // and house_number. Only other names reach the extra map, and a name found in neither
        // gives null.
        AddressField field = AddressField.lookup(name);
        if (field == null) {
            return extra.get(name);
        }
        return get(field);
    }

    @Override
    public MatchScorer.Scorer<AddressSpec> getScorer(MatchScorer scorer, boolean includeDebugInfo) {
        // The scorer builds an address scorer around this instance, so scoring logic stays in
        // MatchScorer.
        return scorer.getAddressScorer(this, includeDebugInfo);
    }

    @Override
    public MatchScorer.Result<AddressSpec> getResult(MatchScorer scorer, AddressSpec target, boolean includeDebugInfo)
            throws NameMatchingException {
        // Passes this as the first argument of the scorer's address overload.
        return scorer.getResult(this, target, includeDebugInfo);
    }

    @Override
    public int compareTo(AddressSpec that) {
        if (this == that) {
            return 0;
        }

        // The uid decides first: e.g. uid a against uid b is negative whatever the fields hold,
        // and a null uid sorts before any other.
        int rv = NULL_SAFE_STRING_COMPARATOR.compare(this.uid, that.uid);
        if (rv != 0) {
            return rv;
        }

        // Compare field by field in BASIC_FIELDS order.
        for (AddressField f : AddressField.BASIC_FIELDS) {
            String mine = get(f);
            String theirs = that.get(f);
            // Fields compare in BASIC_FIELDS order, so a difference in worldRegion outranks one in
            // country, which outranks one in city.
            rv = NULL_SAFE_STRING_COMPARATOR.compare(mine, theirs);
            if (rv != 0) {
                return rv;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder rv = new StringBuilder();

        for (AddressField f : AddressField.BASIC_FIELDS) {
            String v = get(f);
            if (v != null) {
                // Lists non-null basic fields in BASIC_FIELDS order, e.g. country France and city
                // Paris give country='France', city='Paris'.
                rv.append(f.name + "='" + v + "', ");
            }
        }

        for (Map.Entry<String, String> e : extra.entrySet()) {
            // Extra entries follow in the map's own iteration order.
            rv.append(e.getKey() + "='" + e.getValue() + "', ");
        }

        // Drops the trailing comma and space; if nothing was appended, the result is
        // AddressSpec{}.
        if (rv.length() > 2) {
            rv.setLength(rv.length() - 2);
        }

        return "AddressSpec{" + rv + "}";
    }

    public Set<String> getBoundKeys() {
        // Starts from the extra keys, then adds canonical names of non-null basic fields. An empty
        // string counts as bound, and a name used both as a field and as an extra key appears
        // once.
        Set<String> rv = new HashSet<>(extra.keySet());

        for (AddressField f : AddressField.BASIC_FIELDS) {
            String value = get(f);

            if (value != null) {
                rv.add(f.name);
            }
        }

        return rv;
    }

    private List<String> getSortedBoundKeys() {
        List<String> rv = new ArrayList<>(getBoundKeys());
        // Natural String order, e.g. city, country, road. This gives dataToString the same result
        // for the same data, whatever order the extras came in.
        rv.sort((a, b) -> a.compareTo(b));
        return rv;
    }

    @Override
    public String dataToString() {
        StringBuilder rv = new StringBuilder();

        // Each key becomes name<value>; e.g. a city of A<B gives city<A%3CB>.
        for (String name : getSortedBoundKeys()) {
            rv.append(name);
            rv.append('<');
            String value = get(name);
            // get(name) resolves a key that is also a field name or alias to that field. So an
            // extra entry under such a key, e.g. postcode while POST_CODE is unset, has to be read
            // from extra here.
            if (value == null) {
                value = extra.get(name);
            }
            for (char c : value.toCharArray()) {
                if (SPECIAL_CHAR_SET.contains(c)) {
                    // Writes a percent sign and two uppercase hex digits. Every escaped code is
                    // below 256, so two digits always suffice, e.g. a tab gives %09.
                    rv.append(String.format("%%%02X", (int) c));
                } else {
                    rv.append(c);
                }
            }
            rv.append('>');
        }

        return rv.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // AddressSpec even when all values match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AddressSpec that = (AddressSpec) o;
        // Compares every field, the extra map entry by entry, and the uid.
        return Objects.equals(house, that.house)
                && Objects.equals(houseNumber, that.houseNumber)
                && Objects.equals(road, that.road)
                && Objects.equals(unit, that.unit)
                && Objects.equals(level, that.level)
                && Objects.equals(staircase, that.staircase)
                && Objects.equals(entrance, that.entrance)
                && Objects.equals(suburb, that.suburb)
                && Objects.equals(cityDistrict, that.cityDistrict)
                && Objects.equals(city, that.city)
                && Objects.equals(island, that.island)
                && Objects.equals(stateDistrict, that.stateDistrict)
                && Objects.equals(state, that.state)
                && Objects.equals(countryRegion, that.countryRegion)
                && Objects.equals(country, that.country)
                && Objects.equals(worldRegion, that.worldRegion)
                && Objects.equals(postCode, that.postCode)
                && Objects.equals(poBox, that.poBox)
                && Objects.equals(extra, that.extra)
                && Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty values that equals compares, which keeps the two consistent.
        return Objects.hash(house, houseNumber, road, unit, level, staircase, entrance, suburb, cityDistrict, city, island, stateDistrict,
                state, countryRegion, country, worldRegion, postCode, poBox, extra, uid);
    }

    @Override
    public byte[] serialize() {
        // Uses the one shared serializer instance.
        return SERIALIZER.serialize(this);
    }

    public static byte[] serializeMultiple(AddressSpec[] addressSpecs) {
        return SERIALIZER.serializeMultiple(addressSpecs);
    }

    public static AddressSpec deserialize(byte[] bytes) {
        // Reads from the start of the array.
        return deserialize(bytes, 0);
    }

    public static AddressSpec deserialize(byte[] bytes, int offset) {
        return SERIALIZER.deserialize(bytes, offset);
    }

    public static AddressSpec[] deserializeMultiple(byte[] bytes, int length) {
        List<AddressSpec> addressSpecs = SERIALIZER.deserializeMultiple(bytes, length);
        // Copies the returned list into an array of the same size.
        return addressSpecs.toArray(new AddressSpec[addressSpecs.size()]);
    }

    public boolean isComplete() {
        return false;
    }

    public CompleteAddressSpec obtainCompletedAddress() {
        // original keeps every non-null basic field, even blank ones, while normalized gets only
        // fields with visible text. E.g. a road of two spaces is kept in original but not
        // normalized.
        Map<AddressField, String> original = new EnumMap<>(AddressField.class);
        Map<AddressField, List<String>> normalized = new EnumMap<>(AddressField.class);
        for (AddressField field : AddressField.BASIC_FIELDS) {
            String data = get(field);
            if (data != null) {
                original.put(field, data);
                if (!data.trim().isEmpty()) {
                    // The map built so far is passed in, so each field is normalized while the
                    // fields before it in BASIC_FIELDS order are already present. E.g. country and
                    // postCode are in the map by the time city is processed.
                    normalized.put(field, AddressStringNormalizer.normalizeAndTokenize(data, field, normalized));
                }
            }
        }
        // Extra entries and the uid carry over unchanged.
        return new CompleteAddressSpec(original, extra, normalized, uid);
    }

}
