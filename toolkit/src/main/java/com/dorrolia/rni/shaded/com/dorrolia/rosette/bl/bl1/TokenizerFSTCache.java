/*
 * Loads gzip-compressed FST files into SplitBufferNetwork objects and keeps them in one
 * process-wide cache keyed by URI. The loader reads the network on first request for a URI, and
 * later calls return the same instance. getSplitBufferNetwork unwraps the cache's exceptions so
 * callers see either an IOException or a RosetteRuntimeException.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.FlagDiacriticIntern;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.SplitBufferNetwork;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.SplitBufferNetworkReader;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Throwables;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.io.Resources;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

/**
 * Store a cache of SplitBufferNetworks, loaded from gzipped FST resources
 * and shared by all tokenizers.
 */
final class TokenizerFSTCache {

    private TokenizerFSTCache() {
    }

    /**
     * The cache. Entries are never evicted.
     */
    private static final LoadingCache<URI, SplitBufferNetwork> CACHE =
            CacheBuilder.newBuilder().build(
                    new CacheLoader<URI, SplitBufferNetwork>() {
                        @Override
                        public SplitBufferNetwork load(URI fstUri) throws Exception {
                            // A "classpath" URI has its scheme-specific part resolved as a
                            // resource relative to FSTTokenizer, then is read like any other URL.
                            if ("classpath".equals(fstUri.getScheme())) {
                                fstUri = Resources.getResource(
                                        FSTTokenizer.class, fstUri.getSchemeSpecificPart()).toURI();
                            }
                            // Closing the buffered stream on exit also releases the URL
                            // connection; the gzip stream reads through it.
                            try (InputStream fstStream = new BufferedInputStream(fstUri.toURL().openStream())) {
                                GZIPInputStream gzipis = new GZIPInputStream(fstStream);
                                // Each loaded network gets its own fresh intern table.
                                FlagDiacriticIntern fdi = new FlagDiacriticIntern();
                                return SplitBufferNetworkReader.read(gzipis, fstUri.toString(), fdi);
                            }
                        }
                    });

    /**
     * Return the {@code SplitBufferNetwork} for the given URI, loading it on first use.
     */
    static SplitBufferNetwork getSplitBufferNetwork(URI fstFile) throws IOException {
        try {
            // The loader runs at most once per successful URI; a failed load is not stored, so the
            // next call tries again.
            return CACHE.get(fstFile);
        } catch (ExecutionException e) {
            Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
            throw new RosetteRuntimeException(e.getCause());
        } catch (UncheckedExecutionException uee) {
            Throwables.throwIfInstanceOf(uee.getCause(), IOException.class);
            Throwables.throwIfInstanceOf(uee.getCause(), RosetteRuntimeException.class);
            throw new RosetteRuntimeException(uee.getCause());
        }
    }
}
