/*
 * Scores segmentation hypotheses with a hashed perceptron whose weights and optional Bloom filter
 * come from a serialized object stream read by read. read must run first, because both scoring
 * methods index the parameters and bloomBits arrays it fills. Each scoring call asks the feature
 * template for hash values of its activations and maps the first-prime hash onto the parameter
 * array. When the filter is on, a weight counts only if every filter bit for that activation is
 * set. getSingleActivationParameter applies the same test to activation 0 alone, with the probes
 * written out one by one.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.internal.util.bitvector.QuickBitVector;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Constants;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class HashPlusBloomRuntime implements HashedRuntimePerceptron {
    /**
     * Seeds for the successive hashes of one activation: entry i feeds the i-th filter probe, and
     * entry 0 also picks the weight.
     */
    private static final int[] PRIMES = Constants.PRIMES;
    private static final String MODEL_VERSION_PREFIX = "This is a hashed model";
    private static final String HASH_VERSION_PREFIX = "This is a HashPlusBloomSymbols";
    private static final boolean
            TRACING = "true".equals(System.getProperty("com.dorrolia.rse.seg.tracing"));
    private long[] bloomBits;
    /**
     * Size of the parameter array; read checks that the two match, and a weight is found at hash %
     * featureCount.
     */
    private int featureCount;
    private int numBloomHashes;
    private int bloomFilterSize;
    private double[] parameters;
    private String[] featureIds;
    private boolean bloomFilterEnabled;

    /**
     * Expects, in order: the model sentinel, the feature count, the feature ids, the hash
     * sentinel, the filter size, the hash count, the filter bits only when that count is positive,
     * and then the weights. A sentinel passes if its text after the prefix is empty or exactly "
     * 2", so "This is a hashed model 2" loads and "This is a hashed model 3" is rejected.
     */
    public void read(InputStream modelStream) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(modelStream);
        try {
            String sentinel = (String)ois.readObject();
            if (!sentinel.startsWith(MODEL_VERSION_PREFIX)) {
                throw new RosetteRuntimeException("Not a valid model.");
            } else {
                String version = sentinel.substring(MODEL_VERSION_PREFIX.length());
                if (!version.isEmpty() && !" 2".equals(version)) {
                    throw new RosetteRuntimeException("Not a valid model version: " + sentinel);
                }

                this.featureCount = ois.readInt();
                this.featureIds = (String[])ois.readObject();
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        try {
            String tag = (String)ois.readObject();
            if (!tag.startsWith(HASH_VERSION_PREFIX)) {
                throw new RosetteRuntimeException("Invalid model: Missing hash sentinel string.");
            } else {
                String version = tag.substring(HASH_VERSION_PREFIX.length());
                if (!version.isEmpty() && !" 2".equals(version)) {
                    throw new RosetteRuntimeException("Not a valid hash version: " + tag);
                }

                this.bloomFilterSize = ois.readInt();
                this.numBloomHashes = ois.readInt();
                // Zero or a negative count means no filter: no bit array is read and every
                // activation keeps its weight.
                if (this.numBloomHashes > 0) {
                    this.bloomBits = (long[])ois.readObject();
                    this.bloomFilterEnabled = true;
                } else {
                    this.bloomFilterEnabled = false;
                }

                this.parameters = (double[])ois.readObject();
                // The weight index uses featureCount as its modulus, so the array must be exactly
                // that long.
                if (this.featureCount != this.parameters.length) {
                    throw new RuntimeException("Inconsistent maxFeatures and parameter array.");
                }
            }
        } catch (ClassNotFoundException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Sums weights over all the activations the template reports. With featureCount 1000, a
     * normalized hash of 12345 takes parameters[345]. With the filter on, that weight counts only
     * if bit 12345 % bloomFilterSize is set and so are the bits from PRIMES[1] up to
     * PRIMES[numBloomHashes-1].
     */
    public double getParameter(FeatureTemplate feature, Hyp hypothesis) {
        double score = 0.0D;
        int activationCount = feature.getActivationCount();

        for(int x = 0; x < activationCount; ++x) {
            boolean bloomHasIt = true;
            int hashCode0 = normalizeHash(feature.hash(x, PRIMES[0], hypothesis));
            double thisScore = this.parameters[hashCode0 % this.featureCount];
            if (this.bloomFilterEnabled) {
                // A missing first bit skips the activation before any further hashes are computed.
                if (!QuickBitVector.get(this.bloomBits, hashCode0 % this.bloomFilterSize)) {
                    continue;
                }

                for(int bloomIndex = 1; bloomIndex < this.numBloomHashes; ++bloomIndex) {
                    int thisHash = normalizeHash(feature.hash(x, PRIMES[bloomIndex], hypothesis));
                    if (!QuickBitVector.get(this.bloomBits, thisHash % this.bloomFilterSize)) {
                        bloomHasIt = false;
                        break;
                    }
                }
            }

            if (bloomHasIt) {
                score += thisScore;
            }
        }

        return score;
    }

    /**
     * Returns 0 when the activation-0 hash is 0, which is what templates return when they do not
     * fire. Otherwise it checks up to five filter probes in turn. It returns 0 at the first unset
     * bit and returns the weight once numBloomHashes probes pass; a model with more than five
     * hashes ends in IllegalStateException.
     */
    public double getSingleActivationParameter(FeatureTemplate feature, Hyp hypothesis) {
        int hashCode0 = 0;
        int thisHash = normalizeHash(feature.hash(0, PRIMES[0], hypothesis));
        if (thisHash == 0) {
            return 0.0D;
        } else {
            hashCode0 = thisHash;
            double parameter = this.parameters[hashCode0 % this.featureCount];
            if (!this.bloomFilterEnabled) {
                return parameter;
            } else if (parameter == 0.0D) {
                return 0.0D;
            } else if (!QuickBitVector.get(this.bloomBits, thisHash % this.bloomFilterSize)) {
                return 0.0D;
            } else if (this.numBloomHashes == 1) {
                return parameter;
            } else {
                thisHash = normalizeHash(feature.hash(0, PRIMES[1], hypothesis));
                if (thisHash < 0) {
                    thisHash = -thisHash;
                }

                if (!QuickBitVector.get(this.bloomBits, thisHash % this.bloomFilterSize)) {
                    return 0.0D;
                } else if (this.numBloomHashes == 2) {
                    return parameter;
                } else {
                    thisHash = normalizeHash(feature.hash(0, PRIMES[2], hypothesis));
                    if (thisHash < 0) {
                        thisHash = -thisHash;
                    }

                    if (!QuickBitVector.get(this.bloomBits, thisHash % this.bloomFilterSize)) {
                        return 0.0D;
                    } else if (this.numBloomHashes == 3) {
                        return parameter;
                    } else {
                        thisHash = normalizeHash(feature.hash(0, PRIMES[3], hypothesis));
                        if (thisHash < 0) {
                            thisHash = -thisHash;
                        }

                        if (!QuickBitVector.get(this.bloomBits, thisHash % this.bloomFilterSize)) {
                            return 0.0D;
                        } else if (this.numBloomHashes == 4) {
                            return parameter;
                        } else {
                            thisHash = normalizeHash(feature.hash(0, PRIMES[4], hypothesis));
                            if (thisHash < 0) {
                                thisHash = -thisHash;
                            }

                            if (!QuickBitVector.get(this.bloomBits, thisHash % this.bloomFilterSize)) {
                                return 0.0D;
                            } else if (this.numBloomHashes == 5) {
                                return parameter;
                            } else {
                                throw new IllegalStateException("More than 5 bloom hashes");
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isTracing() {
        return TRACING;
    }

    public String[] getFeatureIds() {
        return this.featureIds;
    }

    /**
     * Math.abs(Integer.MIN_VALUE) is still negative, so that value becomes Integer.MAX_VALUE
     * instead; -5 becomes 5. The remainders used as array indexes are therefore never negative.
     */
    private static int normalizeHash(int value) {
        if (value < 0) {
            if (value == Integer.MIN_VALUE) {
                value = Integer.MAX_VALUE;
            } else {
                value = Math.abs(value);
            }
        }

        return value;
    }
}
