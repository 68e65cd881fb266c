package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Constants;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.shaded.internal.util.MappedPathCache;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.file.Path;

/**
 * Scores hypotheses from a memory-mapped hashed model. All training-only methods throw.
 */
public class DisambigMappedHashPlusBloomRuntime implements DisambiguationHypothesis.DisambiguationModelAdapter {
    static final int[] PRIMES = new int[]{26339969, 52679969, 105359939, 210719881, 421439783, 842879579, 1685759167};
    private int featureCount;
    private String[] featureIds;
    private LongBuffer bloomBits;
    private DoubleBuffer parameters;
    private Path model;

    @PostConstruct
    public void initialize() {
        try {
            open(model);
        } catch (IOException | RosetteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Open a linguistic model.
     */
    public void open(Path model) throws IOException, RosetteException {
        // read it all into a memory buffer.
        // the thing to do, then, is to take this memory buffer, and align buffers of the correct types at the right offsets,
        // using, mostly position.
        ByteBuffer image = MappedPathCache.get(model).asReadOnlyBuffer();
        // The cached buffer is shared, so this view's position and limit are reset to read the
        // whole image from byte 0.
        image.position(0);
        image.limit(image.capacity());
        IntBuffer intView = image.asIntBuffer();
        // get the sentinel
        int sentinel1 = intView.get();
        int sentinel2 = intView.get();
        if (sentinel1 == Constants.MODEL_HEADER_MAGIC_LE_1 && sentinel2 == Constants.MODEL_HEADER_MAGIC_LE_2) {
            image.order(ByteOrder.LITTLE_ENDIAN);
        } else if (sentinel1 == Constants.MODEL_HEADER_MAGIC_BE_1 && sentinel2 == Constants.MODEL_HEADER_MAGIC_BE_2) {
            image.order(ByteOrder.BIG_ENDIAN);
        } else {
            throw new IllegalArgumentException("Sentinel wrong in model");
        }
        // A view keeps the byte order its buffer had when the view was created, so the view is
        // rebuilt after order().
        intView = image.asIntBuffer();
        intView.position(2);
        CharBuffer charView = image.asCharBuffer();
        charView.position(intView.position() * 2);
        StringBuilder fidBuilder = new StringBuilder();
        // Reads chars up to a NUL. If no NUL is present, the read runs off the end and throws.
        for (char c = charView.get(); c != '\0'; c = charView.get()) {
            fidBuilder.append(c);
        }
        // The ids are comma separated, so "A,B" gives ["A", "B"]. Trailing empty ids are dropped
        // by split.
        featureIds = fidBuilder.toString().split(",");

        // the header values start at int position 129.
        intView.position(129);
        // next int is the offset to the hash items; read it just to advance the position.
        intView.get();

        // next int is the offset to the double values.
        intView.get();

        // then next int is the bloom length in longs.
        int bloomLength = intView.get();
        // Used as the modulus for parameter indices, so it must be nonzero.
        featureCount = intView.get();

        // Byte 544, which is 136 ints. The long view runs to the end of the image, not just
        // bloomLength longs.
        image.position(136 * 4);
        bloomBits = image.asLongBuffer();
        // the parameters follow the bloom bits.
        image.position(8 * (17 * 4 + bloomLength));
        parameters = image.asDoubleBuffer();
    }

    public boolean getBloomBit(int bit) {
        // bit >> 6 selects the long and the low six bits select the bit within it. Bit 130 is long
        // 2, bit 2.
        if ((bloomBits.get(bit >> 6) & (1l << (bit & 0x3f))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public LongBuffer getBloomData() {
        return bloomBits;
    }

    public DoubleBuffer getParameterData() {
        return parameters;
    }

    public String[] getFeatureIds() {
        return featureIds;
    }

    public double getParameter(DisambiguationFeature feature, DisambiguationHypothesis hyp) {
        double score = 0.0;
        // Hashes are seeded with PRIMES[0], not the feature's baseHashSeed. With no activations
        // the score is 0.0.
        for (int hc : feature.getActivationHashes(hyp, PRIMES[0])) {
            // Makes the value non-negative so that % gives an index from 0 to featureCount - 1.
            if (hc < 0) {
                hc = -hc;
            }
            // negating Integer.MIN_VALUE leaves it negative
            if (hc == Integer.MIN_VALUE) {
                hc = PRIMES[0];
            }
            score += parameters.get(hc % featureCount);
        }
        return score;
    }

    public int getPerceptronIndex(DisambiguationFeature feature, DisambiguationHypothesis hyp, int [] outputValues) {
        throw new RuntimeException("Training only");
    }

    public void update(DisambiguationFeature feature, DisambiguationHypothesis hypothesis, double updateAmount,
                       int timestamp) {
        throw new RuntimeException("Training only");
    }

    public DisambiguationPerceptron getPerceptron() {
        throw new RuntimeException("Training only");
    }

    public Path getModel() {
        return model;
    }

    public void setModel(Path model) {
        this.model = model;
    }
}
