package com.dorrolia.rosette.dm;

/**
 * The tag set that the part of speech of a {@link MorphoAnalysis} belongs to.
 */
public enum TagSet {
    BT_ARABIC,
    BT_CHINESE,
    BT_CHINESE_RBLJE_2,
    BT_CZECH,
    BT_DUTCH,
    BT_ENGLISH,
    BT_FRENCH,
    BT_GERMAN,
    BT_GREEK,
    BT_HUNGARIAN,
    BT_ITALIAN,
    BT_JAPANESE,
    BT_JAPANESE_RBLJE_2,
    BT_KOREAN,
    /** Tags given regardless of language, e.g. to emoji and numbers. */
    BT_LANGUAGE_NEUTRAL,
    BT_PERSIAN,
    BT_POLISH,
    BT_PORTUGUESE,
    BT_RUSSIAN,
    BT_SPANISH,
    BT_URDU,
    MILA_HEBREW,
    /** The universal part-of-speech tags, 16 tags, version 1. */
    UPT16_V1
}
