package com.dorrolia.rosette.internal.take5build;

import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings for a {@link Take5Builder}: byte order (little-endian unless set), value alignment,
 * metadata, and the engines and formats recorded in the content flags.
 */
public class Take5BuilderFactory {
    private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
    private int contentFlags;
    private int valueSize = 1;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public Take5BuilderFactory order(ByteOrder order) {
        this.order = order;
        return this;
    }

    public Take5BuilderFactory engine(Engine engine) {
        contentFlags |= engine.flag;
        return this;
    }

    public Take5BuilderFactory keyFormat(KeyFormat keyFormat) {
        contentFlags |= keyFormat.flag;
        return this;
    }

    public Take5BuilderFactory valueFormat(ValueFormat valueFormat) {
        contentFlags |= valueFormat.flag;
        return this;
    }

    public Take5BuilderFactory outputFormat(OutputFormat outputFormat) {
        contentFlags |= outputFormat.flag;
        return this;
    }

    /**
     * @param valueSize the unit, in bytes, every value is aligned on at least.
     */
    public Take5BuilderFactory valueSize(int valueSize) {
        this.valueSize = valueSize;
        return this;
    }

    public Take5BuilderFactory putMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    /**
     * Adds all the entries of the map to the metadata.
     */
    public Take5BuilderFactory metadata(Map<String, String> entries) {
        metadata.putAll(entries);
        return this;
    }

    public Take5Builder build() {
        return new Take5Builder(order, contentFlags, valueSize, new LinkedHashMap<>(metadata));
    }
}
