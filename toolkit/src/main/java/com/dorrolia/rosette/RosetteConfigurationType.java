package com.dorrolia.rosette;

/**
 * Which object a configuration property applies to.
 */
public enum RosetteConfigurationType {
    /** Set once on the factory, shared by every annotator it creates. */
    FACTORY,
    /** Set for each annotator created. */
    ANNOTATOR
}
