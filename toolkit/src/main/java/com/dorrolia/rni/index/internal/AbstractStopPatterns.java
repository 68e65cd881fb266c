package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//CHECKSTYLE:OFF

/**
 * Common handling of stop patterns (literal prefixes and regexes); subclasses supply
 * the normalizerTokenize function.
 */
abstract class AbstractStopPatterns {

    private static final String PREFIX_PREFIX = "prefixes_";
    private static final String REGEX_PREFIX = "regexes_";

    final DataFileConfiguration patternsConfig;
    private long configVersion;

    AbstractStopPatterns(DataFileConfiguration cfg) {
        this.patternsConfig = cfg;
        this.configVersion = cfg.getVersion();
    }

    /**
     * Check for version drift and record the current configuration version.
     */
    void checkData() {
        // Only the recorded version is updated here; loaded Patterns are not reloaded by this
        // method.
        if (patternsConfig.outOfDate(this.configVersion)) {
            this.configVersion = patternsConfig.getVersion();
        }
    }

    /**
     * Strip a simple prefix (that is, comprised of literal tokens) from a field value in a query or a record.
     * @param patterns the patterns to check.
     * @param data the data to check
     * @param queryTokens tokens that came from a Lucene analysis (PatternAnalyzer or similar) of the data.
     * @param isSplitChar a pattern that matches any of the splitting characters.
     * @return a string, possibly empty, that is field data with the prefix stripped.
     */
    String stripSimplePrefix(Patterns patterns, String data, String[] queryTokens, Pattern isSplitChar) {
        // Pull the tokens apart to make a key (based on what came back from PatternAnalyzer)
        // so we can look it up in the prefixes.
        List<String> querySoFar = new ArrayList<>();
        // Number of leading tokens in the longest prefix found; for tokens [a, b, c] with prefixes
        // {[a], [a, b]} it ends at 2.
        int lastPrefixLength = 0;
        for (String queryToken : queryTokens) {
            querySoFar.add(queryToken);
            // Every growing leading run is checked, so the longest matching prefix wins even when
            // shorter ones also match.
            if (patterns.simplePrefixTokens.contains(querySoFar)) {
                lastPrefixLength = querySoFar.size();
            }
        }
        // now have the greedy match (which could be just a match on more frequent stopwords),
        // possibly empty.
        if (lastPrefixLength == 0) {
            // Short cut out.
            return null;
        }
        // Now we have to find actual character offsets for this token sequence.
        Matcher checkIfSplitChar = isSplitChar.matcher(data);
        int charsToKill = 0;

        // Each pass skips one split match, so the prefix is assumed to be separated by exactly one
        // split-character match per token.
        for (int i = 0; i < lastPrefixLength; i++) {
            checkIfSplitChar.find(charsToKill);
            // When no further split character exists, everything up to the end of the region is
            // removed, leaving an empty string.
            if (!checkIfSplitChar.hitEnd()) {
                charsToKill = checkIfSplitChar.end();
            } else {
                // search reached the end of the input; take everything up to the region end.
                charsToKill = checkIfSplitChar.regionEnd();
            }
        }
        return data.substring(charsToKill);
    }

    /**
     * strip a "complex" pattern prefix; a regex.
     * @param patterns the patterns to consult.
     * @param data the data to check.
     * @param fieldNum the field number from INDEX_FIELD; we have patterns divided by field, or not.
     * @return a string, possibly empty, that is field data with the prefix, if any stripped.
     */
    String stripComplexPattern(Patterns patterns, String data, int fieldNum) {
        // fieldNum is 1-based; values above the list size give null, but values below 1 are not
        // guarded here.
        if (patterns.masterPatterns == null ||
                fieldNum > patterns.masterPatterns.size()) {
            return null;
        }
        Pattern master = patterns.masterPatterns.get(fieldNum - 1);
        if (master == null) {
            // no patterns for this field
            return null;
        }
        Matcher finder = master.matcher(data);
        boolean caughtAny = finder.find();
        if (!caughtAny) {
            return null;
        }
        // Only the first match is removed, and the text on each side is trimmed and joined by one
        // space.
        String before = data.substring(0, finder.start()).trim();
        String after = data.substring(finder.end()).trim();
        String combined = (before + " " + after).trim();
        // Trimming alone can make combined differ from data, so whitespace-only changes still
        // count as stripped.
        if (combined.equals(data)) {
            // nothing was actually stripped
            return null;
        }
        return combined;
    }

    /**
     * Join two sets of patterns.
     *
     * @param first the first Patterns object
     * @param second the second one
     * @return a new Patterns object that is the combination of both.
     */
    Patterns join(Patterns first, Patterns second) {
        List<Pattern> newMasterPatterns;
        if (first.masterPatterns == null) {
            if (second.masterPatterns == null) {
                newMasterPatterns = null;
            } else {
                newMasterPatterns = second.masterPatterns;
            }
        } else {
            if (second.masterPatterns == null) {
                newMasterPatterns = first.masterPatterns;
            } else {
                // join two non-empty lists, one pattern per field.
                List<Pattern> firstPatterns = first.masterPatterns;
                List<Pattern> secondPatterns = second.masterPatterns;
                newMasterPatterns = new ArrayList<>(5);
                // Both lists are taken to hold exactly 5 entries, one per field, as loadRegexes
                // builds them.
                for (int i = 0; i < 5; i++) {
                    Pattern p1 = firstPatterns.get(i);
                    Pattern p2 = secondPatterns.get(i);
                    if (p1 == null) {
                        newMasterPatterns.add(p2);
                    } else if (p2 == null) {
                        newMasterPatterns.add(p1);
                    } else {
                        // Same-field patterns are merged by alternation, so either source's
                        // pattern can match.
                        newMasterPatterns.add(Pattern.compile(p1.pattern() + '|' + p2.pattern()));
                    }
                }
            }
        }
        Set<List<String>> newSimplePrefixTokens = new HashSet<>();
        newSimplePrefixTokens.addAll(first.simplePrefixTokens);
        newSimplePrefixTokens.addAll(second.simplePrefixTokens);
        // Keys and versions come only from first, so outOfDate on the result checks only first's
        // data files.
        return new Patterns(newMasterPatterns, first.regexesKey, first.regexesVersion, newSimplePrefixTokens, first.prefixesKey, first.prefixesVersion);
    }

    /**
     * Load patterns for a given root name.
     * @param root the root name.
     * @return Patterns instance.
     * @throws IOException for configuration errors.
     */
    Patterns loadPatterns(String root) throws IOException {
        String regexesKey = REGEX_PREFIX + root;
        String prefixesKey = PREFIX_PREFIX + root;
        long regexesVersion = this.patternsConfig.getVersion(regexesKey);
        long prefixesVersion = this.patternsConfig.getVersion(prefixesKey);
        // Regexes take a variable number of columns, prefixes take one; lines starting with # are
        // comments.
        Iterable<TSVFile.Line> regexes = this.patternsConfig.iterate(regexesKey, -1, "#");
        Iterable<TSVFile.Line> prefixes = this.patternsConfig.iterate(prefixesKey, 1, "#");

        return new Patterns(loadRegexes(regexes), regexesKey, regexesVersion,
                loadTokenSeqs(prefixes), prefixesKey, prefixesVersion);
    }

    /**
     * This forces us to normalize in the same way that Lucene will, if needed.
     * Return the normalized tokens of the given string,
     * for the purpose of things like identifying patterns at the front of queries.
     * @param data the data to normalize.
     * @return a List<string> of the normalized tokens.
     */
    abstract List<String> normalizerTokenize(String data);

    /**
     * Load the prefixes.
     * @param src the source of lines
     * @return a set of the patterns, as arrays of tokens (normalized in the same way Lucene will normalize)
     * @throws IOException if there's a problem reading the source.
     * @see #normalizerTokenize(String)
     */
    private Set<List<String>> loadTokenSeqs(Iterable<TSVFile.Line> src) throws IOException {
        // A missing prefixes source gives an empty set, while a missing regexes source gives null
        // master patterns.
        if (src == null) {
            return Collections.emptySet();
        }
        Set<List<String>> rv = new HashSet<>();

        for (TSVFile.Line stopwordLine : src) {
            String stopword = stopwordLine.getData()[0];
            List<String> tokens = new ArrayList<String>();
            for (String tok : normalizerTokenize(stopword)) {
                tokens.add(tok);
            }
            rv.add(tokens);
        }
        return rv;
    }

    /**
     * Read and process the regexes.
     * @param src source of lines
     * @return the processed regexes
     * @throws IOException if there is a problem reading the source of lines.
     */
    private List<Pattern> loadRegexes(Iterable<TSVFile.Line> src) throws IOException {
        if (src == null) {
            return null;
        }
        // one list of regexes per field
        List<List<String>> complexPatterns = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            complexPatterns.add(i, new ArrayList<String>());
        }

        for (TSVFile.Line line : src) {
            String[] cols = line.getData();  // if we got a line at all, we have a non-blank first column.
            // An Error, not an exception, is thrown, so a bad line aborts loading rather than
            // being skipped.
            if (cols.length > 2) {
                throw new Error(String.format("Found %d columns (allowed maximum of 2) for line: %s.",
                        cols.length, line.getOriginal()));
            }
            // grab field if present, otherwise default to all
            int fieldNum = -1;
            // With no field column, fieldNum stays -1 and the regex goes to all 5 fields.
            if (cols.length > 1) {
                fieldNum = Integer.parseInt(cols[1]);
                if (fieldNum > 5 || fieldNum < 1) {
                    throw new Error("Field number for regex: " +cols[0] + " is out of"
                            + " field number range 1 - " + 5 + ".");
                }
            }
            String regxStr = cols[0];
            if (fieldNum > 0) {
                complexPatterns.get(fieldNum - 1).add(regxStr);
            } else {
                // all fields
                for (int i = 0; i < 5; i++) {
                    complexPatterns.get(i).add(regxStr);
                }
            }
        }
        List<Pattern> rv = new ArrayList<>(5);
        for (List<String> complexPattern : complexPatterns) {
            // reverse length sort, just in case
            // with the lengths equal, compare on content instead of leaving undetermined order.
            complexPattern.sort((s1, s2) -> {
                // Longer regexes come first so alternation tries them before shorter ones that
                // could match a prefix of the same text.
                int v = s2.length() - s1.length();
                if (v != 0) {
                    return v;
                }
                return s1.compareTo(s2);
            });
            // have a list. maybe it's empty, which makes null.
            if (complexPattern.isEmpty()) {
                // Null marks a field with no regexes; stripComplexPattern then returns null for
                // it.
                rv.add(null);
            } else {
                // Each field's regexes become one alternation, tried in the sorted order.
                rv.add(Pattern.compile(String.join("|", complexPattern)));
            }
        }
        return rv;
    }

    /**
     * Loaded patterns for a particular version.
     */
    static class Patterns {
        final Set<List<String>> simplePrefixTokens; // prefixes, each expressed in tokens.
        final List<Pattern> masterPatterns;
        final String regexesKey;
        final String prefixesKey;
        final long regexesVersion;
        final long prefixesVersion;

        /**
         * Basic constructor.
         * @param masterPatterns translated patterns
         * @param simplePrefixTokens translated simple prefixes
         */
        Patterns(List<Pattern> masterPatterns, String regexesKey, long regexesVersion,
                Set<List<String>> simplePrefixTokens, String prefixesKey, long prefixesVersion) {
            this.masterPatterns = masterPatterns;
            this.simplePrefixTokens = simplePrefixTokens;
            this.regexesKey = regexesKey;
            this.prefixesKey = prefixesKey;
            this.regexesVersion = regexesVersion;
            this.prefixesVersion = prefixesVersion;
        }

        boolean outOfDate(DataFileConfiguration cfg) {
            return cfg.outOfDate(regexesKey, regexesVersion, true)
                    || cfg.outOfDate(prefixesKey, prefixesVersion, true);
        }

    }
}
//CHECKSTYLE:ON
