/*
 * Lists the fields an address can hold, each with a canonical name and a Group that supplies its
 * value Type and normalizer. The static block first builds a name table of canonical names plus
 * underscore aliases. It then uses that table to give each Group its primary field and fills each
 * Group's field set. Group.getFields and getPrimaryField therefore return null until AddressField
 * itself has been initialized. AddressSpec uses BASIC_FIELDS for the order in which it compares,
 * prints and normalizes fields.
 */
package com.dorrolia.rni.match.address;

import com.dorrolia.rni.match.internal.AddressNormalization;
import com.dorrolia.rni.match.internal.PostCodeNormalization;
import com.dorrolia.util.NEConstants;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum AddressField {
  HOUSE("house", Group.HOUSE),
  HOUSE_NUMBER("houseNumber", Group.HOUSE_NUMBER),
  ROAD("road", Group.ROAD),
  UNIT("unit", Group.UNIT),
  LEVEL("level", Group.UNIT),
  STAIRCASE("staircase", Group.UNIT),
  ENTRANCE("entrance", Group.UNIT),
  SUBURB("suburb", Group.CITY),
  CITY_DISTRICT("cityDistrict", Group.CITY),
  CITY("city", Group.CITY),
  ISLAND("island", Group.STATE),
  STATE_DISTRICT("stateDistrict", Group.STATE),
  STATE("state", Group.STATE),
  COUNTRY_REGION("countryRegion", Group.COUNTRY),
  COUNTRY("country", Group.COUNTRY),
  WORLD_REGION("worldRegion", Group.COUNTRY),
  POST_CODE("postCode", Group.POST_CODE),
  PO_BOX("poBox", Group.PO_BOX),
  POST_CODE_PATH("_postCodePath", Group.POST_CODE_PATH);

  /**
   * Canonical key used by lookup, and by AddressSpec for bound keys, text output and name-based
   * get.
   */
  final String name;
  final AddressField.Group group;

  public enum Group {

    HOUSE("house", Type.TEXT),
    ROAD("road", Type.TEXT),
    CITY("city", Type.TEXT),
    STATE("state", Type.TEXT),
    COUNTRY("country", Type.TEXT),
    HOUSE_NUMBER("houseNumber", Type.ALPHANUMERIC),
    UNIT("unit", Type.ALPHANUMERIC),
    PO_BOX("poBox", Type.ALPHANUMERIC),
    POST_CODE("postCode", Type.ALPHANUMERIC, PostCodeNormalization::normalize),
    POST_CODE_PATH("_postCodePath", Type.POST_CODE_PATH);

    final String name;
    final Type type;
    /**
     * Every group uses AddressNormalization.usualNormalize except POST_CODE, which uses
     * PostCodeNormalization.normalize; getNormalizer hands this to each field of the group.
     */
    final AddressNormalization.Normalizer normalize;
    Set<AddressField> fields;
    /**
     * The field whose canonical name equals the group's name, e.g. UNIT for the group that also
     * holds LEVEL, STAIRCASE and ENTRANCE.
     */
    AddressField primaryField;

    private Group(String name, Type type) {
      this.name = name;
      this.type = type;
      normalize = AddressNormalization::usualNormalize;
    }

    private Group(String name, Type type, AddressNormalization.Normalizer normalize) {
      this.name = name;
      this.type = type;
      this.normalize = normalize;
    }

    public Set<AddressField> getFields() {
      return fields;
    }

    public String getName() {
      return name;
    }

    public Type getType() {
      return type;
    }

    public AddressField getPrimaryField() {
      return primaryField;
    }
  }

  public enum Type {
    TEXT,
    ALPHANUMERIC,
    POST_CODE_PATH
  }

  /**
   * Every field except POST_CODE_PATH, running from worldRegion down to staircase.
   */
  public static final AddressField[] BASIC_FIELDS = {
          AddressField.WORLD_REGION,
          AddressField.COUNTRY_REGION,
          AddressField.COUNTRY,
          AddressField.POST_CODE,
          AddressField.STATE,
          AddressField.ISLAND,
          AddressField.STATE_DISTRICT,
          AddressField.CITY,
          AddressField.CITY_DISTRICT,
          AddressField.SUBURB,
          AddressField.ROAD,
          AddressField.HOUSE_NUMBER,
          AddressField.HOUSE,
          AddressField.LEVEL,
          AddressField.UNIT,
          AddressField.PO_BOX,
          AddressField.ENTRANCE,
          AddressField.STAIRCASE,
  };

  private static final Map<String, AddressField> NAME_TO_ENUM = new HashMap<>();

  static {
    for (AddressField f : values()) {
      NAME_TO_ENUM.put(f.name, f);
    }

    // Alternate spellings of field names
    NAME_TO_ENUM.put("house_number", AddressField.HOUSE_NUMBER);
    NAME_TO_ENUM.put("city_district", AddressField.CITY_DISTRICT);
    NAME_TO_ENUM.put("state_district", AddressField.STATE_DISTRICT);
    NAME_TO_ENUM.put("country_region", AddressField.COUNTRY_REGION);
    NAME_TO_ENUM.put("world_region", AddressField.WORLD_REGION);
    // postcode maps to POST_CODE even though it has no underscore.
    NAME_TO_ENUM.put("postcode", AddressField.POST_CODE);
    NAME_TO_ENUM.put("po_box", AddressField.PO_BOX);

    // Must run after the name table is complete, because lookup(g.name) reads it. Each group name
    // matches a canonical field name, which is checked only when assertions are enabled.
    for (Group g : Group.values()) {
      g.fields = EnumSet.noneOf(AddressField.class);
      g.primaryField = lookup(g.name);
      assert g.primaryField != null;
    }
    // E.g. the COUNTRY group ends up with COUNTRY_REGION, COUNTRY and WORLD_REGION.
    for (AddressField f : values()) {
      f.group.fields.add(f);
    }
  }

  private AddressField(String name, Group group) {
    this.name = name;
    this.group = group;
  }

  /**
   * Case-sensitive match against canonical names and aliases; an unknown name gives null.
   */
  public static AddressField lookup(String name) {
    return NAME_TO_ENUM.get(name);
  }

  public String getName() {
    return name;
  }

  public Group getGroup() {
    return group;
  }

  public Type getType() {
    return group.type;
  }

  /**
   * Text-type fields get NE_TYPE_LOCATION; all other types get NE_TYPE_NONE.
   */
  public int getEntityType() {
    if (group.type == Type.TEXT) {
      return NEConstants.NE_TYPE_LOCATION;
    } else {
      return NEConstants.NE_TYPE_NONE;
    }
  }

  public AddressNormalization.Normalizer getNormalizer() {
    return group.normalize;
  }
}
