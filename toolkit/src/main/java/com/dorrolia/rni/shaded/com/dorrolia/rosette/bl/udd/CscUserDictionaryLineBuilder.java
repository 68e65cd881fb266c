/*
 * Collects orthographic and lexemic string pairs per key into a caller-supplied map, then loads
 * them into a Take5 builder. add checks the value count and key uniqueness and encodes each line
 * as an Item with a length-prefixed little-endian payload. build configures the factory for hashed
 * string keys with pointer values and creates a "main" entry point. It then streams the map's
 * values into that entry point in the map's own iteration order.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import com.dorrolia.rosette.internal.take5build.Engine;
import com.dorrolia.rosette.internal.take5build.KeyFormat;
import com.dorrolia.rosette.internal.take5build.OutputFormat;
import com.dorrolia.rosette.internal.take5build.Take5BuildException;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5EntryPoint;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.rosette.internal.take5build.ValueFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Build a CSC User Dictionary.
 */
public class CscUserDictionaryLineBuilder implements UserDictionaryLineBuilder {

    /**
     * Take5 pair with a fixed byte payload: ortho length and lexemic length as shorts, then the
     * ortho chars, then the lexemic chars. Example: ortho "ab" with an empty lexemic gives 4 + 4 =
     * 8 bytes.
     */
    static class Item implements Take5Pair {
        final char[] key;
        final byte[] value;

        Item(String key, String ortho, String lexemic, ByteOrder order) {
            this.key = key.toCharArray();
            // Two bytes per char for both strings, plus two bytes for each of the two short length
            // headers.
            int payloadLength = ortho.length() * 2 + lexemic.length() * 2 + 4;
            ByteBuffer buffer = ByteBuffer.allocate(payloadLength);
            buffer.order(order);
            buffer.putShort((short) ortho.length());
            buffer.putShort((short) lexemic.length());
            for (char c : ortho.toCharArray()) {
                buffer.putChar(c);
            }
            for (char c : lexemic.toCharArray()) {
                buffer.putChar(c);
            }
            value = new byte[payloadLength];
            // The buffer is full after the puts, so rewinding to 0 lets get copy the whole payload
            // into value.
            buffer.position(0);
            buffer.get(value);
        }

        @Override
        public char[] getKey() {
            return this.key;
        }

        @Override
        public int getKeyLength() {
            return this.key.length;
        }

        @Override
        public byte[] getValue() {
            return value;
        }

        @Override
        public int getAlignment() {
            // The csc data structure is a series of shorts, so we align on the short.
            return 2;
        }

        /**
         * The pair always exposes its whole value array, from offset 0 for value.length bytes.
         */
        @Override
        public int getOffset() {
            return 0;
        }

        @Override
        public int getLength() {
            return value.length;
        }

    }

    private static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Supplied by the caller and filled in place, so entries already in it count as duplicates for
     * add.
     */
    private Map<String, Take5Pair> items;

    public CscUserDictionaryLineBuilder(Map<String, Take5Pair> items) {
        this.items = items;
    }

    @Override
    public void add(String key, String... values) throws Failure {
        // The first value is the orthographic form; an optional second is the lexemic form, which
        // defaults to empty.
        if (values.length != 2 && values.length != 1) {
            throw new Failure("Invalid line: " + key + "\t" + String.join("\t", values));
        }

        // Unlike the analysis builder, this builder treats a repeated key as an error instead of
        // merging it.
        if (items.containsKey(key)) {
            throw new Failure("Duplicate key: " + key);
        }

        String lex = "";
        if (values.length == 2) {
            lex = values[1];
        }
        items.put(key, new Item(key, values[0], lex, ORDER));
    }

    @Override
    public Take5Builder build() throws Failure {
        // Set up the take 5 builder factory to build these data.
        Take5BuilderFactory builderFactory = new Take5BuilderFactory();
        builderFactory.engine(Engine.FSA);
        builderFactory.engine(Engine.PERFHASH);
        builderFactory.keyFormat(KeyFormat.HASH_STRING);
        builderFactory.order(ORDER);
        builderFactory.outputFormat(OutputFormat.TAKE5);
        builderFactory.valueFormat(ValueFormat.PTR);

        // Set up the take 5 builder itself.
        final Take5Builder take5Builder;
        final Take5EntryPoint entrypoint;
        try {
            take5Builder = builderFactory.build();
            entrypoint = take5Builder.newEntryPoint("main");
        } catch (Take5BuildException e) {
            throw new Failure("Failed to setup take5 builder", e);
        }

        // Content is loaded in the supplied map's iteration order.
        try {
            entrypoint.loadContent(items.values().iterator());
        } catch (Take5BuildException e) {
            throw new Failure("Error loading content into dictionary builder.", e);
        }

        return take5Builder;
    }
}
