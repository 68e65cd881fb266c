/*
 * Declares a feature lexicon that returns an int for a feature string, grows from Features and
 * writes itself out.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

interface Lexicon {
    int lookup(String feature);

    int size();

    void add(Features feature);

    void write(Writer writer) throws IOException;

    void write(Path path) throws IOException;
}
