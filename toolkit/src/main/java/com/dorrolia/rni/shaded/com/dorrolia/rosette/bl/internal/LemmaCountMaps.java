/*
 * Loads and caches, per language, lemma frequency tables read from a tab-separated resource with
 * surface, part of speech, lemma and count on each line. The outer map is keyed three ways: by
 * surface, by surface plus tab plus part of speech, and by the special key "\tanysurface", which
 * totals counts per lemma over all surfaces and keeps a grand total under "\ttotal". Because lines
 * are split on tabs, no surface can contain a tab, so the tab-prefixed keys never collide with
 * real entries. Maps stay cached until clear is called.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

final class LemmaCountMaps {
    /**
     * The cache has no size or time limit, and each language is loaded on its first get.
     */
    private static final LoadingCache<LanguageCode, Map<String, Map<String, Integer>>> INSTANCE = CacheBuilder.newBuilder().build(new CacheLoader<LanguageCode, Map<String, Map<String, Integer>>>() {
        @Override
        @SuppressWarnings("squid:S1452")
        public Map<String, Map<String, Integer>> load(LanguageCode key) throws Exception {
            return loadMap(key);
        }
    });

    private LemmaCountMaps() {

    }

    private static Map<String, Map<String, Integer>> loadMap(LanguageCode languageCode) throws IOException {
        Map<String, Map<String, Integer>> lemmaCounts = new HashMap<>();

        InputStream data = null;
        // Only English, Hebrew and Spanish have a resource; Spanish reads a lowercase file.
        if ((languageCode == LanguageCode.ENGLISH) || (languageCode == LanguageCode.HEBREW)) {
            data = LemmaCountMaps.class.getResourceAsStream("lemmacounts/" + languageCode.ISO639_3() + "-lemmacounts.tsv");
        } else if (languageCode == LanguageCode.SPANISH) {
            data = LemmaCountMaps.class.getResourceAsStream("lemmacounts/" + languageCode.ISO639_3() + "-lemmacounts-lowercase.tsv");
        }

        // Also reached when the resource is absent from the classpath.
        if (data == null) {
            throw new IllegalArgumentException(languageCode.languageName() + " is not supported");
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
            Map<String, Integer> allSurfaces = new HashMap<>();
            // Registered before reading so the running totals exist even for an empty file.
            lemmaCounts.put("\tanysurface", allSurfaces);
            allSurfaces.put("\ttotal", 0);

            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Any line without exactly four tab-separated fields aborts the whole load.
                String[] s = line.split("\t");
                if (s.length != 4) {
                    throw new IllegalArgumentException("Invalid file format");
                }
                String surface = s[0];
                String pos = s[1];
                String lemma = s[2];
                // A non-integer count throws NumberFormatException and aborts the load.
                Integer count = Integer.parseInt(s[3]);

                // Example: the line run, VERB, run, 3 adds 3 to the "run" lemma under key "run",
                // under key "run" plus tab plus "VERB", and under "\tanysurface", and also adds 3
                // to "\ttotal".
                if (!lemmaCounts.containsKey(surface)) {
                    lemmaCounts.put(surface, new HashMap<String, Integer>());
                }
                Map<String, Integer> innerMap = lemmaCounts.get(surface);
                if (!innerMap.containsKey(lemma)) {
                    innerMap.put(lemma, count);
                } else {
                    innerMap.put(lemma, innerMap.get(lemma) + count);
                }

                String key = surface + "\t" + pos;
                if (!lemmaCounts.containsKey(key)) {
                    lemmaCounts.put(key, new HashMap<String, Integer>());
                }
                Map<String, Integer> posInnerMap = lemmaCounts.get(key);
                if (!posInnerMap.containsKey(lemma)) {
                    posInnerMap.put(lemma, count);
                } else {
                    posInnerMap.put(lemma, posInnerMap.get(lemma) + count);
                }

                // Counts are summed over all surfaces, so a lemma reached from several surfaces
                // gets their combined count.
                if (!allSurfaces.containsKey(lemma)) {
                    allSurfaces.put(lemma, count);
                } else {
                    allSurfaces.put(lemma, allSurfaces.get(lemma) + count);
                }
                allSurfaces.put("\ttotal", allSurfaces.get("\ttotal") + count);
            }
        }

        return lemmaCounts;
    }

    private static LoadingCache<LanguageCode, Map<String, Map<String, Integer>>> getInstance() {
        return INSTANCE;
    }

    /**
     * Guava wraps checked exceptions from loadMap, such as IOException, in ExecutionException;
     * unchecked ones such as IllegalArgumentException arrive as UncheckedExecutionException and
     * are not caught here.
     */
    public static Map<String, Map<String, Integer>> get(LanguageCode languageCode) {
        try {
            return getInstance().get(languageCode);
        } catch (ExecutionException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Drops all cached languages, so the next get rereads the resource.
     */
    public static void clear() {
        getInstance().invalidateAll();
    }
}
