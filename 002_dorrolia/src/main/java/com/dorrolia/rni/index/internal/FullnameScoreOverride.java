/*
 * Loads score overrides for pairs of full names from data files. It reads each file whose name
 * matches FULLNAMES_KEY, for example eng_rus.txt or eng_rus_PERSON.txt, and uses the two ISO 639
 * codes and the optional entity-type suffix as the languages and type for every pair in that file.
 * Each pair is normalized and added to the inherited table. get builds one instance per configured
 * path on first use and caches it. replaceConfiguration can swap in a table built from supplied
 * openables, or drop the cached table so that the next get reloads it.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Used to override scores of specific name pairs.  Use to make corrections to RNI scores.
 */
public final class FullnameScoreOverride extends OverrideTable<String> {
    // Pattern for langcodes names, ex: eng_rus.txt and compound names ex: eng_rus_PERSON.txt
    private static final Pattern FULLNAMES_KEY = Pattern.compile("([a-z]{3})_([a-z]{3})(?:_([A-Z:_]*))?");
    /**
     * Resolved once when the class loads; it supplies the default path whenever a caller passes a
     * null path.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    
    /**
     * Parameter set for fullname scoring override files.
     */
    public static class Params extends StaticParameterSet {
        String rniFullnameOverridesPath;

        @Override
        protected void setUp() {
            rniFullnameOverridesPath = getString("rniFullnameOverridesPath");
        }
        
    } 

    /**
     * Keyed by path; null paths are replaced by the default first, so the map is never asked to
     * hold a null key.
     */
    private static final Map<String, FullnameScoreOverride> INSTANCES = new ConcurrentHashMap<>();

    private FullnameScoreOverride(DataFileConfiguration cfg) throws InitializationException {
        // load matching files
        for (DataFileConfiguration.Result r : cfg.lookup(FULLNAMES_KEY)) {
            MatchResult match = r.getMatch();
            // Stays -1 when the file name has no type suffix, and is passed unchanged to
            // normalization and addEntry.
            int type = -1;
            LanguageCode first;
            LanguageCode second;
            try {
                // For eng_rus_PERSON, group 1 is "eng" and group 2 is "rus"; an unrecognised code
                // skips the whole file instead of failing construction.
                first = LanguageCode.lookupByISO639(match.group(1));
                second = LanguageCode.lookupByISO639(match.group(2));
            } catch (IllegalArgumentException iae) {
                continue;
            }
            // Group 3 is null for names like eng_rus, and an unparseable suffix also causes the
            // file to be skipped.
            if (match.group(3) != null) {
                try {
                    type = NEConstants.parse(match.group(3));
                } catch (InvalidNamedEntityTypeNameException e) {
                    continue; // TODO: warn that file is being ignored
                }
            }
            // Open and read errors are fatal, so the constructor throws, get caches nothing, and a
            // later get tries again; the message carries the file name.
            try {
                load(r, first, second, type);
            } catch (IOException e) {
                String msgF = "FullnameScoreOverride: Failure opening %s: %s.";
                throw new InitializationException(String.format(msgF, r.getName(), e.getMessage()), e);
            } catch (TSVFile.ReadException re) {
                String msgF = "FullnameScoreOverride: Failure reading %s: %s.";
                throw new InitializationException(String.format(msgF, r.getName(), re.getMessage()), re);
            }
        }
        // Runs once, after every matching file has gone through load.
        finishedLoading();
    }

    @Override
    protected String internallyNormalize(String s) {
        return removeDiacriticsHebrew(s);
    }

    /**
     * Return the override table for the given path, loading it on first use.
     */
    public static FullnameScoreOverride get(String path) {
        // A null path selects the configured default, rniFullnameOverridesPath.
        if (path == null) {
            path = PARAM.rniFullnameOverridesPath;
        }
        // Lock-free fast path; the second lookup inside the lock stops two threads from both
        // building the table for the same path.
        FullnameScoreOverride ret = INSTANCES.get(path);
        if (ret == null) {
            synchronized (INSTANCES) {
                ret = INSTANCES.get(path);
                if (ret == null) {
                    // If construction throws, the exception propagates and no entry is stored.
                    ret = new FullnameScoreOverride(
                            DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(),  path));
                    INSTANCES.put(path, ret);
                }
            }
        }
        return ret;
    }

    /**
     * Replace the data configuration for a given path.
     */
    public static void replaceConfiguration(String path, Map<String, Openable> dir) {
        if (path == null) {
            path = PARAM.rniFullnameOverridesPath;
        }
        // Shares the lock with the slow path of get; a null dir only removes the entry, so the
        // next get reloads from the configuration directory.
        synchronized (INSTANCES) {
            if (dir == null) {
                INSTANCES.remove(path);
            } else {
                INSTANCES.put(path, new FullnameScoreOverride(
                        new DataFileConfiguration("replacement for " + path, dir)));
            }
        }
    }
    
    private synchronized void load(DataFileConfiguration.Result r, LanguageCode first, LanguageCode second, int type)
                throws InitializationException, IOException, TSVFile.ReadException {
        String path = r.getName();
        // Each line supplies the query name, the index name and the score in data[0], data[1] and
        // data[2].
        for (TSVFile.Line line : r.iterate(3, "#")) {
            String[] data = line.getData();
            // The query name is normalized with the first language and the index name with the
            // second, both with the file's type.
            String qName = NameStringNormalizer.normalize(data[0], first, null, type);
            String iName = NameStringNormalizer.normalize(data[1], second, null, type);
            String scoreText = data[2];
            double score;
            try {
                score = Double.parseDouble(scoreText);
                // "0.85" is accepted; "1.2" or "-0.1" throws here. That exception is not a
                // NumberFormatException, so it passes the catch below unchanged.
                if (score < 0 || score > 1) {
                    String msgF = "FullnameScoreOverride input error: Score out of range [0,1] in %s.  Data: %s";
                    throw new InitializationException(String.format(msgF, path, scoreText)); 
                }
            } catch (NumberFormatException nfe) {
                // Non-numeric text such as "abc" ends up here and is wrapped with the file path.
                String msgF = "FullnameScoreOverride input error: Invalid score in %s.  Data: %s";
                throw new InitializationException(String.format(msgF, path, scoreText), nfe); 
            }
            addEntry(qName, first, iName, second, type, new OverrideTableEntry(score));
        }
    }
}
