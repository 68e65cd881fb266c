package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisDictionaryTunnel;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHashPlusBloomSymbols;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenFeature;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5Walker;
import com.dorrolia.rosette.internal.take5build.Engine;
import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5BuildException;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.rosette.internal.take5build.ValueFormat;
import com.dorrolia.shaded.com.google.common.collect.ImmutableSet;
import com.dorrolia.shaded.com.google.common.io.ByteSink;
import com.dorrolia.shaded.com.google.common.io.Files;
import com.dorrolia.util.LanguageCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility to add disambiguation data to an existing morphology cache.
 *
 * Disambiguation data is appended after each entry in the cache, introduced by a marker character
 * and followed by the null character that terminates the entry. Each value starts with its
 * length in chars, which is why there are places where we add 1.
 */
public final class MorphoCacheEnricher {
    static final int HASH_SEED = DisambiguationHashPlusBloomSymbols.getHashSeeds()[0];
    /**
     * There are 2 entry points (dictionaries that can be used by rni). We care to modify all of them.
     */
    static final Set<String> ENTRY_POINTS = ImmutableSet.of("lookup-mor.txt", "lookup-mor-ci.txt");
    /**
     * This can be any of the entry points in ENTRY_POINTS; we just need one of them.
     */
    static final String ARBITRARY_ENTRY_POINT = "lookup-mor.txt";

    /**
     * Size of the buffer used to walk the keys of the cache.
     */
    private static final int CACHE_ENTRY_MAX_LENGTH = 1024;
    private static final Logger LOG =
            LoggerFactory.getLogger("MorphoCacheEnricher");
    /**
     * Alignment of the values in the built take5.
     */
    private static final int ALIGNMENT = 2;

    @Argument(usage = "Language", metaVar = "lang", index = 0)
    private String lang;
    @Argument(usage = "Dictionary to enrich", metaVar = "input", index = 1)
    private File inputFile;
    @Argument(usage = "Cache for the enriched dictionary", metaVar = "cache", index = 2)
    private File cacheFile;
    /**
     * The unique set of surface forms that exist in the dictionary, per entry point.
     */
    private Map<String, List<String>> keys;
    /**
     * An analysis dictionary to get analysis candidates for various tokens.
     */
    private Map<String, AnalysisDictionaryTunnel> analysisDictionary;
    /**
     * The original dictionary.
     */
    private Map<String, Take5Dictionary> oldDictionary;
    /** The size (number of bytes) in the morpho dictionary for the calculations the disambiguator cares about */
    private int perAnalysisDataLen;

    private MorphoCacheEnricher() {
        oldDictionary = new HashMap<>();
        keys = new HashMap<>();
        analysisDictionary = new HashMap<>();
    }

    public static void main(String[] args) throws Exception {
        new MorphoCacheEnricher().run(args);
    }


    /**
     * Parses the arguments, builds the enriched cache if needed and copies it over the input.
     */
    public void run(String[] args) throws CmdLineException, Take5Exception, RosetteException, IOException {
        // args4j binds lang, inputFile and cacheFile from positional arguments 0, 1 and 2.
        CmdLineParser parser = new CmdLineParser(this);
        parser.parseArgument(args);
        LOG.info("Loading take5 {}", inputFile.getAbsolutePath());
        oldDictionary = openTake5(inputFile);
        LOG.info("Loading keys from take5\n");
        this.keys = getKeysFromTake5(oldDictionary);
        LOG.info("Done loading keys");
        // The analysis dictionaries must exist before perAnalysisDataLen is sized just below. That
        // size hashes the first key of ARBITRARY_ENTRY_POINT: one int per analysis feature, so 4
        // bytes each (5 features give 20 bytes). An entry point with no keys, or a first key with
        // no analyses, fails with an index error here.
        this.analysisDictionary = getAnalysisDictionaries(oldDictionary, inputFile, lang);
        /*
         * For now, we're going to assume that the dictionaries for different entry points produce the same ambiguities
         * boiled down to the classes of interest to us.
         */
        perAnalysisDataLen =
                getHashForFeatures(this.keys.get(ARBITRARY_ENTRY_POINT).get(0),
                        analysisDictionary.get(ARBITRARY_ENTRY_POINT))[0].length * 4;


        // An existing cacheFile is reused as is, with no check against the current input.
        if (cacheFile.isFile()) {
            LOG.info("Using existing cache: {}", cacheFile.getAbsolutePath());
        } else {
            // Only a little-endian cache is built here.
            doCacheBuild(ByteOrder.LITTLE_ENDIAN);
        }

        // Overwrites the input dictionary with the cache, whether it was just built or reused.
        Files.copy(cacheFile, inputFile);
    }

    /**
     * Builds the enriched dictionary in the specified endianness.
     */
    private void doCacheBuild(ByteOrder targetEndian) throws Take5BuildException, IOException {
        // Used only for log messages.
        String endianString = (targetEndian == ByteOrder.BIG_ENDIAN) ? "BE" : "LE";
        // Metadata for the whole cache comes from one entry point only.
        Take5Builder builder = getBuilder(targetEndian, oldDictionary.get(ARBITRARY_ENTRY_POINT), perAnalysisDataLen);
        LOG.info("Building {} Cache", endianString);
        for(String entryPoint : ENTRY_POINTS) {
            // Each entry point gets its own key stream from DataProducer, pulled lazily while the
            // builder loads.
            builder.newEntryPoint(entryPoint).loadContent(new DataProducer(targetEndian, entryPoint));
        }
        LOG.info("Writing {} Cache", endianString);
        ByteSink sink = Files.asByteSink(this.cacheFile);
        builder.buildToSink(sink);
        LOG.info("Done with {} Cache", endianString);
    }

    /**
     * Given an existing surface form and an array of hashes, produce a byte array suitable for storage in the take5.
     * 
     * @param extraData, A list of hashes.
     * @param oldDictionary, The original dictionary we got this information from.
     * @param targetEndian The endianness of the disambiguation data we produce.
     */
    private byte[] produceStoreableData(String surface, int[][] extraData, Take5Dictionary oldDictionary, ByteOrder targetEndian)
            throws Take5Exception {
        CharBuffer data = oldDictionary.getData().asCharBuffer();
        Take5Match match = oldDictionary.matchExact(surface);
        // The value of a take5 match is the offset in the string table.
        int matchResultOffset = match.getOffsetValue() / 2;
        // The first char is the value length in chars, counting itself, so reading starts at index
        // 1. For example, [6,'a','b',0,'c',0] holds the entries "ab" and "c".
        char length = data.get(matchResultOffset);
        ArrayList<ArrayList<Character>> entries = new ArrayList<>();
        ArrayList<Character> singleEntry = new ArrayList<>();
        // Start at 1 to skip length.
        int i = 1;
        while(i < length){
            char c = data.get(matchResultOffset+i);
            i++;
            // A null right after a finished entry means no more entries follow.
            if (c == AnalysisDictionaryTunnel.ANALYSIS_ENTRY_DELIMITER) {
                if (singleEntry.isEmpty()) {
                    // this tells us we're out of entries.
                    break;
                } else {
                    entries.add(singleEntry);
                    singleEntry = new ArrayList<>();
                }
            } else if (c == AnalysisDictionaryTunnel.ANALYSIS_DATA_BREAK) {
                // Skip disambiguation data already present in the old dictionary.
                i += perAnalysisDataLen / 2;
            } else {
                singleEntry.add(c);
            }
        }
        // Keeps a final entry that reaches the length limit without a terminator.
        if (!singleEntry.isEmpty()) {
            entries.add(singleEntry);
        }
        // Sizes are held in a char, so totals above 65535 chars wrap silently.
        char finalcharSize = 0;
        // We +1 to account for the leading char length.
        finalcharSize++;
        // For the character data we already have.
        for(List<Character> list : entries) {
            finalcharSize += list.size();
        }
        // Plus the disambiguation data for each entry.
        finalcharSize += entries.size() * perAnalysisDataLen / 2;
        // Plus the data start marker and the null terminator for each entry.
        finalcharSize += entries.size()*2;
        // Two bytes per char. With entries of 3 and 4 chars and 48 data bytes: 1 + 7 + 2*24 + 2*2
        // = 60 chars, so 120 bytes.
        byte[] payload = new byte[finalcharSize * 2];
        ByteBuffer payloadBB = ByteBuffer.wrap(payload);
        payloadBB.order(targetEndian);
        // The rebuilt value keeps the leading-length layout that the read loop above expects.
        payloadBB.putChar(finalcharSize);
        for(i = 0; i < entries.size(); i++) {
            // Hash row i goes with stored entry i, matched by position. extraData needs at least
            // as many rows as there are entries.
            int[]entryData = extraData[i];
            for(Character c : entries.get(i)) {
                payloadBB.putChar(c);
            }
            //Character representing the beginning of some disambiguator data.
            payloadBB.putChar(AnalysisDictionaryTunnel.ANALYSIS_DATA_BREAK);
            for(int j : entryData) {
                // Each int takes two chars in targetEndian order. The row length must equal
                // perAnalysisDataLen / 4, or the declared length no longer matches what is
                // written.
                payloadBB.putInt(j);
            }
            payloadBB.putChar(AnalysisDictionaryTunnel.ANALYSIS_ENTRY_DELIMITER);
        }
        return payload;
    }

    /**
     * Pack up the builder details.
     */
    private static Take5Builder getBuilder(ByteOrder order, Take5Dictionary oldDictionary, int dataSize)
            throws Take5BuildException {
        Take5BuilderFactory factory = new Take5BuilderFactory();
        factory.engine(Engine.FSA);
        factory.order(order);
        factory.valueFormat(ValueFormat.PTR);
        factory.valueSize(2);
        // Copied so the old dictionary's metadata map is not modified.
        Map<String, String> metadata = new HashMap<>(oldDictionary.getMetadata());
        // Records the per-entry data size in bytes, so readers can skip or read the block after
        // the marker.
        metadata.put(AnalysisDictionaryTunnel.DISAMBIGUATION_DATA_SIZE_METADATA_KEY, Integer.toString(dataSize));
        factory.metadata(metadata);
        return factory.build();
    }

    /**
     * Get hashes for each analysis of a surface form.
     */
    private int[][] getHashForFeatures(String surface, AnalysisDictionaryTunnel analysisDictionary) {
        Token token = getToken(surface, analysisDictionary);
        Analysis[] analyses = token.getAnalyses();
        // One row per analysis, with one column per TokenFeature indexed by ordinal. NullAnalysis
        // uses the same ordinal layout.
        int[][] result = new int[analyses.length][TokenFeature.values().length];
        for (int i = 0; i < analyses.length; i++) {
            for (TokenFeature feature : TokenFeature.values()) {
                result[i][feature.ordinal()] = feature.partialKey(token, analyses[i]);
            }
        }
        return result;
    }
    /**
     * Get a list of all the analyses the surface form matches.
     */
    private static Token getToken(String surface, AnalysisDictionaryTunnel analysisDictionary) {
        Token token = new Token(surface);
        List<Analysis> analyses = analysisDictionary.generate(surface);
        token.setAnalyses(analyses.toArray(new Analysis[0]));
        return token;
    }

    /**
     * Iterate over the whole mmap'ed morpho cache, pulling out all the surface forms.
     */
    private static Map<String, List<String>> getKeysFromTake5(Map<String, Take5Dictionary> dictionary)
          throws Take5Exception {
        Map<String, List<String>> result = new HashMap<>();
        for(Map.Entry<String, Take5Dictionary> e : dictionary.entrySet()) {
            KeyGetter keyGetter = new KeyGetter();
            Take5Match match = e.getValue().getStartMatch();
            // Keys of CACHE_ENTRY_MAX_LENGTH chars or more reach foundLimit or foundBoth, which
            // abort the whole run.
            char[] buffer = new char[CACHE_ENTRY_MAX_LENGTH];
            e.getValue().walk(keyGetter, match, buffer, buffer.length);
            result.put(e.getKey(), keyGetter.keys);
        }
        return result;
    }

    /**
     * Load the original cache file into an mmap'ed Take5Dictionary. There are two dictionaries we care about.
     */
    static Map<String, Take5Dictionary> openTake5(File inputFile) throws IOException, Take5Exception  {
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileChannel channel = fis.getChannel();) {
            // The mapping stays valid after the channel and stream close at the end of the try
            // block.
            MappedByteBuffer mappedDict = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            mappedDict.order(ByteOrder.nativeOrder());

            Map<String, Take5Dictionary> result = new HashMap<>();
            for(String entryPoint : ENTRY_POINTS) {
                // Both entry points are read from the same mapped buffer.
                result.put(entryPoint, new Take5Dictionary(mappedDict, mappedDict.capacity(), entryPoint));
            }
            return result;
        }
    }
    /**
     * Create an analysis dictionary for both entry points.
     */
    static Map<String, AnalysisDictionaryTunnel> getAnalysisDictionaries(Map<String, Take5Dictionary> take5Dictionaries,
                                                                         File inputFile, String lang) throws RosetteException {
        Map<String, AnalysisDictionaryTunnel> result = new HashMap<>();
        for(String entryPoint : ENTRY_POINTS) {
            result.put(
                    entryPoint,
                    new AnalysisDictionaryTunnel(
                            take5Dictionaries.get(entryPoint),
                            inputFile.toPath(),
                            LanguageCode.lookupByISO639(lang)));
        }
        return result;
    }

    /**
     * Actually produce data for the take5 builder.
     */
    private class DataProducer implements Iterator<Take5Pair> {
        /**
         * One pair is reused for every call. The builder must consume each pair before next() is
         * called again.
         */
        ReusableTake5Pair pair = new ReusableTake5Pair("");
        Iterator<String> source;
        ByteOrder targetEndian;
        Take5Dictionary specificTake5;
        AnalysisDictionaryTunnel specificAnalysisDictionary;
        DataProducer(ByteOrder targetEndian, String entryPoint) {
            this.targetEndian = targetEndian;
            source = keys.get(entryPoint).iterator();
            specificTake5 = oldDictionary.get(entryPoint);
            specificAnalysisDictionary = analysisDictionary.get(entryPoint);
        }

        public boolean hasNext() {
            return source.hasNext();
        }

        public Take5Pair next() {
            String nextKey = source.next();
            byte[] payload;
            try {
                payload = produceStoreableData(nextKey, getHashForFeatures(nextKey, specificAnalysisDictionary), specificTake5, targetEndian);
            } catch (Take5Exception e) {
                e.printStackTrace();
                // Iterator.next cannot throw the checked Take5Exception, so it is wrapped.
                throw new RuntimeException(e);
            }
            pair.setKey(nextKey);
            pair.setValue(payload, MorphoCacheEnricher.ALIGNMENT);
            return pair;
        }

        public void remove() {
            throw new UnsupportedOperationException("This shouldn't be called.");
        }
    }

    /**
     * Helper that gets all the keys from a take 5.
     */
    private static final class KeyGetter implements Take5Walker {
        List<String> keys = new ArrayList<>();
        public void foundAccept(Take5Match match, char[] buffer, int buflen) {
            // Only the first match.getLength() chars of the shared buffer belong to this key.
            keys.add(String.copyValueOf(buffer, 0, match.getLength()));
        }

        public void foundLimit(Take5Match match, char[] buffer, int buflen) {
            throw new RuntimeException("A surface form that is too long is in the morpho cache");        
        }

        public void foundBoth(Take5Match match, char[] buffer, int buflen) {
            throw new RuntimeException("A surface form that is too long is in the morpho cache");
        }
    }

}
