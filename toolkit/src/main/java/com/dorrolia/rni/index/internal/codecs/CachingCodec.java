/*
 * Wraps the Lucene 6.2 codec, delegating everything to it except postings, which go to
 * DirectPostingsFormat; that format holds postings in memory.
 */
package com.dorrolia.rni.index.internal.codecs;

import com.dorrolia.shaded.org.apache.lucene.codecs.FilterCodec;
import com.dorrolia.shaded.org.apache.lucene.codecs.PostingsFormat;
import com.dorrolia.shaded.org.apache.lucene.codecs.lucene62.Lucene62Codec;
import com.dorrolia.shaded.org.apache.lucene.codecs.memory.DirectPostingsFormat;

/**
 * Customize Lucene to use a particular postings format that does more caching.
 */
public class CachingCodec extends FilterCodec {

    public CachingCodec () {
        // Lucene records this codec name in each segment and looks it up by name when reading, so
        // renaming it breaks reading existing indexes.
        super("CachingCodec", new Lucene62Codec());
    }

    @Override
    public PostingsFormat postingsFormat() {
        return new DirectPostingsFormat();
    }
}
