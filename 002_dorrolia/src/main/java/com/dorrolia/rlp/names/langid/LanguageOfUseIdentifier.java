/*
 * Guesses a name's language of use. An exact-name override table loaded from data files wins
 * first. Non-Hani scripts go to the superclass, which was built with Arab and Hani, and Hani names
 * are categorized by one of two Hani models. The constructor loads both models and the override
 * table from paths under the BT root directory, and LazyHolder builds the single instance on the
 * first getInstance call, logging any failure before rethrowing it. For Hani input, entity type
 * 131072 splits the name into single characters and uses orgHaniCategorizer; every other type uses
 * word tokens and haniCategorizer.
 */
package com.dorrolia.rlp.names.langid;

import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Categorizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerInput;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerOption;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Result;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Token;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.names.internal.Pathnames;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies likely language of use from a name.
 */
public final class LanguageOfUseIdentifier extends LanguageIdentifier
{
    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(LanguageOfUseIdentifier.class);

    /** A pattern intended to match language keys such as "kor". */
    private static final Pattern LANGUAGE_KEYS = Pattern.compile("([a-z]{3})");

    /** Regex to split a line input into single characters. */
    private static final Pattern SPLIT_CHARS = Pattern.compile("(?!^)");

    /**
     * Set once in the constructor; handles Hani names of every entity type except 131072.
     */
    private Categorizer haniCategorizer;
    /**
     * Used for Hani names of entity type 131072, which are fed one token per character.
     */
    private Categorizer orgHaniCategorizer;
    /**
     * Maps an exact name string to the language of the override data file that lists it. It is
     * consulted before any script logic.
     */
    private Map<String, LanguageCode> languageCodeOverrides;

    /**
     * Basic constructor.
     */
    private LanguageOfUseIdentifier()
    {
        // Non-Hani names, Arab among them, are answered by the superclass built from this script
        // list and data file list.
        super(new ISO15924[]{ISO15924.Arab, ISO15924.Hani},
                "rlpnc/data/analysis/language_of_use/ref/conf/langid.datafiles");
        final EnumSet<CategorizerOption> categorizerOptions = EnumSet.of(CategorizerOption.CONFIDENCE);
        final String btRoot = new Pathnames().getBTRootDirectory();
        final String haniModelPath = btRoot + "/rlpnc/data/analysis/language_of_use/hani_model";
        final String rlisHaniModelPath = btRoot + "/rlpnc/data/analysis/language_of_use/rli-s-hani";

        try
        {
            haniCategorizer = CategorizerFactory.newInstance(Paths.get(haniModelPath), categorizerOptions);
            orgHaniCategorizer = CategorizerFactory.newInstance(Paths.get(rlisHaniModelPath), categorizerOptions);

            languageCodeOverrides = new HashMap<String, LanguageCode>();

            final DataFileConfiguration langidOverridesDfc =
                DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(),
                        "rlpnc/data/rnt/ref/override/lang_of_use.datafiles");

            // Each data file whose entry matches LANGUAGE_KEYS passes the matched three-letter
            // text to LanguageCode.lookupByISO639. Every name listed in that file then maps to the
            // resulting language.
            for (final DataFileConfiguration.Result r : langidOverridesDfc.lookup(LANGUAGE_KEYS))
            {
                final LanguageCode currentLanguageCode =
                        LanguageCode.lookupByISO639(r.getMatch().group());

                for (final TSVFile.Line line : r.iterate(1, "#"))
                {
                    // Only the first column of each line becomes a key; any further columns are
                    // ignored.
                    final String[] currentLineData = line.getData();

                    // Skip empty lines
                    if (currentLineData.length == 0)
                    {
                        continue;
                    }

                    // If a name appears in more than one file, the later put replaces the earlier
                    // one, so the file read last decides.
                    this.languageCodeOverrides.put(currentLineData[0], currentLanguageCode);
                }
            }
        }
        catch (final IOException e)
        {
            // Rethrown unchecked, so a missing model or override file makes LazyHolder's
            // initialization fail and no instance exists.
            throw new RuntimeException("LanguageOfUseIdentifier encountered IOException ", e);
        }
    }

    /**
     * Class to hold instance that gets instantiated on first use to avoid having to load models on startup.
     */
    protected static final class LazyHolder
    {
        /**
         * The singleton instance.
         */
        public static final LanguageOfUseIdentifier INSTANCE;

        /**
         * Logs the failure before rethrowing so the cause reaches the log. The JVM then reports a
         * class initialization error, and later getInstance calls fail without running the
         * constructor again.
         */
        static
        {
            try
            {
                INSTANCE = new LanguageOfUseIdentifier();
            }
            catch (final Throwable t)
            {
                LOG.error("Failure during static initialization", t);
                throw t;
            }
        }

        private LazyHolder()
        {

        }
    }

    /**
     * Gets a singleton instance of the class. This is a thread safe lazy loading implementation. The actual loading of
     * the model is deferred until first usage.
     * 
     * @return The instance of the object.
     */
    public static LanguageOfUseIdentifier getInstance()
    {
        // The first access initializes the holder, which runs the constructor once; every later
        // call returns that shared instance.
        return LazyHolder.INSTANCE;
    }

    /*
     * (non-Javadoc)
     * @see com.dorrolia.rlp.names.langid.ILanguageIdentifier#identifyLanguage(com.dorrolia.util.ISO15924, java.lang.String)
     */
    @Override
    public LanguageCode identifyLanguage(final ISO15924 script, final String name)
    {
        return identifyLanguage(script, 0, name);
    }

    /*
     * (non-Javadoc)
     * @see com.dorrolia.rlp.names.langid.ILanguageIdentifier#identifyLanguage(com.dorrolia.util.ISO15924, int, java.lang.String)
     */
    @Override
    public LanguageCode identifyLanguage(final ISO15924 script, final int entityType, final String name)
    {
        // The raw name string is the key, with no normalization, so only an exact match returns an
        // override, for any script or entity type.
        final LanguageCode overrideLookup = languageCodeOverrides.get(name);

        if (overrideLookup != null)
        {
            return overrideLookup;
        }

        if (script != ISO15924.Hani)
        {
            // Every non-Hani script, Arab included, is answered by the superclass; entity type is
            // not passed on.
            return super.identifyLanguage(script, name);
        }

        final String[] tokenized;
        final Categorizer categorizer;

        // SPLIT_CHARS is a zero-width pattern that splits before every character except the first.
        // A three-character name therefore gives three one-character tokens.
        if (entityType == 131072)
        {
            tokenized = NameStringNormalizer.tokenizeNoEmpties(name, LanguageOfUseIdentifier.SPLIT_CHARS);
            categorizer = orgHaniCategorizer;
        }
        else
        {
            tokenized = NameStringNormalizer.tokenizeNoEmpties(name);
            categorizer = haniCategorizer;
        }
        final List<Token> tokens = new ArrayList<>(tokenized.length);
        // Offsets are built by laying token lengths end to end. For tokens of length 2 and 1, the
        // spans are 0–2 and 2–3.
        int loc = 0;
        for (final String tok : tokenized)
        {
            tokens.add(new Token(tok, tok, loc, loc + tok.length()));
            loc += tok.length();
        }
        final List<Result> results = categorizer.categorize(new CategorizerInput(tokens, name));
        final LanguageCode language;
        
        // Only "jpn" and "kor" move the answer away from CHINESE; "UNKNOWN" and every other label
        // also give CHINESE.
        switch (results.get(0).getLabel()) 
        {
        case "zho":
            language = LanguageCode.CHINESE;
            break;
        case "jpn":
            language = LanguageCode.JAPANESE;
            break;
        case "kor":
            language = LanguageCode.KOREAN;
            break;
        case "UNKNOWN":
            /* If we're not 100% sure, assume Chinese */ 
            language = LanguageCode.CHINESE;
            break;
        default:
            language = LanguageCode.CHINESE;
        }
        return language;
    }
}
