package com.dorrolia.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Contains named entity constant data and constant lookup methods.
 * 
 */
public final class NEConstants {
  /**
   * Minimum value for a named entity type ID.
   */
  public static final int NE_TYPE_USER_DEFINED_START = 0x10000000;

  /**
   * NONE
   */
  public static final int NE_TYPE_NONE = 0x00000000;

  /**
   * PERSON
   */
  public static final int NE_TYPE_PERSON = 0x00010000;

  /**
   * ORGANIZATION
   */
  public static final int NE_TYPE_ORGANIZATION = 0x00020000;

  /**
   * LOCATION
   */
  public static final int NE_TYPE_LOCATION = 0x00030000;

  /**
   * FACILITY
   */
  public static final int NE_TYPE_FACILITY = 0x00040000;

  /**
   * GPE
   */
  public static final int NE_TYPE_GPE = 0x00050000;

  /**
   * VEHICLE
   */
  public static final int NE_TYPE_VEHICLE = 0x00060000;

  /**
   * WEAPON
   */
  public static final int NE_TYPE_WEAPON = 0x00070000;

  /**
   * TEMPORAL
   */
  public static final int NE_TYPE_TEMPORAL = 0x00080000;

  /**
   * IDENTIFIER
   */
  public static final int NE_TYPE_IDENTIFIER = 0x00090000;

  /**
   * RELIGION
   */
  public static final int NE_TYPE_RELIGION = 0x000a0000;

  /**
   * NATIONALITY
   */
  public static final int NE_TYPE_NATIONALITY = 0x000b0000;

  /**
   * TITLE
   */
  public static final int NE_TYPE_TITLE = 0x000c0000;

  /**
   * TWITTER_USERNAME
   */
  public static final int NE_TYPE_TWITTER_USERNAME = 0x000d0000;

  /**
   * HASHTAG
   */
  public static final int NE_TYPE_HASHTAG = 0x000e0000;

  /**
   * PRODUCT
   */
  public static final int NE_TYPE_PRODUCT = 0x000f0000;

  /**
   * TEMPORAL:DATE
   */
  public static final int NE_TYPE_TEMPORAL_DATE = 0x80001 | NE_TYPE_TEMPORAL;

  /**
   * TEMPORAL:TIME
   */
  public static final int NE_TYPE_TEMPORAL_TIME = 0x80002 | NE_TYPE_TEMPORAL;

  /**
   * TEMPORAL:OTHER
   */
  public static final int NE_TYPE_TEMPORAL_OTHER = 0xFFFF | NE_TYPE_TEMPORAL;

  /**
   * IDENTIFIER:EMAIL
   */
  public static final int NE_TYPE_IDENTIFIER_EMAIL = 0x80001 | NE_TYPE_IDENTIFIER;

  /**
   * IDENTIFIER:URL
   */
  public static final int NE_TYPE_IDENTIFIER_URL = 0x80002 | NE_TYPE_IDENTIFIER;

  /**
   * IDENTIFIER:DOMAIN_NAME 
   */
  public static final int NE_TYPE_IDENTIFIER_DOMAIN_NAME = 0x80003 | NE_TYPE_IDENTIFIER;

  /**
   * IDENTIFIER:IP_ADDRESS
   */
  public static final int NE_TYPE_IDENTIFIER_IP_ADDRESS = 0x80004 | NE_TYPE_IDENTIFIER;

  /**
   * IDENTIFIER:PHONE_NUMBER
   */
  public static final int NE_TYPE_IDENTIFIER_PHONE_NUMBER = 0x80005 | NE_TYPE_IDENTIFIER;

  /**
   * IDENTIFIER:FAX_NUMBER
   */
  public static final int NE_TYPE_IDENTIFIER_FAX_NUMBER = 0x80006 | NE_TYPE_IDENTIFIER;

  /**
   * IDENTIFIER:PERSONAL_ID_NUM
   */
  public static final int NE_TYPE_IDENTIFIER_PERSONAL_ID_NUM = 0x80007 | NE_TYPE_IDENTIFIER;
  
  /**
   * IDENTIFIER:LATITUDE_LONGITUDE
   */
  public static final int NE_TYPE_IDENTIFIER_LATITUDE_LONGITUDE = 0x80008 | NE_TYPE_IDENTIFIER;
  
  /**
   * IDENTIFIER:CREDIT_CARD_NUM
   */
  public static final int NE_TYPE_IDENTIFIER_CREDIT_CARD_NUM = 0x80009 | NE_TYPE_IDENTIFIER;
  
  /**
   * IDENTIFIER:MONEY
   */
  public static final int NE_TYPE_IDENTIFIER_MONEY = 0x8000A | NE_TYPE_IDENTIFIER;
  
  /**
   * IDENTIFIER:PERCENT
   */
  public static final int NE_TYPE_IDENTIFIER_PERCENT = 0x8000B | NE_TYPE_IDENTIFIER;
  
  /**
   * IDENTIFIER:UTM
   */
  public static final int NE_TYPE_IDENTIFIER_UTM = 0x8000C | NE_TYPE_IDENTIFIER;
  
  /**
   * IDENTIFIER:DISTANCE
   */
  public static final int NE_TYPE_IDENTIFIER_DISTANCE = 0x8000D | NE_TYPE_IDENTIFIER;
  
  /**
   * IDENTIFIER:NUMBER
   */
  public static final int NE_TYPE_IDENTIFIER_NUMBER = 0x8000E | NE_TYPE_IDENTIFIER;


  /**
   * IDENTIFIER:OTHER
   */
  public static final int NE_TYPE_IDENTIFIER_OTHER = 0xFFFF | NE_TYPE_IDENTIFIER;

  
  /**
   * Each int type above keeps the main type in its upper 16 bits and the subtype in its lower 16.
   * For example, IDENTIFIER:EMAIL is 0x80001 | 0x90000 = 0x00090001, which is main type 0x00090000
   * with subtype 1. The 0x80000 bit in the subtype literals disappears into the main type only
   * because TEMPORAL (0x80000) and IDENTIFIER (0x90000) already contain it. ORing the same literal
   * into a main type without that bit would change the main type. The text names below are what
   * toString returns and what parse accepts, and a subtype name joins its main type name with a
   * colon.
   */
  public static final String NAMED_ENTITY_NONE = "NONE";
  public static final String NAMED_ENTITY_PERSON = "PERSON";
  public static final String NAMED_ENTITY_ORGANIZATION = "ORGANIZATION";
  public static final String NAMED_ENTITY_LOCATION = "LOCATION";
  public static final String NAMED_ENTITY_FACILITY = "FACILITY";
  public static final String NAMED_ENTITY_GPE = "GPE";
  public static final String NAMED_ENTITY_VEHICLE = "VEHICLE";
  public static final String NAMED_ENTITY_WEAPON = "WEAPON";
  public static final String NAMED_ENTITY_TEMPORAL = "TEMPORAL";
  public static final String NAMED_ENTITY_TEMPORAL_DATE = "TEMPORAL:DATE";
  public static final String NAMED_ENTITY_TEMPORAL_TIME = "TEMPORAL:TIME";
  public static final String NAMED_ENTITY_TEMPORAL_OTHER = "TEMPORAL:OTHER";
  public static final String NAMED_ENTITY_IDENTIFIER = "IDENTIFIER";
  public static final String NAMED_ENTITY_IDENTIFIER_EMAIL = "IDENTIFIER:EMAIL";
  public static final String NAMED_ENTITY_IDENTIFIER_URL = "IDENTIFIER:URL";
  public static final String NAMED_ENTITY_IDENTIFIER_DOMAIN_NAME = "IDENTIFIER:DOMAIN_NAME";
  public static final String NAMED_ENTITY_IDENTIFIER_IP_ADDRESS = "IDENTIFIER:IP_ADDRESS";
  public static final String NAMED_ENTITY_IDENTIFIER_PHONE_NUMBER = "IDENTIFIER:PHONE_NUMBER";
  public static final String NAMED_ENTITY_IDENTIFIER_FAX_NUMBER = "IDENTIFIER:FAX_NUMBER";
  public static final String NAMED_ENTITY_IDENTIFIER_PERSONAL_ID_NUM = "IDENTIFIER:PERSONAL_ID_NUM";  
  public static final String NAMED_ENTITY_IDENTIFIER_LATITUDE_LONGITUDE = "IDENTIFIER:LATITUDE_LONGITUDE";
  public static final String NAMED_ENTITY_IDENTIFIER_CREDIT_CARD_NUM = "IDENTIFIER:CREDIT_CARD_NUM";
  public static final String NAMED_ENTITY_IDENTIFIER_MONEY = "IDENTIFIER:MONEY";
  public static final String NAMED_ENTITY_IDENTIFIER_PERCENT = "IDENTIFIER:PERCENT";
  public static final String NAMED_ENTITY_IDENTIFIER_UTM = "IDENTIFIER:UTM";
  public static final String NAMED_ENTITY_IDENTIFIER_DISTANCE = "IDENTIFIER:DISTANCE";
  public static final String NAMED_ENTITY_IDENTIFIER_NUMBER = "IDENTIFIER:NUMBER";
  public static final String NAMED_ENTITY_IDENTIFIER_OTHER = "IDENTIFIER:OTHER";
  public static final String NAMED_ENTITY_RELIGION = "RELIGION";
  public static final String NAMED_ENTITY_NATIONALITY = "NATIONALITY";
  public static final String NAMED_ENTITY_TITLE = "TITLE";
  public static final String NAMED_ENTITY_TWITTER_USERNAME = "TWITTER_USERNAME";
  public static final String NAMED_ENTITY_HASHTAG = "HASHTAG";
  public static final String NAMED_ENTITY_PRODUCT = "PRODUCT";
  
  
  /**
   * 
   * @param type
   *          named entity type
   * @return named entity type in text
   */
  public static String toString(int type) {
    // Returns null for any value that has no entry, such as a user-defined type at or above
    // NE_TYPE_USER_DEFINED_START or an unregistered subtype. There is no fallback to the main type
    // name.
    return neMap.get(new Integer(type));
  }
  
  /**
   * 
   * @param neTypeName
   *          Named entity type name
   * @return Named entity type
   * @throws InvalidNamedEntityTypeNameException
   */
  public static int parse(String neTypeName)
      throws InvalidNamedEntityTypeNameException {
    // Locale.ENGLISH makes the result independent of the default locale, so "identifier:email"
    // always becomes "IDENTIFIER:EMAIL". Under Turkish rules, 'i' would otherwise become a dotted
    // capital and miss the key. A null name throws NullPointerException here, before any lookup.
    neTypeName = neTypeName.toUpperCase(Locale.ENGLISH);
    if (neTypeMap.containsKey(neTypeName)) {
      return neTypeMap.get(neTypeName);
    } else {
      // The message shows the upper-cased name, not the caller's original spelling.
      throw new InvalidNamedEntityTypeNameException("No type. Named entity \""
          + neTypeName + "\" is not supported.");
    }
  }
  
  /**
   * 
   * @param id
   *          named entity ID in int
   * @return named entity label provider name
   */
  public static String getSourceLPName(int id) {
    // Only exact provider values match. A full source such as 0x01000005 falls through to "NONE"
    // unless it is first reduced with extractLP to 0x01000000. ID 0 gives lowercase "none", while
    // any unmatched ID gives uppercase "NONE". The three long names returned here are also
    // accepted by getSourceLPID.
    switch (id) {
    // Case labels must be compile-time constants. The RLP_LP_* fields declared at the end of the
    // class are final int literals, so they qualify even though they come later.
    case RLP_LP_NONE:
      return "none";
    case 0x00000000 | RLP_LP_STAT:
      return "statistical";
    case 0x00000000 | RLP_LP_GAZ:
      return "gazetteer";
    case 0x00000000 | RLP_LP_REGEX:
      return "regex";
    }
    return "NONE";
  }
  
  /**
   * 
   * @param lpName
   *          named entity label provider name
   * @return named entity label provider ID in int
   */
  public static int getSourceLPID(String lpName) {
    // Matching is case-sensitive and accepts either the four-letter code or the long name.
    // Anything else, including "none", gives 0, which equals RLP_LP_NONE. A null name throws
    // NullPointerException.
    if (lpName.equals("STAT") || lpName.equals("statistical")) {
      return RLP_LP_STAT;
    } else if (lpName.equals("GAZE") || lpName.equals("gazetteer")) {
      return RLP_LP_GAZ;
    } else if (lpName.equals("REGX") || lpName.equals("regex")) {
      return RLP_LP_REGEX;
    } else {
      return 0;
    }
  }
  
  /**
   * Filled by the static block below. That block must stay after both map declarations, because a
   * static initializer may not read a field declared later in the class.
   */
  private static Map<Integer, String> neMap = new TreeMap<Integer, String>();
  private static final Map<String, Integer> neTypeMap;
  
  private NEConstants() {
  }
  
  static {
    // Every type needs an entry here and a matching one in neTypeMap, so that toString and parse
    // remain inverses of each other.
    neMap.put(new Integer(NE_TYPE_NONE), NAMED_ENTITY_NONE);
    neMap.put(new Integer(NE_TYPE_PERSON), NAMED_ENTITY_PERSON);
    neMap.put(new Integer(NE_TYPE_ORGANIZATION), NAMED_ENTITY_ORGANIZATION);
    neMap.put(new Integer(NE_TYPE_LOCATION), NAMED_ENTITY_LOCATION);
    neMap.put(new Integer(NE_TYPE_FACILITY), NAMED_ENTITY_FACILITY);
    neMap.put(new Integer(NE_TYPE_GPE), NAMED_ENTITY_GPE);
    neMap.put(new Integer(NE_TYPE_VEHICLE), NAMED_ENTITY_VEHICLE);
    neMap.put(new Integer(NE_TYPE_WEAPON), NAMED_ENTITY_WEAPON);
    neMap.put(new Integer(NE_TYPE_TEMPORAL), NAMED_ENTITY_TEMPORAL);
    neMap.put(new Integer(NE_TYPE_TEMPORAL_DATE), NAMED_ENTITY_TEMPORAL_DATE);
    neMap.put(new Integer(NE_TYPE_TEMPORAL_TIME), NAMED_ENTITY_TEMPORAL_TIME);
    neMap.put(new Integer(NE_TYPE_TEMPORAL_OTHER), NAMED_ENTITY_TEMPORAL_OTHER);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER), NAMED_ENTITY_IDENTIFIER);
    neMap
        .put(new Integer(NE_TYPE_IDENTIFIER_EMAIL), NAMED_ENTITY_IDENTIFIER_EMAIL);
    neMap
        .put(new Integer(NE_TYPE_IDENTIFIER_URL), NAMED_ENTITY_IDENTIFIER_URL);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_DOMAIN_NAME),
        NAMED_ENTITY_IDENTIFIER_DOMAIN_NAME);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_IP_ADDRESS),
        NAMED_ENTITY_IDENTIFIER_IP_ADDRESS);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_PHONE_NUMBER),
        NAMED_ENTITY_IDENTIFIER_PHONE_NUMBER);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_FAX_NUMBER),
        NAMED_ENTITY_IDENTIFIER_FAX_NUMBER);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_PERSONAL_ID_NUM),
        NAMED_ENTITY_IDENTIFIER_PERSONAL_ID_NUM);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_LATITUDE_LONGITUDE),
        NAMED_ENTITY_IDENTIFIER_LATITUDE_LONGITUDE);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_CREDIT_CARD_NUM),
        NAMED_ENTITY_IDENTIFIER_CREDIT_CARD_NUM);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_MONEY),
        NAMED_ENTITY_IDENTIFIER_MONEY);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_PERCENT),
        NAMED_ENTITY_IDENTIFIER_PERCENT);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_UTM), NAMED_ENTITY_IDENTIFIER_UTM);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_DISTANCE),
        NAMED_ENTITY_IDENTIFIER_DISTANCE);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_NUMBER),
        NAMED_ENTITY_IDENTIFIER_NUMBER);
    neMap.put(new Integer(NE_TYPE_IDENTIFIER_OTHER),
        NAMED_ENTITY_IDENTIFIER_OTHER);
    neMap.put(new Integer(NE_TYPE_RELIGION), NAMED_ENTITY_RELIGION);
    neMap.put(new Integer(NE_TYPE_NATIONALITY), NAMED_ENTITY_NATIONALITY);
    neMap.put(new Integer(NE_TYPE_TITLE), NAMED_ENTITY_TITLE);
    neMap.put(new Integer(NE_TYPE_TWITTER_USERNAME),
        NAMED_ENTITY_TWITTER_USERNAME);
    neMap.put(new Integer(NE_TYPE_HASHTAG), NAMED_ENTITY_HASHTAG);
    neMap.put(new Integer(NE_TYPE_PRODUCT), NAMED_ENTITY_PRODUCT);
    
    // Keys are the upper-case names, which matches what parse looks up after converting its
    // argument.
    neTypeMap = new HashMap<String, Integer>();
    neTypeMap.put(NAMED_ENTITY_NONE, NE_TYPE_NONE);
    neTypeMap.put(NAMED_ENTITY_PERSON, NE_TYPE_PERSON);
    neTypeMap.put(NAMED_ENTITY_ORGANIZATION, NE_TYPE_ORGANIZATION);
    neTypeMap.put(NAMED_ENTITY_LOCATION, NE_TYPE_LOCATION);
    neTypeMap.put(NAMED_ENTITY_FACILITY, NE_TYPE_FACILITY);
    neTypeMap.put(NAMED_ENTITY_GPE, NE_TYPE_GPE);
    neTypeMap.put(NAMED_ENTITY_VEHICLE, NE_TYPE_VEHICLE);
    neTypeMap.put(NAMED_ENTITY_WEAPON, NE_TYPE_WEAPON);
    neTypeMap.put(NAMED_ENTITY_TEMPORAL, NE_TYPE_TEMPORAL);
    neTypeMap.put(NAMED_ENTITY_TEMPORAL_DATE, NE_TYPE_TEMPORAL_DATE);
    neTypeMap.put(NAMED_ENTITY_TEMPORAL_TIME, NE_TYPE_TEMPORAL_TIME);
    neTypeMap.put(NAMED_ENTITY_TEMPORAL_OTHER, NE_TYPE_TEMPORAL_OTHER);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER, NE_TYPE_IDENTIFIER);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_EMAIL, NE_TYPE_IDENTIFIER_EMAIL);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_URL, NE_TYPE_IDENTIFIER_URL);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_DOMAIN_NAME,
        NE_TYPE_IDENTIFIER_DOMAIN_NAME);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_IP_ADDRESS,
        NE_TYPE_IDENTIFIER_IP_ADDRESS);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_PHONE_NUMBER,
        NE_TYPE_IDENTIFIER_PHONE_NUMBER);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_FAX_NUMBER,
        NE_TYPE_IDENTIFIER_FAX_NUMBER);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_PERSONAL_ID_NUM,
        NE_TYPE_IDENTIFIER_PERSONAL_ID_NUM);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_LATITUDE_LONGITUDE,
        NE_TYPE_IDENTIFIER_LATITUDE_LONGITUDE);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_CREDIT_CARD_NUM,
        NE_TYPE_IDENTIFIER_CREDIT_CARD_NUM);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_MONEY, NE_TYPE_IDENTIFIER_MONEY);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_PERCENT, NE_TYPE_IDENTIFIER_PERCENT);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_UTM, NE_TYPE_IDENTIFIER_UTM);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_DISTANCE, NE_TYPE_IDENTIFIER_DISTANCE);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_NUMBER, NE_TYPE_IDENTIFIER_NUMBER);
    neTypeMap.put(NAMED_ENTITY_IDENTIFIER_OTHER, NE_TYPE_IDENTIFIER_OTHER);
    neTypeMap.put(NAMED_ENTITY_RELIGION, NE_TYPE_RELIGION);
    neTypeMap.put(NAMED_ENTITY_NATIONALITY, NE_TYPE_NATIONALITY);
    neTypeMap.put(NAMED_ENTITY_TITLE, NE_TYPE_TITLE);
    neTypeMap.put(NAMED_ENTITY_TWITTER_USERNAME, NE_TYPE_TWITTER_USERNAME);
    neTypeMap.put(NAMED_ENTITY_HASHTAG, NE_TYPE_HASHTAG);
    neTypeMap.put(NAMED_ENTITY_PRODUCT, NE_TYPE_PRODUCT);
  }
  
  /**
   * 
   * @param fullType
   *          named entity ID in int
   * @return named entity type
   */
  public static int extractType(int fullType) {
    // Keeps the whole upper 16 bits, including any user-defined bits from 0x10000000 upward. For
    // example, 0x00090001 gives 0x00090000.
    return fullType & 0xFFFF0000;
  }
  
  /**
   * 
   * @param fullType
   *          named entity ID in int
   * @return named entity subtype
   */
  public static int extractSubtype(int fullType) {
    // 0x00090001 gives 1, and both TEMPORAL:OTHER and IDENTIFIER:OTHER give 0xFFFF.
    return fullType & 0xFFFF;
  }
  
  /**
   * 
   * @param fullSource
   *          named entity ID in int
   * @return named entity label provider ID in int
   */
  public static int extractLP(int fullSource) {
    // A source value keeps its label provider in the top 8 bits. For example, 0x02000007 gives
    // 0x02000000, which equals RLP_LP_GAZ.
    return fullSource & 0xFF000000;
  }
  
  /**
   * 
   * @param fullSource
   *          named entity ID in int
   * @return subsource ID in int
   */
  public static int extractSubsource(int fullSource) {
    // Keeps the low 24 bits, so 0x02000007 gives 0x000007.
    return fullSource & 0xFFFFFF;
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is NONE, otherwise false
   */
  public static boolean isNONE(int type) {
    // Only the main type is compared, so any value whose upper 16 bits are zero counts as NONE,
    // whatever its subtype.
    return (extractType(type) == NE_TYPE_NONE);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is PERSON, otherwise false
   */
  public static boolean isPERSON(int type) {
    return (extractType(type) == NE_TYPE_PERSON);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is ORGANIZATION, otherwise false
   */
  public static boolean isORGANIZATION(int type) {
    return (extractType(type) == NE_TYPE_ORGANIZATION);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is LOCATION, otherwise false
   */
  public static boolean isLOCATION(int type) {
    return (extractType(type) == NE_TYPE_LOCATION);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is FACILITY, otherwise false
   */
  public static boolean isFACILITY(int type) {
    return (extractType(type) == NE_TYPE_FACILITY);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is GPE, otherwise false
   */
  public static boolean isGPE(int type) {
    return (extractType(type) == NE_TYPE_GPE);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is VEHICLE, otherwise false
   */
  public static boolean isVEHICLE(int type) {
    return (extractType(type) == NE_TYPE_VEHICLE);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is WEAPON, otherwise false
   */
  public static boolean isWEAPON(int type) {
    return (extractType(type) == NE_TYPE_WEAPON);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is TEMPORAL, otherwise false
   */
  public static boolean isTEMPORAL(int type) {
    // Both TEMPORAL:DATE (0x00080001) and TEMPORAL:OTHER (0x0008FFFF) count, because the subtype
    // half is masked off before comparing.
    return (extractType(type) == NE_TYPE_TEMPORAL);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is IDENTIFIER, otherwise false
   */
  public static boolean isIDENTIFIER(int type) {
    // Every IDENTIFIER subtype, from EMAIL (0x00090001) to OTHER (0x0009FFFF), counts here.
    return (extractType(type) == NE_TYPE_IDENTIFIER);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is RELIGION, otherwise false
   */
  public static boolean isRELIGION(int type) {
    return (extractType(type) == NE_TYPE_RELIGION);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is NATIONALITY, otherwise false
   */
  public static boolean isNATIONALITY(int type) {
    return (extractType(type) == NE_TYPE_NATIONALITY);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is TITLE, otherwise false
   */
  public static boolean isTITLE(int type) {
    return (extractType(type) == NE_TYPE_TITLE);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is TWITTER_USERNAME, otherwise false
   */
  public static boolean isTWITTER_USERNAME(int type) {
    return (extractType(type) == NE_TYPE_TWITTER_USERNAME);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is HASHTAG, otherwise false
   */
  public static boolean isHASHTAG(int type) {
    return (extractType(type) == NE_TYPE_HASHTAG);
  }
  
  /**
   * 
   * @param type
   *          named entity type
   * @return true if the main type is PRODUCT, otherwise false
   */
  public static boolean isPRODUCT(int type) {
    return (extractType(type) == NE_TYPE_PRODUCT);
  }
  
  /**
   * Named entity label provider:none
   */
  public static final int RLP_LP_NONE = 0x00000000;
  
  /**
   * Named entity label provider:STAT
   */
  public static final int RLP_LP_STAT = 0x01000000;
  
  /**
   * Named entity label provider:GAZE
   */
  public static final int RLP_LP_GAZ = 0x02000000;
  
  /**
   * Named entity label provider:REGX
   */
  public static final int RLP_LP_REGEX = 0x03000000;
}
