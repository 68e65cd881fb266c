package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharArraySet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Candidates are contiguous and together cover every char read, because every line's length is
 * added exactly once.
 */
public class DefaultFragmentCandidateDetector implements FragmentCandidateDetector {

    private static final int MAX_CHARS_FOR_LIST_MARKER = 5;
    private static final int MIN_CONSECUTIVE_SPACES = 3;
    private static final int MIN_ITEMS_IN_LIST = 3;

    private final Set<Character> delimiters;

    /**
     * Offsets come only from summed lengths: each candidate starts where the previous one ended.
     */
    private static final class CandidateTracker {

        private List<FragmentCandidate> candidates = new ArrayList<>();
        private int nextIndex;

        void add(final int textLength, final boolean mustBeShortLine, final int finalNewlines) {
            final int startIndex = nextIndex;
            final int endIndex = startIndex + textLength;
            candidates.add(new FragmentCandidate(startIndex, endIndex, mustBeShortLine, finalNewlines, false));
            nextIndex = endIndex;
        }

        void add(final String text, final boolean mustBeShortLine) {
            add(text.length(), mustBeShortLine, 1);
        }

        /**
         * Folds a bare line terminator into the previous candidate. It lengthens the candidate,
         * adds one final newline and marks a sentence break. Returns false when there is nothing
         * to fold into.
         */
        boolean adjustLast(final int extraLength) {
            if (candidates.isEmpty()) {
                return false;
            }

            // FragmentCandidate is immutable, so the last entry is replaced rather than changed.
            final FragmentCandidate last = candidates.remove(candidates.size() - 1);
            candidates.add(new FragmentCandidate(last.getStartOffset(), last.getEndOffset() + extraLength,
                last.mustBeShortLine(), last.finalNewlines() + 1, true));
            nextIndex += extraLength;
            return true;
        }

        List<FragmentCandidate> getList() {
            return candidates;
        }

    }

    public DefaultFragmentCandidateDetector(final String delimiters) {
        this.delimiters = getDelimiters(delimiters);
    }

    private static Set<Character> getDelimiters(final String delimiters) {
        final Set<Character> delimiterSet = new CharArraySet(delimiters.length());
        for (final Character c : delimiters.toCharArray()) {
            delimiterSet.add(c);
        }
        return delimiterSet;
    }

    /*
     * The basic idea here is taking the input and breaking it down into separate lines.
     *
     * The input is first broken into lines, we then go through and collect "list groups" and
     * single lines as appropriate. A list group is a series of lines that start with a list
     * item like 1. or -. The members of list group must start with the same item (i.e. all -
     * or all 1.) This is only applied for lists of three or more items. Anything else is
     * treated as a single line.
     *
     * Single lines are processed by searching for delimiters and separations of three (3) or
     * more spaces. If these are found the line is split into candidates on the first character
     * after the delimiter or separation.
     */
    @Override
    public List<FragmentCandidate> detect(final Reader input) throws IOException {
        final List<String> lines;
        // Closing the BufferedReader also closes the caller's reader.
        try (final BufferedReader in = new BufferedReader(input)) {
            lines = collectLines(in);
        }

        final CandidateTracker candidates = new CandidateTracker();
        final List<String> listBuffer = new ArrayList<>();
        for (final String line : lines) {
            // A non-list line has marker ' ', which differs from any list marker. The buffer is
            // therefore flushed before the line is handled, keeping candidates in input order.
            if (!listBuffer.isEmpty()) {
                /*
                 * If the type of list changes, empty the buffer to a candidate list. That
                 * way each list candidate is always a homogeneous group of list items.
                 */
                if (getFirstListMarker(line) != getFirstListMarker(listBuffer.get(0))) {
                    emptyListBuffer(candidates, listBuffer);
                }
            }
            if (isListItem(line)) {
                listBuffer.add(line);
            } else {
                processSingleLine(candidates, line);
            }
        }

        emptyListBuffer(candidates, listBuffer);

        return candidates.getList();
    }

    /**
     * Each line keeps its terminator. "\r\n" ends one line, and a lone "\r" or "\n" also ends one.
     * A last line without a terminator is kept, and empty input gives no lines.
     */
    private List<String> collectLines(final Reader in) throws IOException {
        final List<String> lines = new ArrayList<>();
        StringBuilder currLine = new StringBuilder();

        // Read and write into buffer
        int currVal = in.read();
        int nextVal = in.read();
        while (currVal != -1) {
            char currChar = (char) currVal;
            currLine.append(currChar);
            if (isNewline(currChar)) {
                if (currChar == '\r') {
                    // Look ahead to see if the next char is a newline
                    currChar = (char) nextVal;
                    if (currChar == '\n') {
                        // Add it to the current line and read again
                        currLine.append(currChar);
                        // The '\n' was consumed, so a fresh lookahead is read before the shift
                        // below.
                        nextVal = in.read();
                    }
                }
                lines.add(currLine.toString());
                currLine = new StringBuilder();
            }

            // Shift next val into current one
            currVal = nextVal;

            // Read ahead one
            nextVal = in.read();
        }

        if (currLine.length() > 0) {
            lines.add(currLine.toString());
        }
        return lines;
    }

    private void emptyListBuffer(final CandidateTracker candidates, final List<String> listBuffer) {
        // In lists of three or more items, each item is a candidate that need not be a short line.
        // Shorter runs are treated as single lines.
        if (listBuffer.size() >= MIN_ITEMS_IN_LIST) {
            for (final String line : listBuffer) {
                if (!processLineInternals(candidates, line)) {
                    candidates.add(line, false);
                }
            }
        } else {
            for (final String line : listBuffer) {
                processSingleLine(candidates, line);
            }
        }
        listBuffer.clear();
    }

    private void processSingleLine(final CandidateTracker candidates, final String line) {
        // Bare terminators merge into the previous candidate. With no previous candidate they
        // become their own short-line candidate.
        if (!("\n".equals(line) || "\r".equals(line) || "\r\n".equals(line)) || !candidates.adjustLast(line.length())) {
            if (processLineInternals(candidates, line)) {
                return;
            }
            candidates.add(line, true);
        }
    }

    // Returns true if a new candidate was created
    private boolean processLineInternals(final CandidateTracker candidates, final String line) {
        // Splits at the first ordinary char after a delimiter or after three or more spaces. With
        // ';' as delimiter, "a;b\n" gives lengths 2 and 2. Tab is an ordinary char here.
        boolean sawDelimiter = false;
        int consecutiveSpaces = 0;
        boolean isNewline = false;
        int startOffset = 0;

        for (int i = 0; i < line.length(); ++i) {
            final char currChar = line.charAt(i);

            if (delimiters.contains(currChar)) {
                sawDelimiter = true;
            } else if (isWhitespace(currChar)) {
                consecutiveSpaces += 1;
            } else if (isNewline(currChar)) {
                isNewline = true;
            } else {
                if (sawDelimiter || consecutiveSpaces >= MIN_CONSECUTIVE_SPACES) {
                    candidates.add(i - startOffset, false, isNewline ? 1 : 0);
                    startOffset = i;
                }
                isNewline = false;
                sawDelimiter = false;
                consecutiveSpaces = 0;
            }
        }

        // With no split the caller adds the whole line. The remainder is always recorded with one
        // final newline.
        if (startOffset != 0) {
            candidates.add(line.length() - startOffset, false, 1);
            return true;
        }
        return false;
    }

    /*
     * Returns the first character among the leading characters of the line that is neither
     * whitespace nor a letter or digit, or a space if there is none.
     */
    private static char getFirstListMarker(final String line) {
        // Only the first five chars are checked, so "  12. x" gives '.'. Any punctuation counts,
        // so "Hi, x" has marker ','.
        final int endLength = Math.min(MAX_CHARS_FOR_LIST_MARKER, line.length());
        for (int i = 0; i < endLength; ++i) {
            if (isListMarker(line.charAt(i))) {
                return line.charAt(i);
            }
        }
        // ' ' means "not a list item". isListMarker never accepts whitespace, so a real marker can
        // never be ' '.
        return ' ';
    }

    private static boolean isListItem(final String line) {
        return getFirstListMarker(line) != ' ';
    }

    private static boolean isListMarker(final char c) {
        return !Character.isWhitespace(c) && !Character.isLetterOrDigit(c);
    }

    private static boolean isNewline(final char c) {
        return c == '\n' || c == '\r';
    }

    private static boolean isWhitespace(final char c) {
        // Only these three count as spaces; tab does not.
        return c == ' ' || c == '\u00a0' || c == '\u3000';
    }

}
