package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.ByteInput;
import com.dorrolia.rni.match.internal.ByteOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for binary serializers. Divergence in version between the serializer and the
 * deserializer will result in garbage at best, exceptions at worst.
 */
public abstract class Serializer<T> {

    /**
     * Serializes an object to a byte array. Call deserialize on the results to recreate the object.
     */
    public byte[] serialize(T thing) {
        ByteOutput dst = new ByteOutput();
        writeObject(dst, thing);
        return dst.results();
    }

    /**
     * Deserializes an object from the given byte array and returns it.
     */
    public T deserialize(byte[] src) {
        return deserialize(src, 0);
    }

    /**
     * Deserializes a single object from a larger collection, starting at the given offset.
     */
    public T deserialize(byte[] src, int offset) {
        // Only one object is read from offset; any following bytes are left untouched.
        ByteInput srcBuf = new ByteInput(src, offset);
        return readObject(srcBuf);
    }

    /**
     * Serializes multiple objects to a byte array. Call deserializeMultiple on the byte array
     * to recreate the objects.
     */
    public byte[] serializeMultiple(T[] things) {
        ByteOutput dst = new ByteOutput();
        // A count prefix, then the objects back to back; deserializeMultiple reads this count
        // first.
        dst.writeInt(things.length);
        for (T thing : things) {
            writeObject(dst, thing);
        }
        return dst.results();
    }

    /**
     * Deserializes objects from a byte array. Can only be used when an array of multiple objects
     * have already been serialized.
     */
    public List<T> deserializeMultiple(byte[] src, int length) {
        assert src.length >= length;
        // The final assertion might be too restrictive in some cases, but it'll catch any attempts to
        // deserialize a single object as multiple objects.
        ByteInput srcBuf = new ByteInput(src);
        int len = srcBuf.readInt();
        assert len >= 0;
        List<T> rv = new ArrayList<T>(len);
        for (int i = 0; i < len; ++i) {
            rv.add(readObject(srcBuf));
        }
        // Exactly length bytes must be consumed. For example, with a 100-byte src and length 80,
        // the objects must end at byte 80, leaving 20 bytes remaining.
        assert srcBuf.remaining() == src.length - length;
        return rv;
    }

    /**
     * Writes an object to dst.
     */
    protected abstract void writeObject(ByteOutput dst, T thing);

    /**
     * Reads and returns an object from src.
     */
    protected abstract T readObject(ByteInput src);

}
