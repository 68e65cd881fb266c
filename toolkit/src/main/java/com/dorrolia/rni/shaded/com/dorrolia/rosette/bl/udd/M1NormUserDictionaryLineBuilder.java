/*
 * Inverts dictionary lines into a variant-to-key map, then loads that map into a Take5 builder.
 * add records every value as a variant pointing at the line's key, so a variant seen again is
 * remapped to the latest key. build creates a little-endian "main" entry point. It then turns each
 * map entry into a pair keyed by the variant, whose value is the NUL-terminated key in UTF-16.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5BuildException;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5EntryPoint;
import com.dorrolia.rosette.internal.take5build.Take5Pair;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Builds a normalization user dictionary that maps each variant to its key.
 */
public class M1NormUserDictionaryLineBuilder implements UserDictionaryLineBuilder {
    /**
     * Caller-supplied and written in place; its iteration order is the load order in build.
     */
    private Map<String, String> variants;

    private final ByteOrder order = ByteOrder.LITTLE_ENDIAN;

    public M1NormUserDictionaryLineBuilder(Map<String, String> variants) {
        this.variants = variants;
    }

    @Override
    public void add(String key, String... values) {
        // An empty values array adds nothing.
        for (String variant : values) {
            variants.put(variant, key);
        }
    }

    @Override
    public Take5Builder build() throws Failure {
        final Take5Builder builder;
        final Take5EntryPoint entryPoint;
        try {
            builder = new Take5BuilderFactory()
                    .order(order)
                    .build();
            entryPoint = builder.newEntryPoint("main");
        } catch (Take5BuildException e) {
            throw new Failure("Failed to set up Take5 builder", e);
        }

        Stream<Take5Pair> pairs = variants.entrySet().stream()
                .map(new TransformFunction(order));

        try {
            entryPoint.loadContent(pairs.iterator());
        } catch (Take5BuildException e) {
            throw new Failure("Error loading dictionary content.", e);
        }
        return builder;
    }

    /**  Convert the map entries into Take5Pairs. */
    private static final class TransformFunction implements Function<Map.Entry<String, String>, Take5Pair> {

        private final ByteOrder order;

        private TransformFunction(ByteOrder order) {
            this.order = order;
        }

        @Override
        public Take5Pair apply(Map.Entry<String, String> normalization) {
            assert normalization != null;
            // Example: variant "color" for key "colour" yields key "color" and value "colour\0" as
            // 14 bytes of UTF-16LE, since the order here is little-endian.
            return new ReusableTake5Pair(normalization.getKey(),
                    (normalization.getValue() + '\0').getBytes(order == ByteOrder.BIG_ENDIAN
                            ? StandardCharsets.UTF_16BE
                            : StandardCharsets.UTF_16LE),
                    2);
        }
    }
}
