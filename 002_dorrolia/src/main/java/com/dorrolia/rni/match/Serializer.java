package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.ByteInput;
import com.dorrolia.rni.match.internal.ByteOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * This class serializes arbitrary objects into a compact binary format.
 * @param <T> type of objects serialized
 *
 */
public abstract class Serializer<T> {

    /**
     * Serialize an object to a byte array.
     * @param thing object instance to serialize
     * @return serialized object
     */
    public byte[] serialize(T thing) {
        ByteOutput dst = new ByteOutput();
        writeObject(dst, thing);
        return dst.results();
    }

    /**
     * Deserialize an object from a byte array.
     *
     * @param bytes serialized object
     * @return deserialized object
     */
    public T deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    /**
     * Deserialize an object from a byte array.
     *
     * @param bytes serialized object
     * @param offset offset into the byte array at which to start
     * @return deserialized object
     */
    public T deserialize(byte[] bytes, int offset) {
        ByteInput src = new ByteInput(bytes, offset);
        return readObject(src);
    }

    /**
     * Serialize multiple objects.
     *
     * @param things objects instances to serialize
     * @return serialized objects
     */
    public byte[] serializeMultiple(T[] things) {
        // Layout is an int count followed by each object back to back, as deserializeMultiple
        // expects.
        ByteOutput dst = new ByteOutput();
        dst.writeInt(things.length);
        for (T thing : things) {
            writeObject(dst, thing);
        }
        return dst.results();
    }

    /**
     * Serialize multiple objects.
     *
     * @param things objects instances to serialize
     * @return serialized objects
     */
    byte[] serializeMultiple(List<T> things) {
        ByteOutput dst = new ByteOutput();
        dst.writeInt(things.size());
        for (T thing : things) {
            writeObject(dst, thing);
        }
        return dst.results();
    }

    /**
     * Deserialize multiple objects.
     *
     * @param bytes serialized objects
     * @return deserialized objects
     */
    List<T> deserializeMultiple(byte[] bytes) {
        // Treats the whole array as payload, so no trailing bytes are expected.
        return deserializeMultiple(bytes, bytes.length);
    }

    /**
     * Deserialize multiple objects from a byte array that may involve over-allocation.
     *
     * @param bytes Serialized objects.
     * @param length Number of bytes to process. May be less than the length of bytes.
     * @return Deserialized objects.
     */
    public List<T> deserializeMultiple(byte[] bytes, int length) {
        assert bytes.length >= length;
        // Always reads from offset 0, unlike deserialize(bytes, offset).
        ByteInput src = new ByteInput(bytes);
        int len = src.readInt();
        assert len >= 0;
        List<T> rv = new ArrayList<T>(len);
        for (int i = 0; i < len; ++i) {
            rv.add(readObject(src));
        }
        assert src.remaining() == bytes.length - length;
        return rv;
    }

    protected abstract void writeObject(ByteOutput dst, T thing);

    protected abstract T readObject(ByteInput src);

}
