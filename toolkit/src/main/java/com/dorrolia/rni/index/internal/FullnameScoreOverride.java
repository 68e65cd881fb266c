package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Override table for fullname scores. Each entry is a pair of full names
 * (query name and index name) with the score to use for them.
 */
public final class FullnameScoreOverride extends OverrideTable<String> {

    /**
     * Matches two lowercase three-letter language codes, then an optional _TYPE, then an optional
     * -selector. For example, "eng_eng_PERSON-custom" gives eng, eng, PERSON and custom.
     */
    private static final Pattern FULLNAMES_KEY = Pattern.compile(
            "([a-z]{3})_([a-z]{3})(?:_([A-Z:_]*))?(?:-([A-Za-z0-9]*))?");
    
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    
    /**
     * Parameters for fullname score overrides.
     */
    public static class Params extends StaticParameterSet {
        String rniFullnameOverridesPath;
        
        @Override
        protected void setUp() {
            rniFullnameOverridesPath = getString("rniFullnameOverridesPath");
        }
    }

    private FullnameScoreOverride(DataFileConfiguration cfg) throws InitializationException {
        for (DataFileConfiguration.Result r : cfg.lookup(FULLNAMES_KEY)) {
            MatchResult matcher = r.getMatch();
            int type = OverrideTable.WILD_TYPE;
            String selector = "default";
            LanguageCode first,second;
            // A file whose language code is not recognized is skipped without error.
            try {
                first = LanguageCode.lookupByISO639(matcher.group(1));
                second = LanguageCode.lookupByISO639(matcher.group(2));
            } catch (IllegalArgumentException iae) {
                continue;
            }
            // With no type part, type stays WILD_TYPE for untyped entries. A type that does not
            // parse skips the file.
            if (matcher.group(3) != null) {
                try {
                    type = NEConstants.parse(matcher.group(3));
                } catch (InvalidNamedEntityTypeNameException e) {
                    continue;
                }
            }
            if (matcher.group(4) != null) {
                selector = matcher.group(4);
            }
            // Unlike a bad name, an unreadable file aborts the whole table.
            try {
                load(r,first,second,type,selector);
            } catch (IOException e) {
                String msgF = "FullnameScoreOverride: Failure opening %s: %s.";
                throw new InitializationException(String.format(msgF, r.getName(),e.getMessage()), e);
            } catch (TSVFile.ReadException e) {
                String msgF = "FullnameScoreOverride: Failure reading %s: %s.";
                throw new InitializationException(String.format(msgF,r.getName(),e.getMessage()), e);
            }
        }
        // Called once, after every matching file has been added.
        finishedLoading();
    }


    @Override
    protected String internallyNormalize(String s) {
        return removeDiacriticsHebrew(s);
    }

    private static final Map<String,FullnameScoreOverride> INSTANCES
        = new ConcurrentHashMap<String,FullnameScoreOverride>();

    /**
     * Get a fullname-score override table.
     * @param path
     *          The path to the configuration for the score-override table contents. This
     *          may be null, in which case the default is used.
     * @return
     *          The full name score override table for the configuration.
     */
    public static FullnameScoreOverride get(String path) {
        if (path == null) {
            path = PARAM.rniFullnameOverridesPath;
        }
        // Double-checked lookup. Construction reads every override file while holding the lock.
        FullnameScoreOverride ret = INSTANCES.get(path);
        if (ret == null) {
            synchronized (INSTANCES) {
                ret = INSTANCES.get(path);
                if (ret == null) {
                    ret = new FullnameScoreOverride(DataFileConfiguration.getConfiguration(
                            Pathnames.getOverlayRootDirectory(), path));
                    INSTANCES.put(path, ret);
                }
            }
        }
        return ret;
    }

    /**
     * Replace the configuration represented by {@link #get(String)} with a
     * new one.
     * @param path the value to replace, or null for the default
     * @param dir the new configuration contents, or null to remove the cached instance.
     */
    public static void replaceConfiguration(String path, Map<String, Openable> dir) {
        if (path == null) {
            path = PARAM.rniFullnameOverridesPath;
        }
        synchronized (INSTANCES) {
            if (dir == null) {
                INSTANCES.remove(path);
            } else {
                // If building the new table throws, the old instance stays in place because the
                // put is never reached.
                INSTANCES.put(path,
                        new FullnameScoreOverride(new DataFileConfiguration("replacement for " + path, dir)));
            }
        }
    }

    /**
     * Called only from the constructor, once per matching file.
     */
    private synchronized void load(DataFileConfiguration.Result r, LanguageCode first, LanguageCode second, int type, String selector) throws InitializationException, IOException, TSVFile.ReadException {
        String path = r.getName();
        for (TSVFile.Line line : r.iterate(3, "#")) {
            String[] data = line.getData();

            // Normalize the query and index names.
            String qName = NameStringNormalizer.normalize(data[0],first,null,type);
            String iName = NameStringNormalizer.normalize(data[1],second,null,type);
            String scoreText = data[2];

            double score;
            try {
                score = Double.parseDouble(scoreText);
                // The range is inclusive: "1.0" is accepted and "1.5" is rejected. This exception
                // is not caught by the NumberFormatException handler below.
                if (score < 0 || score > 1) {
                    String msgF = "FullnameScoreOverride input error: Score out of range [0,1] in %s.  Data: %s";
                    throw new InitializationException(String.format(msgF,path,scoreText));
                }
            } catch (NumberFormatException nfe) {
                String msgF = "FullnameScoreOverride input error: Invalid score in %s.  Data: %s";
                throw new InitializationException(String.format(msgF,path,scoreText),nfe);
            }

            addEntry(qName,first,iName,second,type,new OverrideTableEntry(score),selector);
        }

    }
}
