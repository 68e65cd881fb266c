package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.m1norm;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * An analyzer that first calls the delegate and then applies many-to-one
 * normalization dictionaries to the token's analyses.
 *
 * The dictionaries are applied in the order provided to the constructor. The
 * first dictionary to provide a replacement is chosen; it sets the normalized
 * token, and also the lemma when the lemma equals the surface form.
 */
public class ManyToOneNormalizer implements Analyzer {

    /**
     * Order is priority: during lookup the first dictionary with an exact match supplies the
     * replacement.
     */
    private final List<ITake5Dictionary> dictionaries = new ArrayList<>();
    private final Analyzer delegate;

    /**
     * Memory-maps the compiled dictionaries.
     * @param dictionaryPaths of dictionaries, in order.
     * @param delegate the analyzer called before normalization.
     */
    public ManyToOneNormalizer(List<Path> dictionaryPaths, Analyzer delegate) {
        this.delegate = delegate;
        try {
            for (Path dictionaryPath : dictionaryPaths) {
                final MappedByteBuffer mappedDict;
                try (FileChannel channel = FileChannel.open(dictionaryPath)) {
                    // The whole file is mapped read-only. A mapping stays valid after its channel
                    // is closed, so closing the channel here is fine.
                    mappedDict = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
                }
                // The byte order is set before building, so the dictionary builder reads the
                // buffer as little-endian.
                mappedDict.order(ByteOrder.LITTLE_ENDIAN);
                dictionaries.add(new Take5DictionaryX(new Take5DictionaryBuilder(mappedDict).build()));
            }
        } catch (IOException | Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Creates a normalizer without dictionaries; they can be added via
     * {@link #addDictionary(ITake5Dictionary)}.
     * @param delegate the analyzer called before normalization.
     */
    public ManyToOneNormalizer(Analyzer delegate) {
        this.delegate = delegate;
    }

    /**
     * Final and empty, so subclasses cannot add finalization.
     */
    @Override
    protected final void finalize() {
        // intentionally empty
    }

    /**
     * Each new dictionary goes at the front of the list, thus is higher priority
     * than any previously added.
     * @param dictionary to add.
     */
    public void addDictionary(ITake5Dictionary dictionary) {
        // Inserting at index 0 means dictionaries added later are consulted before both
        // earlier-added and constructor-supplied ones.
        dictionaries.add(0, dictionary);
    }

    @Override
    public void analyze(List<Token> tokens) {
        // The delegate runs first so the analyses exist before normalization.
        delegate.analyze(tokens);
        try {
            for (Token token : tokens) {
                analyze0(token);
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public void analyze(Token token) {
        delegate.analyze(token);
        try {
            analyze0(token);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    private void analyze0(Token token) throws Take5Exception {
        // One match object is reused for every lookup on this token.
        Take5Match match = new Take5Match();
        Analysis[] analyses = token.getAnalyses();
        if (analyses != null) {
            for (Analysis analysis : analyses) {
                // Only analyses with no normalized token, or one equal to the surface, are
                // normalized; a different existing normalization is kept.
                if (analysis.getNormalizedToken() == null || analysis.getNormalizedToken().equals(token.toString())) {
                    analyze(token, match, analysis);
                }
            }
        }

        Analysis selectedAnalysis = token.getSelectedAnalysis();
        // The selected analysis may be the same object as one in the array. It can only qualify
        // again when the first pass left its normalized token equal to the surface, and then the
        // pass repeats the same result.
        if (selectedAnalysis != null && (selectedAnalysis.getNormalizedToken() == null || selectedAnalysis.getNormalizedToken().equals(token.toString()))) {
            analyze(token, match, selectedAnalysis);
        }
        Analysis[] internalAnalyses = InternalAPIShim.getInternalAnalyses(token);
        if (internalAnalyses != null) {
            for (Analysis analysis : internalAnalyses) {
                if (analysis.getNormalizedToken() == null || analysis.getNormalizedToken().equals(token.toString())) {
                    analyze(token, match, analysis);
                }
            }
        }
    }

    /**
     * The lookup key is the token's surface span, not the lemma, so every analysis of a token gets
     * the same replacement.
     */
    private void analyze(Token token, Take5Match match, Analysis analysis) throws Take5Exception {
        for (ITake5Dictionary dictionary : dictionaries) {
            if (dictionary.matchExact(token.getSurfaceChars(), token.getSurfaceStart(), token.getSurfaceEnd(), match)) {
                analysis.setNormalizedToken(match.getStringValue());
                // The lemma is replaced only when it equals the surface. For surface "colour"
                // mapped to "color", lemma "colour" becomes "color"; any other lemma stays.
                if (token.toString().equals(analysis.getLemma())) {
                    analysis.setLemma(match.getStringValue());
                }
                return;
            }
        }
        // With no match, the normalized token becomes the surface itself, never null.
        analysis.setNormalizedToken(token.toString());
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        delegate.disambiguate(tokens);
    }

    @Override
    public boolean supportsDisambiguation() {
        return delegate.supportsDisambiguation();
    }

    @Override
    public LanguageCode language() {
        return delegate.language();
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
