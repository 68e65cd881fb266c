package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.BeanDescription;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonSerializer;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.SerializationConfig;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.SerializerProvider;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;

/**
 * This class contains information about compared input specific to the type of input (fullname, date, ...).
 * This class has a custom Jackson serializer that ignores serialization when an instance is empty (all fields are set to a default value).
 */
public abstract class InputExplainInfo {
    /**
     * Check if the instance is blank.
     * Because Jackson only supports one serializer per object, a custom serializer checks if the instance is empty and only then ignores serialization.
     */
    @JsonIgnore
    public abstract boolean isEmpty();

    /**
     * Custom serializer which delegates to the default serializer.
     * It reports a blank instance as empty, so that the object can be left out of the JSON.
     */
    static class InputExplainInfoSerializer extends JsonSerializer<InputExplainInfo> {
        private final JsonSerializer<Object> defaultSerializer;

        InputExplainInfoSerializer(JsonSerializer<Object> defaultSerializer) {
            this.defaultSerializer = defaultSerializer;
        }

        /**
         * Output is exactly what Jackson's default bean serializer writes. This class exists only
         * to change isEmpty.
         */
        @Override
        public void serialize(InputExplainInfo value,
                              JsonGenerator gen,
                              SerializerProvider serializers)
                throws IOException {
            defaultSerializer.serialize(value, gen, serializers);
        }

        /**
         * With the mapper's NON_EMPTY inclusion, a property holding an instance for which this
         * returns true is left out of the JSON.
         */
        @Override
        public boolean isEmpty(SerializerProvider serializers, InputExplainInfo value) {
            return value.isEmpty();
        }
    }

    /**
     * Custom bean serializer that modifies the serializer to use {@link InputExplainInfoSerializer} for all subclasses of {@link InputExplainInfo}.
     */
    static class InputExplainInfoModifier extends BeanSerializerModifier {
        @Override
        public JsonSerializer<?> modifySerializer(SerializationConfig config,
                                                  BeanDescription beanDesc,
                                                  JsonSerializer<?> serializer) {
            // The check uses isAssignableFrom, so every subclass is wrapped too, not only this
            // abstract type.
            if (InputExplainInfo.class.isAssignableFrom(beanDesc.getBeanClass())) {
                // The serializer Jackson built is kept as the delegate, so custom serialization
                // set on subclasses still applies.
                return new InputExplainInfoSerializer((JsonSerializer<Object>) serializer);
            }
            return serializer;
        }
    }
}
