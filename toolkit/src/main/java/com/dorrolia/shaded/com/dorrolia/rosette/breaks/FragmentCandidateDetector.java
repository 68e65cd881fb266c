package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/*
 * Scans a reader and detects fragment candidates:
 * - any of the delimiter characters
 * - any place with 3 or more consecutive spaces
 * - any list with 3 or more entries with the same list marker at the start
 *
 * The fragments do not overlap.
 */
public interface FragmentCandidateDetector {

    /**
     * Offsets are char indexes from the start of the reader's content. The default implementation
     * closes the reader.
     */
    List<FragmentCandidate> detect(final Reader input) throws IOException;

}
