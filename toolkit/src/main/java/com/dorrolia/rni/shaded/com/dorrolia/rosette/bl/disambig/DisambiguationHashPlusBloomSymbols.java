package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.internal.util.bitvector.BitVector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Symbol table that hashes features into featureCount slots instead of assigning ids by string, so
 * every string lookup throws. A Bloom filter records which hashed features have been seen.
 */
public class DisambiguationHashPlusBloomSymbols implements DisambiguationSymbols {
    private static final Logger LOG = LoggerFactory.getLogger(DisambiguationHashPlusBloomSymbols.class);
    private final static double BLOOM_ERROR_RATE = 0.01;      //1% possibility of false positive (collision with a bloom bucket)
    private final static int[] PRIMES = DisambigMappedHashPlusBloomRuntime.PRIMES;
    private static final String FILE_VERSION_SENTINEL = "This is a HashPlusBloomSymbols 2";
    private BitVector bloomBits;
    private int featureCount;
    /**
     * getHashed takes its own instantiate argument and does not read this flag.
     */
    private boolean instantiating;      // this is not persisted
    private Integer numBloomHashes;
    private boolean bloomEnabled;
    private int bloomFilterSize;

    DisambiguationHashPlusBloomSymbols() {
    }

    public DisambiguationHashPlusBloomSymbols(int featureCount) {
        this.featureCount = featureCount;
    }

    /**
     * Sizes the bloom filter for the feature count and, if not set, picks the number of bloom hashes.
     */
    public void initialize() {
        // A hash count set to zero or below skips sizing, leaving bloomFilterSize at 0 unless
        // already set, which disables the filter below.
        if ((numBloomHashes == null) || (numBloomHashes > 0)) {
            final double LN2 = Math.log(2);
            // Standard Bloom sizing m = -n ln p / (ln 2)^2. For 1000 features at p = 0.01 this
            // gives 4605.17 / 0.48045, about 9585 bits.
            double num = -Math.log(BLOOM_ERROR_RATE) * featureCount;
            double denom = LN2 * LN2;
            double bitsNeeded = (num / denom);

            // Truncates toward zero, so a featureCount of 0 yields size 0 and a disabled filter.
            bloomFilterSize = (int) bitsNeeded;

            if (numBloomHashes == null) {
                //compute an appropriate number K of bloom hashes
                double lowestM = Double.MAX_VALUE;
                int lowestK = 1;
                // Keeps the k that gives the smallest m. The strict comparison means a tie keeps
                // the smaller k.
                for (int k = 1; k <= 100; ++k) {
                    double m = (-1 * k * bitsNeeded) / Math.log(1.0 - Math.pow(BLOOM_ERROR_RATE, (1.0 / k)));
                    if (m < lowestM) {
                        lowestM = m;
                        lowestK = k;
                    }
                }

                numBloomHashes = lowestK;
            }

        }

        // With no filter, the hash count is forced to 1 so getNumBloomHashes stays usable;
        // getHashed then reads only the first hash.
        if (bloomFilterSize != 0) {
            bloomBits = new BitVector(bloomFilterSize);
            LOG.info("estimated entries {} bit count {} hash count {}", featureCount, bloomFilterSize, numBloomHashes);
            bloomEnabled = true;
        } else {
            numBloomHashes = 1;
            LOG.info("Bloom filter disabled.");
        }

    }

    public int getNumBloomHashes() {
        // Unboxing throws NullPointerException if neither a count was set nor initialize or read
        // has run.
        return numBloomHashes;
    }

    public static int[] getHashSeeds() {
        // Returns a copy so callers cannot alter the shared seed table.
        return PRIMES.clone();
    }


    public int get(String identifier) {
        throw new RuntimeException("Hashed, this isn't supported");
    }

    @Override
    public int get(final String identifier, final boolean instantiate) {
        throw new RuntimeException("Hashed, this isn't supported");
    }

    /**
     * Must mirror write: sentinel, filter size, hash count, then the bit array only when the count
     * is nonzero.
     */
    void read(ObjectInputStream input) throws IOException {
        try {
            String tag = (String)input.readObject();
            if (!FILE_VERSION_SENTINEL.equals(tag)) {
                throw new IOException("Incorrect sentinel string " + tag);
            }
            bloomFilterSize = input.readInt();
            numBloomHashes = input.readInt();
            // A stored count of 0 means the filter was disabled and no array follows.
            if (numBloomHashes != 0) {
                long[] elements = (long[])input.readObject();
                bloomBits = new BitVector(elements, bloomFilterSize);
                bloomEnabled = true;
            } else {
                bloomEnabled = false;
                numBloomHashes = 1;
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(ObjectOutputStream output) throws IOException {
        output.writeObject(FILE_VERSION_SENTINEL);
        output.writeInt(bloomFilterSize);

        // Disabled is written as a hash count of 0 with no array; read turns this back into
        // disabled with one hash.
        if (!bloomEnabled) {
            output.writeInt(0);
        } else {
            output.writeInt(numBloomHashes);
            output.writeObject(bloomBits.elements());
        }
    }

    /**
     * Call to get an int index into a weight vector from among the size vector features. This
     * works by normalizing the precomputed hash codes, then taking them modulo the filter size
     * and checking the bloom filter: if any of those bits is not set in the bloom filter, then
     * the feature has not been seen. Unless instantiating, the returned value in this case is zero,
     * a feature that defaults to a zero vector.
     *
     * @param hashCode - The precomputed array of hashcodes unique to the current feature/active state
     * @return an offset into the weight vector
     */
    public int getHashed(int[] hashCode, boolean instantiate) {

        // Without a filter, every feature maps to a slot and none falls back to 0.
        if (!bloomEnabled) {
            int hash = normalizeHash(hashCode[0]);
            return hash % featureCount;
        }
        // Normalizes in place, so the caller's array is changed. It needs at least numBloomHashes
        // entries.
        for (int x = 0; x < numBloomHashes; x++) {
            hashCode[x] = normalizeHash(hashCode[x]);
        }

        // An unseen feature is either recorded and given its slot, or sent to slot 0. Slot 0 is
        // also a real slot for seen features whose hash lands there.
        if (!checkBloomFilter(hashCode)) {
            if (instantiate) {
                hashedInstantiate(hashCode);
            } else {
                return 0;
            }
        }

        // Always in 0..featureCount-1; hash 12345 with 1000 features gives 345.
        return hashCode[0] % featureCount;
    }

    private boolean checkBloomFilter(final int[] hashCode) {
        boolean bloomHasIt = true;
        for (int x = 0; x < numBloomHashes; x++) {
            // Relies on normalized hashes; a negative value would give a negative bit index.
            if (!bloomBits.get(hashCode[x] % bloomFilterSize)) {
                bloomHasIt = false;
                break;
            }
        }
        return bloomHasIt;
    }

    public boolean getInstantiate() {
        return instantiating;
    }

    public int getNoInstantiate(String identifier) {
        throw new RuntimeException("Hashed, this isn't supported");
    }

    /**
     * Expects hashes that are already non-negative, as getHashed leaves them.
     */
    public void hashedInstantiate(int[] hashCode) {
        for (int x = 0; x < numBloomHashes; x++) {
            bloomBits.set(hashCode[x] % bloomFilterSize);
        }
    }

    /**
     * Both -2147483648 and 2147483647 map to 2147483647.
     */
    private static int normalizeHash(int value) {
        //Make the value non-negative; Math.abs cannot handle
        //Integer.MIN_VALUE, so that maps to Integer.MAX_VALUE.
        if (value < 0) {
            if (value == Integer.MIN_VALUE) {
                value = Integer.MAX_VALUE;
            } else {
                value = Math.abs(value);
            }
        }
        return value;
    }


    /**
     * With hashing, every slot up to featureCount - 1 counts as assigned.
     */
    public int highestIndexAssigned() {
        return featureCount - 1;
    }

    public boolean isHashing() {
        return true;
    }

    public void setInstantiate(boolean instantiate) {
        this.instantiating = instantiate;
    }

    void setFeatureCount(int featureCount) {
        this.featureCount = featureCount;
    }

    public void setNumBloomHashes(Integer numBloomHashes) {
        this.numBloomHashes = numBloomHashes;
    }

    public BitVector getBloomBits() {
        return bloomBits;
    }

}
