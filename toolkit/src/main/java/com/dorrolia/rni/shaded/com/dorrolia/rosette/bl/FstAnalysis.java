/*
 * Holds one FST analysis as an int array where non-negative entries are characters and negative
 * entries are negated tag indexes, and turns it into text only when asked, using the tag table.
 * The raw string escapes '[', ']' and '\' in characters and wraps each tag name in brackets. Both
 * the trace output and getRawAnalysisString are built on that raw string. Equality and hashing
 * extend the parent's with the array contents, the tag table and the guessed flag.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Objects;

/**
 * Nothing fancy, just a data structure for data from the FST.
 * Converts tag indexes into their strings on demand.
 */
@Deprecated
public class FstAnalysis extends Analysis {
    protected int[] rawAnalysis;
    protected ImmutableStringToTag stringToTag;
    protected boolean isGuessed;

    protected FstAnalysis() {
    }

    protected FstAnalysis(int[] analysis, ImmutableStringToTag stringToTag) {
        this.rawAnalysis = analysis;
        this.stringToTag = stringToTag;
    }

    /**
     * Lets a package caller reuse an instance. The array reference is stored as given, so later
     * writes to that array show up in the output.
     */
    void setRawAnalysis(int[] analysis, ImmutableStringToTag stringToTag) {
        this.rawAnalysis = analysis;
        this.stringToTag = stringToTag;
    }

    /**
     * A null tag name appends nothing, not even brackets; otherwise a name such as a]b is appended
     * as [a\]b].
     */
    static void appendSymWithEscapedBrackets(String symString, StringBuilder sink) {
        if (symString == null) {
            return;
        }
        sink.append('[');
        for (char c: symString.toCharArray()) {
            if (c == '[' || c == ']' || c == '\\') {
                sink.append('\\');
            }
            sink.append(c);
        }
        sink.append(']');
    }



    @Override
    public void writeTraceData(Writer writer) {
        super.writeTraceData(writer);
        // Only when an array is present is its raw form appended, after a space; the PrintWriter
        // wraps the caller's writer and is not closed here, so that writer stays open.
        if (rawAnalysis != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(' ');
            getRawString(sb);
            PrintWriter printWriter = new PrintWriter(writer);
            printWriter.print(sb.toString());
        }
    }

    public String getRawAnalysisString() {
        if (rawAnalysis == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            getRawString(sb);
            return sb.toString();
        }
    }

    /*
    Characters are escaped; negative symbols are tags, written in brackets
     */
    private void getRawString(StringBuilder sb) {
        // Example: with tag index 3 named N, the array {97, -3} gives a[N], because negating -3
        // gives back the tag index 3.
        for (int sym : rawAnalysis) {
            if (sym >= 0) {
                char c = (char) sym;
                if (c == '[' || c == ']' || c == '\\') {
                    sb.append('\\');
                }
                sb.append((char) sym);
            } else {
                appendSymWithEscapedBrackets(stringToTag.tagToString(-sym), sb);
            }
        }
    }

    void setIsGuessed(boolean isGuessed) {
        this.isGuessed = isGuessed;
    }

    @Override
    public int hashCode() {
       // Hashes the array by content, not identity, to match the Arrays.equals comparison in
       // equals.
       return 31 * super.hashCode() + Objects.hash(Arrays.hashCode(rawAnalysis), stringToTag, isGuessed);
    }

    @Override
    public boolean equals(Object o) {
        if (! super.equals(o)) {
            return false;
        }
        // This point is reached only after the parent's equals accepted o; the arrays are then
        // compared element by element.
        FstAnalysis that = (FstAnalysis) o;
        return this.isGuessed == that.isGuessed
            && Arrays.equals(this.rawAnalysis, that.rawAnalysis)
            && Objects.equals(this.stringToTag, that.stringToTag);
    }
}
