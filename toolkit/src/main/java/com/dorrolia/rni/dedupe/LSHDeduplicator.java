package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.index.internal.MetaphoneEncoder;
import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.util.LanguageCode;

import java.io.PrintStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LSHDeduplicator implements Serializable, DuplicateSuggester {

    /**
     * Both unigram and bigram indices come from this one alphabet, so changing it changes the size
     * of the feature space and makes previously sampled keys invalid.
     */
    private static final Alphabet ALPHABET = new Alphabet("0AFHJKLMNPRSTXZ");
    private static final long serialVersionUID = 706127736508727385L;
    // Languages whose override-table expansions are encoded as features.
    private static final Set<LanguageCode> LATN_LANGS = EnumSet.of(LanguageCode.ENGLISH, LanguageCode.FRENCH,
            LanguageCode.GERMAN, LanguageCode.HUNGARIAN, LanguageCode.ITALIAN, LanguageCode.PORTUGUESE, LanguageCode.SPANISH);

    /*
     * Indices into the feature vector whose bits make up the hash.
     */
    private final int[] key;
    private final boolean useUnigrams;
    /**
     * Transient, so a deserialized instance has no override table and generates only n-gram
     * features.
     */
    private final transient OverrideTable<String> overrideTable;
    // Holds the number of features we consider (bigrams or characters)
    private final int featureSpaceSize;

    LSHDeduplicator() {
        this(ALPHABET.numberOfBigrams, null, false);
    }

    LSHDeduplicator(OverrideTable<String> overrideTable) {
        this(ALPHABET.numberOfBigrams, overrideTable, false);
    }

    LSHDeduplicator(int lshSize) {
        this(lshSize, null, false);
    }

    LSHDeduplicator(int lshSize, boolean useUnigrams) {
        this(lshSize, null, useUnigrams);
    }

    LSHDeduplicator(int[] key) {
        this(key, null, false);
    }

    LSHDeduplicator(int[] key, boolean useUnigrams) {
        this(key, null, useUnigrams);
    }
    LSHDeduplicator(int lshSize, OverrideTable<String> overrideTable, boolean useUnigrams) {
        // Samples lshSize distinct feature indices at random, so two instances built this way
        // generally hash differently; equality compares only keys.
        this(sample(useUnigrams ? ALPHABET.size : ALPHABET.numberOfBigrams, lshSize), overrideTable, useUnigrams);
    }

    /**
     * Builds an {@code LSHDeduplicator} for clustering {@link com.dorrolia.rni.match.Name}s
     *
     * @param key      already initialized key
     * @param overrideTable override table that has mappings for concrete words from every name
     * @param useUnigrams use unigrams rather than bigrams
     */
    LSHDeduplicator(int[] key, OverrideTable<String> overrideTable, boolean useUnigrams) {
        this.key = key;
        this.useUnigrams = useUnigrams;
        this.featureSpaceSize = useUnigrams ? ALPHABET.size : ALPHABET.numberOfBigrams;
        this.overrideTable = overrideTable;
        // A key longer than the feature space, or with an index outside 0 to featureSpaceSize
        // minus 1, would read bits that no feature can ever set.
        if (key.length > this.featureSpaceSize) {
            throw new IllegalArgumentException(String.format("LSH size cannot be bigger than the feature space (%d)", this.featureSpaceSize));
        }
        for (int val : key) {
            if (val >= this.featureSpaceSize) {
                throw new IllegalArgumentException(
                        String.format("No element of LSH key can be as big as the feature space (%d)", this.featureSpaceSize));
            }
            if (val < 0) {
                throw new IllegalArgumentException("No element of LSH key can be less than 0");
            }
        }
    }

    /**
     * Returns the size of the vectors that results from this class's hash function
     */
    int getLSHSize() {
        return key.length;
    }

    // Reservoir sampling of k distinct indices out of n.
    private static int [] sample(int n, int k) {
        // Argument checks come before any allocation; k equal to n returns every index, and k of 0
        // gives an empty key so that every vector hashes alike.
        if (k < 0) {
            throw new IllegalArgumentException("LSH size cannot be less than 0");
        }
        if (k > n) {
            throw new IllegalArgumentException(String.format("LSH size cannot be greater than feature space size (%d)", n));
        }
        if (n < 0) {
            throw new IllegalArgumentException("Feature space cannot have a negative size");
        }
        SecureRandom rand = new SecureRandom();
        int [] reservoir = new int[k];
        for (int i = 0; i < n;i++) {
            if (i < k) {
                reservoir[i] = i;
            } else {
                // Classic reservoir step: index i replaces a slot with probability k/(i+1), giving
                // each k-subset equal chance; for n=4, k=2 at i=3 the draw 0..3 replaces a slot
                // half the time.
                int j = rand.nextInt(i + 1);
                if (j < k) {
                    reservoir[j] = i;
                }
            }
        }
        return reservoir;
    }

    /**
     * Generates a set of {@link java.util.BitSet}s, one per high recall phonetic key of the given name,
     * each with a bit set for every n-gram of that key and its alternate. If an override table is present,
     * also adds a bitset for each Latin-language expansion of the name's tokens.
     * @param name    the {@link com.dorrolia.rni.match.Name} to generate the {@link java.util.BitSet} for
     * @return A set of {@link BitSet}s represented by that name
     * @throws NameIndexException if feature generation fails
     */
    Set<BitSet> generateFeatureVectors(Name name) throws NameIndexException {
        Set<BitSet> bitSets = new HashSet<>();
        generateNGramFeatureVectors(bitSets, name);
        if (overrideTable != null) {
            generateOverrideFeatureVectors(bitSets, name);
        }
        return bitSets;
    }

    private void generateNGramFeatureVectors(Set<BitSet> bitSets, Name name) {
        String[][] dmphs = StandardNameIndex.generatePhoneticHighRecallKey(name, false, false);
        String[][] altDMPHs = StandardNameIndex.generatePhoneticHighRecallKey(name, false, true);
        assert (dmphs.length == altDMPHs.length);
        // Only the first set of keys is used.
        String[] dmph = dmphs[0];
        String[] altDMPH = altDMPHs[0];
        assert (dmph.length == altDMPH.length);

        for (int i = 0; i < dmph.length; i++) {
            // Primary and alternate encodings of the same token share one vector, so either
            // spelling variant can set the bits that match another name.
            BitSet bitSet = new BitSet(featureSpaceSize);
            collectBits(bitSet, dmph[i]);
            collectBits(bitSet, altDMPH[i]);
            bitSets.add(bitSet);
        }
    }

    private void generateOverrideFeatureVectors(Set<BitSet> bitSets, Name name) {
        LanguageCode lang = name.getLanguage();
        int type = name.getEntityType();
        for (String tok : NameStringNormalizer.tokenizeNoEmpties(name.getCompletedData())) {
            for (OverrideTable.Text<String> txt : overrideTable.expand(tok, lang, type)) {
                // Only expansions into the listed Latin-script languages are encoded, since their
                // text is run through the Metaphone encoder.
                if (LATN_LANGS.contains(txt.getLanguage())) {
                    BitSet bitSet = new BitSet(featureSpaceSize);
                    String aka = txt.getData();
                    collectBits(bitSet, MetaphoneEncoder.encode(aka, false));
                    collectBits(bitSet, MetaphoneEncoder.encode(aka, true));
                    bitSets.add(bitSet);
                }
            }
        }
    }

    private void collectBits(BitSet bitSet, String s) {
        if (useUnigrams) {
            for (int i=s.length() - 1; i>=0; i--) {
                bitSet.set(ALPHABET.charToIndex(s.charAt(i)));
            }
        } else {
            // Covers every adjacent pair in the string; a string shorter than 2 adds no bits.
            for (int i=s.length(); i>=2; i--) {
                bitSet.set(ALPHABET.bigramToIndex(s.substring(i-2, i)));
            }
        }
    }

    boolean doShareBin(Name name0, Name name1) throws NameIndexException {
        // Two names share a bin when any feature vector of one projects to the same hash as any
        // vector of the other.
        Set<BitSet> bins0 = new HashSet<>(generateFeatureVectors(name0));
        Set<BitSet> bins1 = new HashSet<>(generateFeatureVectors(name1));
        Set<BitSet> hashes0 = new HashSet<>();
        for (BitSet bin : bins0) {
            hashes0.add(lsh(bin));
        }
        for (BitSet bin : bins1) {
            if (hashes0.contains(lsh(bin))) {
                return true;
            }
        }
        return false;
    }

    Alphabet getAlphabet() {
        return ALPHABET;
    }

    int[] getKey() {
        return key;
    }

    // Projects the feature vector onto the bits selected by the key.
    BitSet lsh(BitSet longerVector) {
        int lshSize = getLSHSize();
        BitSet hash = new BitSet(lshSize);
        for (int i=0; i<lshSize; ++i) {
            // Bit i of the hash is the feature bit at key[i]; with key {3,7} and features {3} the
            // hash has only bit 0 set.
            hash.set(i, longerVector.get(key[i]));
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LSHDeduplicator that = (LSHDeduplicator) o;

        return Arrays.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public void reportStats(PrintStream out) {
        // no statistics yet.
    }

    @Override
    public void makeSuggestions(Collection<Node> nodes, Map<KeyName, Node> table, double threshold, Consumer consumer) throws NameIndexException, NameMatchingException {

        Map<Node,Set<BitSet>> nodeToHashes = new HashMap<>();
        Map<BitSet,List<Node>> hashToNodes = new HashMap<>();
        for (Node n : nodes) {
            // Figure out which hashes index the node, so we can find candidate partners for scoring.
            Set<BitSet> hashes = new HashSet<>();
            nodeToHashes.put(n, hashes);
            for (BitSet longVector : generateFeatureVectors(n.name)) {
                BitSet hash = lsh(longVector);
                // Skips a repeated hash for the same node so it is listed only once under that
                // hash.
                if (hashes.add(hash)) {
                    if (hashToNodes.containsKey(hash)) {
                        hashToNodes.get(hash).add(n);
                    } else {
                        List<Node> newList = new ArrayList<>();
                        newList.add(n);
                        hashToNodes.put(hash, newList);
                    }
                }
            }
        }
        Set<Node> alreadySuggested = new HashSet<>();
        for (Node a : nodes) {
            // Reset for each a, so a given b is suggested to a once even when they share several
            // hashes.
            alreadySuggested.clear();
            for (BitSet hash : nodeToHashes.get(a)) {
                for (Node b : hashToNodes.get(hash)) {
                    // Suggest each pair once, with the lower uid first.
                    if (a.uid < b.uid && alreadySuggested.add(b)) {
                        consumer.accept(a, b);
                    }
                }
            }
        }
    }

    /**
     * Given a collection of names it creates clusters of names that have LSH's that match in at least one location in the key, and return this as a list.
     * Names that have more than one feature vector may result in a name being added to multiple clusters.
     *
     * @param names the names to cluster
     * @return a list of {@code NameCluster} representing the names
     * @throws NameIndexException if feature generation fails
     */
    List<NameCluster> dedupe(Name[] names) throws NameIndexException {
        Map<BitSet,List<Name>> clusterMap = new HashMap<>();
        for (Name name : names) {
            Set<BitSet> longVectors = generateFeatureVectors(name);
            Set<BitSet> hashes = new HashSet<>();
            for (BitSet longVector : longVectors) {
                BitSet hash = lsh(longVector);
                // Skips a repeated hash for the same name so it is listed only once under that
                // hash.
                if (!hashes.add(hash)) {
                    continue;
                }
                // A name with several vectors can land in several buckets, and so in several
                // clusters.
                if (clusterMap.containsKey(hash)) {
                    List<Name> namesForHash = clusterMap.get(hash);
                    namesForHash.add(name);
                    // The put is redundant: the list was already changed in place.
                    clusterMap.put(hash, namesForHash);
                } else {
                    List<Name> newList = new ArrayList<>();
                    newList.add(name);
                    clusterMap.put(hash, newList);
                }
            }
        }
        List<NameCluster> clusterList = new ArrayList<>();
        int clusterID = 0;
        // Cluster IDs follow hash-map iteration order, so they are not stable between runs.
        for(BitSet bitSet : clusterMap.keySet()) {
            List<Name> clusterNames = clusterMap.get(bitSet);
            clusterList.add(new NameCluster(clusterNames, Integer.toString(clusterID++)));
        }
        return clusterList;
    }

    @Override
    public void close() {
        // nothing to release.
    }
}
