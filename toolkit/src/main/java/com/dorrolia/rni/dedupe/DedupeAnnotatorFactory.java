package com.dorrolia.rni.dedupe;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rni.index.internal.LicenseChecker;

import java.io.File;
import java.nio.file.Path;

/**
 * The annotator factory for deduplication.
 * Each call to {@link #createAnnotator()} produces a new {@link DedupeAnnotator}.
 * <p>
 * Call {@link #setLicense(java.lang.String)} to set the Basis license XML.
 */
public final class DedupeAnnotatorFactory {

    /**
     * Constructor using a File path.
     * @param rootDirectory the path to the BT root directory.
     */
    public DedupeAnnotatorFactory(File rootDirectory) {
        this(rootDirectory.toPath());
    }

    /**
     * Constructor using a Path.
     * @param rootDirectory  the path to the BT root directory.
     */
    public DedupeAnnotatorFactory(Path rootDirectory) {
        // The root directory is a process-wide setting, so the last factory constructed decides it
        // for all annotators. It is stored as an absolute path.
        Pathnames.setBTRootDirectory(rootDirectory.toAbsolutePath().toString());
    }

    /**
     * Construct a new annotator.
     * @return the new annotator.
     */
    public DedupeAnnotator createAnnotator() {
        // Every call builds a separate annotator, which the caller must close.
        return new DedupeAnnotator();
    }

    /**
     * Set the license XML.
     * @param licenseString  Basis license XML
     */
    public void setLicense(String licenseString) {
        // The license is also process-wide and is registered under "RNI".
        LicenseChecker.setLicenseXML(licenseString, "RNI");
    }
}
