/*
 * Carries Jackson annotations and has no constants of its own. When mixed into LanguageCode, it
 * routes value and map-key conversion to the named serializers and deserializers.
 */
package com.dorrolia.shaded.com.dorrolia.util.jackson;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = LanguageCodeSerializer.class, keyUsing = LanguageCodeKeySerializer.class)
@JsonDeserialize(using = LanguageCodeDeserializer.class, keyUsing = LanguageCodeKeyDeserializer.class)
public enum LanguageCodeMixin {
}
