/*
 * Reads UTF-8 tab-separated text one line at a time through a lazy, single-pass iterator that is
 * also its own Iterable. hasNext does the work: it reads ahead, strips comments, skips lines left
 * empty or holding only spaces, checks the column count, trims each field and buffers the result
 * as a Line. next hands over the buffered Line and clears it. Read errors and column mismatches
 * surface as the unchecked ReadException, carrying the physical line number and the source name.
 */
package com.dorrolia.names.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Load TSV files, with UTF-8 decoding. This class ignores
 * blank lines, scrapes off comments if requested, and ignores a leading byte order mark.
 */
public final class TSVFile {
    /**
     * Matches only spaces, so a line holding a tab or other whitespace is not skipped.
     */
    private static final Pattern JUST_SPACES = Pattern.compile("^ *$");

    private TSVFile() { };

    /**
     * @param file The file.
     * @param columns Number of columns expected, or 0 to skip the column count check.
     * @param hash Ignore anything from the first occurrence of this string on. May be null.
     */
    public static Iterable<Line> iterate(File file, int columns, String hash) throws IOException {
        // The file is opened at once, and its path string names the source in error messages.
        return new LineIterator(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), file.toString(), columns, hash);
    }

    public static Iterable<Line> iterate(Reader src, String name, int columns, String hash)
            throws IOException {

        return new LineIterator(src, name, columns, hash);
    }

    private static class LineIterator implements Iterator<Line>, Iterable<Line> {

        final int columns;
        final String commentStart;
        final String name;
        BufferedReader reader;
        int lineno;
        Line nextLine;

        LineIterator(Reader src, String srcName, int columns, String commentStart) throws IOException {
            this.columns = columns;
            this.commentStart = commentStart;
            this.name = srcName;
            this.reader = new BufferedReader(src);
            // Peeks at one character and rewinds unless it is a byte order mark, which is then
            // dropped; a one-character mark covers this single read.
            reader.mark(1);
            if (reader.read() != '\ufeff') {
                reader.reset();
            }
        }

        @Override
        public Iterator<Line> iterator() { // self-iterable
            // Returns the same object, so a second loop over the Iterable gets only the lines not
            // yet consumed.
            return this;
        }

        @Override
        public boolean hasNext() {
            // A buffered line lets hasNext be called repeatedly without reading further.
            if (nextLine != null) {
                return true;
            }
            if (reader == null) {
                return false;
            }
            do {
                String original;
                // Incremented for each physical line, including skipped ones, so reported numbers
                // match the file.
                lineno++;
                try {
                    original = reader.readLine();
                    if (original == null) {
                        // The reader is closed and dropped at end of input, so later calls return
                        // false without touching it.
                        reader.close();
                        reader = null;
                        return false;
                    }
                } catch (IOException ioe) {
                    throw new ReadException(String.format("Error on line %d of %s.", lineno, name), ioe);
                }
                String line = original;
                if (commentStart != null) {
                    int cstart = line.indexOf(commentStart);
                    if (cstart > -1) {
                        // Only the first occurrence counts, and everything after it is cut, even
                        // inside a field; the Line still keeps the uncut original.
                        line = line.substring(0, cstart);
                    }
                }
                // is it empty now?
                if (JUST_SPACES.matcher(line).matches()) {
                    continue;
                }
                // String.split drops trailing empty fields, so "a\tb\t" counts as two columns.
                // Splitting comes before trimming, so tabs stay separators.
                String[] vals = line.split("\\t");
                // A column count of zero or less turns the check off.
                if (columns != vals.length && columns > 0) {
                    throw new ReadException(String.format("Found %d columns (expected %d) on line %d of %s.", vals.length, columns,
                            lineno, name));
                }                
                for (int i = vals.length - 1; i >= 0; i--) {
                    vals[i] = vals[i].trim();
                }
                nextLine = new Line(vals, lineno, original);
                return true;
            } while (true);
        }

        @Override
        public Line next() {
            if (nextLine == null) {
                if (!hasNext()) {
                    // Throws NoSuchElementException once the input is exhausted.
                    throw new NoSuchElementException();
                }
            }
            Line rv = nextLine;
            nextLine = null;
            return rv;
        }
    }

    public static class Line {
        private final String[] data;
        private final int number;
        private final String original;

        public Line(String[] data, int number, String original) {
            super();
            this.data = data;
            this.number = number;
            this.original = original;
        }

        public Line(String[] data, int number) {
            this(data, number, (String) null);
        }

        public Line(String...data) {
            // Lines built from values alone carry line number -1.
            this(data, -1, (String) null);
        }

        /**
         * Returns the stored array itself, so changes to it show through this Line.
         */
        public String[] getData() {
            return data;
        }

        public int getLineNumber() {
            return number;
        }

        public String getOriginal() {
            // Without original text, the fields are rejoined with tabs.
            if (original == null) {
                return String.join("\t", data);
            }
            return original;
        }
    }

    /**
     * Unchecked exception thrown while iterating when a line cannot be read
     * or does not have the expected number of columns.
     */
    @SuppressWarnings("serial")
    public static final class ReadException extends RuntimeException {
        /**
         * The constructors are private, so only TSVFile can create this exception.
         */
        private ReadException(String message) {
            super(message);
        }
        private ReadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
