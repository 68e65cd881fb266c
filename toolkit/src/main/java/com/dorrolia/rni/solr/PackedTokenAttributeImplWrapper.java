/*
 * Presents a PackedTokenAttributeImpl as a CharTermAttributeImpl, so the same token can be read
 * through the char-term API. Offsets, position increment, position length and type are read and
 * written straight through to the wrapped instance. The term text is copied into this object's own
 * buffer. setWrapped must be called before any of the delegating methods.
 */
package com.dorrolia.rni.solr;

import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionLengthAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * This is a wrapper class for {@link PackedTokenAttributeImpl} that is also a {@link CharTermAttributeImpl}. The
 * offset, position and type attributes are delegated to the wrapped instance; the term buffer is copied from it.
 */
public class PackedTokenAttributeImplWrapper extends CharTermAttributeImpl
        implements TypeAttribute, PositionIncrementAttribute, PositionLengthAttribute, OffsetAttribute {

    /**
     * This is null until setWrapped runs, and every accessor below dereferences it, so calling
     * them earlier throws NullPointerException.
     */
    private PackedTokenAttributeImpl wrapped;

    void setWrapped(PackedTokenAttributeImpl wrapped) {
        this.wrapped = wrapped;
        copyWrappedBuffer();
    }

    /**
     * Only the first length() chars of the wrapped buffer are copied. The copy is a snapshot:
     * later edits to the wrapped term are not seen until this runs again, and edits made here
     * never reach the wrapped instance.
     */
    void copyWrappedBuffer() {
        this.copyBuffer(wrapped.buffer(), 0, wrapped.length());
    }

    @Override
    public int startOffset() {
        return wrapped.startOffset();
    }

    @Override
    public void setOffset(int startOffset, int endOffset) {
        // The offsets live only in the wrapped instance, so setting them here changes what the
        // wrapped token reports too.
        wrapped.setOffset(startOffset, endOffset);
    }

    @Override
    public int endOffset() {
        return wrapped.endOffset();
    }

    @Override
    public void setPositionLength(int positionLength) {
        wrapped.setPositionLength(positionLength);
    }

    @Override
    public int getPositionLength() {
        return wrapped.getPositionLength();
    }

    @Override
    public void setPositionIncrement(int positionIncrement) {
        wrapped.setPositionIncrement(positionIncrement);
    }

    @Override
    public int getPositionIncrement() {
        return wrapped.getPositionIncrement();
    }

    @Override
    public String type() {
        return wrapped.type();
    }

    @Override
    public void setType(String type) {
        wrapped.setType(type);
    }

}
