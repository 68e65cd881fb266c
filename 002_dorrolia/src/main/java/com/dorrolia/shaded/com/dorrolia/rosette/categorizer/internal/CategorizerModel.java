/*
 * Loads a trained linear categorizer from a model directory and holds everything scoring needs:
 * configuration, feature generator, categories, lexicon, linear weights and optional confidence
 * bins. The constructor builds these in a fixed order. The weights come either from a header file
 * plus sharded float files or from a single liblinear text model. Both paths end in an array of
 * FloatBuffers plus a parsed ModelHeader, and the size accessors derive the expected weight layout
 * from that header. All state is set during construction and only read afterwards.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.io.ByteSource;
import com.dorrolia.shaded.com.google.common.io.ByteStreams;
import com.dorrolia.shaded.com.google.common.io.Resources;
import com.dorrolia.shaded.de.bwaldvogel.liblinear.Model;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategorizerModel {

    private static final Logger LOG = LoggerFactory.getLogger(CategorizerModel.class);

    /**
     * Chosen once per model from the tcat.confidence.strategy system property; valueOf is
     * case-sensitive, so the property must match a constant name exactly or construction fails.
     */
    enum ConfidenceStrategy {
        NONE,
        SIMPLE,
        LOGISTIC_REGRESSION,
        SCALING,
        NORMALIZED_SCALING,
        BINNING,
        NORMALIZED_BINNING
    }

    private ModelHeader header;
    /**
     * One buffer per shard file, in the order of the list given to init; the single-file format
     * yields exactly one heap buffer.
     */
    private FloatBuffer[] weights;

    private final ImmutableLexicon lexicon;
    private final Categories categories;
    private final ModelConfiguration config;
    private final Features.FeatureGenerator featureGenerator;
    private final ConfidenceStrategy confidenceStrategy;
    /**
     * Null when the model directory has no confidence bins file, so callers must check before use.
     */
    private final ConfidenceBins confidenceBins;

    /**
     * Parses the key/value lines at the top of a liblinear-style model text up to the line reading
     * w, keeping only solver type, class count, feature count and bias, and skipping other keys.
     * Bias starts at negative infinity so that a missing bias line can be told apart from -1, the
     * value for no bias term.
     */
    private static class ModelHeader {
        private String solverType;
        private int nrClass;
        private int nrFeature;
        private double bias = Double.NEGATIVE_INFINITY;

        ModelHeader(Path path)
            throws IOException {
            // Counted before parsing so the error message names the line that failed.
            int lineno = 0;
            try (BufferedReader reader = java.nio.file.Files.newBufferedReader(path, Charsets.US_ASCII)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lineno++;
                    line = line.trim();
                    if ("w".equals(line)) {
                        break;
                    }
                    // Split into at most two parts; a blank line or a key with no value leaves
                    // fields with one entry, and the resulting index error is reported below as an
                    // invalid line.
                    String[] fields = line.split("\\s+", 2);
                    String key = fields[0].trim();
                    String value = fields[1].trim();
                    if ("solver_type".equals(key)) {
                        this.solverType = value;
                    } else if ("nr_class".equals(key)) {
                        this.nrClass = Integer.parseInt(value);
                    } else if ("nr_feature".equals(key)) {
                        this.nrFeature = Integer.parseInt(value);
                    } else if ("bias".equals(key)) {
                        this.bias = Double.parseDouble(value);
                    }
                }
            } catch (Exception e) {
                String msg = String.format("%s: line %s: invalid line", path, lineno);
                throw new RosetteRuntimeException(msg, e);
            }

            // Zero counts and the negative-infinity sentinel mean the key never appeared.
            if (solverType == null ||
                nrClass == 0 ||
                nrFeature == 0 ||
                bias == Double.NEGATIVE_INFINITY) {
                throw new RosetteRuntimeException("Invalid model header: " + path);
            }
            // Only this solver's weight layout is accepted.
            if (!"L2R_L2LOSS_SVC_DUAL".equals(solverType)) {
                throw new RosetteRuntimeException("invalid solver_type: " + solverType);
            }
        }

        String getSolverType() {
            return solverType;
        }

        int getNrClass() {
            return nrClass;
        }

        int getNrFeature() {
            return nrFeature;
        }

        double getBias() {
            return bias;
        }
    }

    CategorizerModel(Path dir)
        throws IOException {

        // The configuration must be read first because the stopwords and feature generator are
        // built from it.
        ModelDirectory modelDir = new ModelDirectory(dir);
        config = ModelConfiguration.fromPath(modelDir.getConfigFile());

        Stopwords stopwords = new Stopwords(config.getStopwords());
        this.featureGenerator = new Features.FeatureGenerator(
            config.getFeatures(), config.getTokenFilters(), config, stopwords);

        Path categoriesFile = modelDir.getCategoriesFile();
        categories = Categories.fromPath(categoriesFile);

        long t1;
        long t2;

        // nanoTime differences are divided by 1,000,000 to log whole milliseconds.
        t1 = System.nanoTime();
        Path usedFile = modelDir.getFilteredLexiconFile();
        this.lexicon = new ImmutableLexicon(usedFile, true);
        t2 = System.nanoTime();
        LOG.info("time loading {}: {} ms", usedFile, (t2 - t1) / 1000000);

        confidenceStrategy = ConfidenceStrategy.valueOf(
            System.getProperty("tcat.confidence.strategy", ConfidenceStrategy.SIMPLE.name()));
        LOG.info("confidenceStrategy: {}", confidenceStrategy);

        t1 = System.nanoTime();
        // The presence of the header file selects the sharded format; usedFile only feeds the
        // timing log.
        if (Files.exists(modelDir.getModelHeaderFile())) {
            // Sharded model: a header file plus one or more weights files
            usedFile = modelDir.getModelWeightsFilePrefix();
            init(modelDir.getModelHeaderFile(), modelDir.getModelWeightsFiles());
        } else {
            // Fall back to the single model file
            usedFile = modelDir.getModelFile();
            init(usedFile);
        }

        t2 = System.nanoTime();
        LOG.info("time loading {}: {} ms", usedFile, (t2 - t1) / 1000000);

        if (Files.exists(modelDir.getConfidenceBinsFile())) {
            confidenceBins = new ConfidenceBins(modelDir.getConfidenceBinsFile());
        } else {
            confidenceBins = null;
        }
    }

    // Binary model format: the header is read separately and the weights
    // are spread across one or more shard files.
    private void init(Path modelHeaderFile, List<Path> modelWeightsFiles)
        throws IOException {
        // Header validation runs before any shard is opened, so a bad header fails without mapping
        // any files.
        this.header = new ModelHeader(modelHeaderFile);
        this.weights = new FloatBuffer[modelWeightsFiles.size()];
        // A file URI is memory-mapped read-only over its whole size, while a path inside a jar
        // cannot be mapped and is copied into a heap array instead. In both cases asFloatBuffer
        // uses the default big-endian order, so shard files must hold big-endian floats.
        for (int i = 0; i < modelWeightsFiles.size(); i++) {
            Path weightsPath = modelWeightsFiles.get(i);
            String scheme = weightsPath.toUri().getScheme();

            if ("file".equals(scheme)) {
                try (FileChannel channel = (FileChannel) java.nio.file.Files.newByteChannel(weightsPath)) {
                    this.weights[i] = channel.map(FileChannel.MapMode.READ_ONLY, 0, Files.size(weightsPath)).asFloatBuffer();
                }
            } else if ("jar".equals(scheme)) {
                ByteSource source = Resources.asByteSource(weightsPath.toUri().toURL());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = source.openBufferedStream()) {
                    ByteStreams.copy(in, out);
                }
                this.weights[i] = ByteBuffer.wrap(out.toByteArray()).asFloatBuffer();
            } else {
                throw new RosetteRuntimeException("scheme not supported: " + weightsPath);
            }
        }

        // Reached only when the shard list is empty; the message names the model directory.
        if (this.weights.length == 0) {
            throw new RosetteRuntimeException(String.format(
                "Could not load model weights for '%s'", modelHeaderFile.getParent()));
        }
    }

    // Single-file liblinear model format.
    private void init(Path path)
        throws IOException {
        Model model;
        // The same file is read twice: liblinear parses the full model, then ModelHeader rereads
        // only the lines before w to validate them.
        try (BufferedReader reader = Files.newBufferedReader(path, Charsets.US_ASCII)) {
            model = Model.load(reader);
        }
        header = new ModelHeader(path);

        double weightArray[] = model.getFeatureWeights();
        float floatWeights[] = new float[weightArray.length];

        // Narrows each double weight to float, keeping about seven significant digits, so both
        // formats expose the same FloatBuffer type.
        for (int i = 0; i < floatWeights.length; i++) {
            floatWeights[i] = (float) weightArray[i];
        }
        this.weights = new FloatBuffer[1];
        this.weights[0] = FloatBuffer.wrap(floatWeights);
    }

    // model API
    int getNrClass() {
        return header.getNrClass();
    }

    // model API
    int getNrFeature() {
        return header.getNrFeature();
    }

    // model API
    double getBias() {
        return header.getBias();
    }

    // model API
    FloatBuffer[] getWeights() {
        // Each view is read-only and has its own position and limit but shares content with the
        // stored buffer, so callers cannot disturb each other's reads.
        FloatBuffer[] view = new FloatBuffer[weights.length];

        for (int i = 0; i < weights.length; i++) {
            view[i] = weights[i].asReadOnlyBuffer();
        }

        return view;
    }

    // model API
    final int getWSize() {
        // One weight per feature, plus one for the bias term when bias is non-negative: nr_feature
        // 1000 with bias 1 gives 1001, and with bias -1 gives 1000.
        int wSize = getNrFeature();
        if (getBias() >= 0) {
            wSize++;
        }

        return wSize;
    }

    // model API
    final int getnrW() {
        // A two-class model stores one weight vector unless the solver is MCSVM_CS, so nr_class 2
        // gives 1 and nr_class 5 gives 5.
        int nrW = getNrClass();
        if (nrW == 2 && !"MCSVM_CS".equals(this.header.getSolverType())) {
            nrW = 1;
        }
        return nrW;
    }

    // model API
    final long getWeightCount() {
        // Cast to long before multiplying so large models don't overflow int; a size of 1001 with
        // 5 vectors gives 5005.
        return (long) getWSize() * getnrW();
    }

    ModelConfiguration getConfig() {
        return config;
    }

    Features.FeatureGenerator getFeatureGenerator() {
        return featureGenerator;
    }

    ConfidenceStrategy getConfidenceStrategy() {
        return confidenceStrategy;
    }

    ConfidenceBins getConfidenceBins() {
        return confidenceBins;
    }

    Categories getCategories() {
        return categories;
    }

    ImmutableLexicon getLexicon() {
        return lexicon;
    }
}
