package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of URL objects for RemoteTokenScorer, so we don't need to parse them at runtime frequently.
 */
public class RemoteTokenScorerResources implements CloseableThrowsNothing {
    private final Map<String, URL> urlMap = new HashMap<>();

    /**
     * Synchronized because one resources object may be shared across scorers on different threads.
     * Each distinct string is parsed once and then reused. A malformed string is never stored, so
     * it is parsed again on every call.
     */
    synchronized URL getURL(String s) throws MalformedURLException {
        URL rv = urlMap.get(s);
        if (rv == null) {
            rv = new URL(s);
            urlMap.put(s, rv);
        }
        return rv;
    }

    @Override
    public void close() {
        // Nothing to do
    }
}
