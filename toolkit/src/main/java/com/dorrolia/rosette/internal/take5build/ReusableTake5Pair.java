package com.dorrolia.rosette.internal.take5build;

/**
 * A Take5Pair whose key and value can be set again, so that one object can carry pair after pair
 * into {@link Take5EntryPoint#loadContent}, which copies each one.
 */
public class ReusableTake5Pair implements Take5Pair {
    private char[] key;
    private byte[] value = new byte[0];
    private int alignment = 1;

    /**
     * A pair with an empty value.
     */
    public ReusableTake5Pair(String key) {
        setKey(key);
    }

    public ReusableTake5Pair(String key, byte[] value, int alignment) {
        setKey(key);
        setValue(value, alignment);
    }

    public void setKey(String key) {
        this.key = key.toCharArray();
    }

    public void setValue(byte[] value, int alignment) {
        this.value = value;
        this.alignment = alignment;
    }

    @Override
    public char[] getKey() {
        return key;
    }

    @Override
    public int getKeyLength() {
        return key.length;
    }

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public int getAlignment() {
        return alignment;
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public int getLength() {
        return value.length;
    }
}
