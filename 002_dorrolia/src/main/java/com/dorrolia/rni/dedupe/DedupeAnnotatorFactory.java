package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.util.Pathnames;

import java.io.File;
import java.nio.file.Path;

/**
 * Factory for {@link DedupeAnnotator}s. The license must be set in order to use
 * any annotators produced by an instance of this class.
 *
 * <h3>Basic usage</h3>
 * 
 * <blockquote>
 * 
 * <pre>
 * DedupeAnnotatorFactory factory = new DedupeAnnotatorFactory(rootDirectory);
 * factory.setLicense(licenseString);
 * 
 * List&lt;Name&gt; inputNames = ...;
 * double threshold = ...;
 * 
 * try (DedupeAnnotator annotator = factory.createAnnotator()) {
 *     List&lt;String&gt; uids = annotator.dedupe(inputNames, threshold);
 * }
 * </pre>
 * 
 * </blockquote>
 * 
 * <h3>Configuration</h3>
 * <p>
 * The name deduplication analytics require data to be loaded
 * from the <i>root directory</i> before use. The root directory is set
 * when an instance of this class is constructed.
 * 
 *
 */
public final class DedupeAnnotatorFactory {

    /**
     * Constructor that takes the root directory.
     * 
     * @param rootDirectory the root directory
     */
    public DedupeAnnotatorFactory(File rootDirectory) {
        // Delegates to the Path constructor, so a relative root is made absolute there.
        this(rootDirectory.toPath());
    }

    /**
     * Constructor that takes the root directory.
     * 
     * @param rootDirectory the root directory
     */
    public DedupeAnnotatorFactory(Path rootDirectory) {
        // This sets the root directory for the whole process, so it affects every annotator, not
        // only the ones from this factory.
        Pathnames.setBTRootDirectory(rootDirectory.toAbsolutePath().toString());
    }

    /**
     * Create a new {@link DedupeAnnotator} for name deduplication.
     * 
     * @return the newly created name deduplication annotator
     */
    public DedupeAnnotator createAnnotator() {
        return new DedupeAnnotator();
    }

    /**
     * Set the content (as opposed to the filename/path) of the license file.
     * 
     * @param licenseString content of the license file as an xml string
     */
    public void setLicense(String licenseString) {
        // The license is recorded under the "RNI" product key and must be set before any created
        // annotator is used.
        LicenseChecker.setLicenseXML(licenseString, "RNI");
    }

}
