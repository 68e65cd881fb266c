/*
 * Deduplicates a list of names for the Rosette annotator interface: ADM names are converted to RNI
 * names that keep their UIDs, then handed to one Deduplicator that this instance builds when it is
 * constructed and reuses on every call. That Deduplicator uses the STANDARD parameter universe and
 * an LSHDeduplicator suggester. Both annotate overloads always throw, so dedupe is the only
 * working entry point. Library failures are rethrown as Rosette unchecked exceptions, and close
 * passes through to the Deduplicator.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.names.internal.ADMUtils;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.UnsupportedNameDomainException;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.UnsupportedDomainPairException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Name;
import com.dorrolia.rosette.dm.names.NameDeduplicationAnnotator;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An annotator that finds duplicates in a list of names.
 */
public class DedupeAnnotator implements NameDeduplicationAnnotator {

    private static final Logger LOG = LoggerFactory.getLogger(DedupeAnnotator.class);

    private Deduplicator deduplicator;

    public DedupeAnnotator() {
        LOG.debug("{} init", this);
        // The token score override is obtained by passing null. The Deduplicator is created once
        // here and shared by every dedupe call made on this instance until close.
        this.deduplicator = new Deduplicator(ParameterUniverse.STANDARD, new LSHDeduplicator(TokenScoreOverride.get(null)));
    }

    @Override
    public AnnotatedText annotate(CharSequence text) {
        // Only a list of names can be deduplicated, so text input of either kind is rejected.
        throw new UnsupportedOperationException("RNI deduplication annotator does not support CharSequence as input!");
    }

    @Override
    public AnnotatedText annotate(AnnotatedText atext) {
        throw new UnsupportedOperationException("RNI deduplication  annotator does not support AnnotatedText as input!");
    }

    @Override
    public List<String> dedupe(List<Name> names, double scoreThreshold) {
        LOG.info("dedupe: {} names at {}", names.size(), scoreThreshold);
        LOG.trace("{} begins", this);
        // Convert the ADM names to RNI names, keeping the UIDs of the ADM names.
        List<com.dorrolia.rni.match.Name> rniNames = ADMUtils.convertNamesWithUid(names);
        LOG.trace("{} dedupe: {} RNI names", this, rniNames.size());

        List<String> clusterIDs;
        // The caller's context class loader is saved so the finally block can put it back on every
        // path, including when an exception is thrown. While dedupeToList runs, the loader is this
        // class's own, so context-loader lookups inside it see what this class's loader sees, and
        // the caller's thread is left unchanged afterwards.
        ClassLoader oldTCCL = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(DedupeAnnotator.class.getClassLoader());
            clusterIDs = deduplicator.dedupeToList(rniNames, scoreThreshold);
        } catch (UnsupportedNameDomainException e) {
            // An unsupported domain becomes an unsupported-language error that carries its
            // language.
            throw new RosetteUnsupportedLanguageException(e.getLanguage(), e);
        } catch (UnsupportedDomainPairException e) {
            // For an unsupported pair, only the first language of the pair is reported.
            throw new RosetteUnsupportedLanguageException(e.getFirstLanguage(), e);
        } catch (NameIndexException | NameMatchingException | IOException e) {
            // Any other indexing, matching or I/O failure is wrapped in an unchecked Rosette
            // exception.
            throw new RosetteRuntimeException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(oldTCCL);
        }
        LOG.trace("{} returns {} clusters", this, clusterIDs.size());
        return clusterIDs;
    }

    @Override
    public void close() {
        LOG.debug("{} close", this);
        deduplicator.close();
    }
}
