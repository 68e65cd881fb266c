package com.dorrolia.rosette.dm;

/**
 * Base of the attributes that annotators attach to an {@link AnnotatedText}, such as tokens,
 * sentences and script regions. Attributes are immutable and made by their builders.
 */
public abstract class BaseAttribute {
}
