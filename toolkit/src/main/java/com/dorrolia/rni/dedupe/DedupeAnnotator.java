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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotate with a list of deduplication IDs for a list of `Name`s.
 *
 * This component takes a threshold value as a parameter.  Names are re-keyed according
 * to clusters formed at that threshold value.
 *
 */
public class DedupeAnnotator implements NameDeduplicationAnnotator {
    private static final Logger LOG = LoggerFactory.getLogger(DedupeAnnotator.class);

    private Deduplicator deduplicator;

    public DedupeAnnotator() {
        LOG.debug("{} init", this);
        // The default suggester is an LSH deduplicator built from the token score override.
        deduplicator = new Deduplicator(ParameterUniverse.STANDARD,
                new LSHDeduplicator(TokenScoreOverride.get(null)));
    }

    /**
     * Always throws {@link UnsupportedOperationException}; this component does not
     * operate on text.
     * @param input ignored.
     * @return never returns.
     */
    public AnnotatedText annotate(CharSequence input) {
        throw new UnsupportedOperationException("RNI deduplication annotator does not support CharSequence as input!");
    }

    /**
     * Always throws {@link UnsupportedOperationException}; this component does not
     * operate on text.
     * @param input ignored.
     * @return never returns.
     */
    public AnnotatedText annotate(AnnotatedText input) {
        throw new UnsupportedOperationException("RNI deduplication  annotator does not support AnnotatedText as input!");
    }

    /**
     * This method deduplicates the given names using the provided scoreThreshold. The value
     * returned is a list of cluster IDs such that each index in the input list corresponds to the cluster ID
     * at the same index in the returned list.
     *
     * The input names use the UID.
     *
     * @param names The list of names.
     * @param scoreThreshold The score threshold used for clustering.
     * @return A list, parallel to {@code names}, of cluster IDs.
     */
    @Override
    public List<String> dedupe(List<Name> names, double scoreThreshold) {
        LOG.info("dedupe: {} names at {}", names.size(), scoreThreshold);
        LOG.trace("{} begins", this);
        // UIDs are taken from the input names so that output cluster IDs stay parallel to the
        // input list.
        List<com.dorrolia.rni.match.Name> rniNames = ADMUtils.convertNamesWithUid(names);
        LOG.trace("{} dedupe: {} RNI names", this, rniNames.size());
        // The context class loader is switched to this library's loader for the duration of the
        // call, because resources are looked up through it.
        ClassLoader oldTCCL = Thread.currentThread().getContextClassLoader();
        List<String> clusterIDs;
        try {
            Thread.currentThread().setContextClassLoader(DedupeAnnotator.class.getClassLoader());
            clusterIDs = deduplicator.dedupeToList(rniNames, scoreThreshold);
        } catch (UnsupportedNameDomainException e) {
            // Unsupported language errors are mapped to Rosette's language exception, keeping the
            // first language of a domain pair.
            throw new RosetteUnsupportedLanguageException(e.getLanguage(), e);
        } catch (UnsupportedDomainPairException e) {
            throw new RosetteUnsupportedLanguageException(e.getFirstLanguage(), e);
        } catch (NameIndexException | NameMatchingException e) {
            throw new RosetteRuntimeException(e);
        } finally {
            // The caller's class loader is restored even when deduplication throws.
            Thread.currentThread().setContextClassLoader(oldTCCL);
        }
        LOG.trace("{} returns {} clusters", this, clusterIDs.size());
        return clusterIDs;
    }

    /**
     * Close this object, releasing any resources it holds.
     */
    @Override
    public void close() {
        LOG.debug("{} close", this);
        deduplicator.close();
    }
}
