/*
 * Guesses a name's language of origin by script. Latin names of entity type 65536 or 0 go through
 * a Latin-trained categorizer. Kana names are first checked against a fixed set of sequences and
 * then, for those entity types, a Kana categorizer. Hani names go to the superclass, which was
 * built with Hani and a data file list. Both models load from paths under the BT root directory
 * when getInstance first builds the single instance. Each branch maps the categorizer's top label
 * to a LanguageCode; any other label, and any script outside these three, yields UNKNOWN.
 */
package com.dorrolia.rlp.names.langid;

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
import java.util.List;
import java.util.regex.Pattern;

/**
 * Identifies likely language of origin from a name.
 *
 */
public final class LanguageOfOriginIdentifier extends LanguageIdentifier
{
    /**
     * Kana sequences that, if found anywhere in the name, make the Kana branch answer ENGLISH
     * without running the Kana model. One find() hit is enough, whatever the entity type.
     */
    private static final Pattern KANA_IS_ENG = Pattern.compile(
        "[\\u30FB\\u30FC]|\\u30A6\\u3099[\\u30A1\\u30A3\\u30A7\\u30A9]|\\u30A6\\u30A3|" +
        "\\u30C1\\u30A7|\\u30C6\\u3099\\u30A3|\\u30C6\\u30A3|\\u30D5[\\u30A1\\u30A3\\u30A7\\u30A9]");

    /**
     * Both categorizers are final, are built once in the constructor with the CONFIDENCE option,
     * and are read only afterwards. latnCategorizer serves the Latin branch.
     */
    private final Categorizer latnCategorizer;
    /**
     * Serves only the Kana branch, and only when KANA_IS_ENG finds no match.
     */
    private final Categorizer kanaCategorizer;

    /**
     * Basic constructor.
     */
    private LanguageOfOriginIdentifier()
    {
        // Gives the superclass Hani as its script list along with its data file list; the Hani
        // branch of the three-argument method relies on that setup.
        super(new ISO15924[]{ISO15924.Hani}, "rlpnc/data/analysis/language_of_origin/ref/conf/langid.datafiles");
        final EnumSet<CategorizerOption> categorizerOptions = EnumSet.of(CategorizerOption.CONFIDENCE);
        final String btRoot = new Pathnames().getBTRootDirectory();
        final String latnModelPath = btRoot + "/rlpnc/data/analysis/language_of_origin/latn_model";
        final String kanaModelPath = btRoot + "/rlpnc/data/analysis/language_of_origin/kana_model";

        // An IOException from either model load is rethrown unchecked. It therefore surfaces from
        // the first getInstance call through LazyHolder's class initialization, and no instance is
        // created.
        try
        {
            latnCategorizer = CategorizerFactory.newInstance(Paths.get(latnModelPath), categorizerOptions);
            kanaCategorizer = CategorizerFactory.newInstance(Paths.get(kanaModelPath), categorizerOptions);
        }
        catch (final IOException e)
        {
            throw new RuntimeException("LanguageOfOriginIdentifier encountered IOException ", e);
        }
    }

    /**
     * Class to hold instance that gets instantiated on first use to avoid having to load models on startup.
     */
    protected static final class LazyHolder
    {
        /** The singleton instance. */
        public static final LanguageOfOriginIdentifier INSTANCE = new LanguageOfOriginIdentifier();

        private LazyHolder()
        {

        }
    }

    /**
     * Gets a singleton instance of the class. This is a thread safe lazy loading implementation. The actual
     * loading of the model is deferred until first usage. the JLS guarantees synchronized access to {@link LazyHolder}.
     * @return The instance of the object.
     */
    public static LanguageOfOriginIdentifier getInstance()
    {
        // Reading LazyHolder.INSTANCE initializes the holder class on first use, which runs the
        // constructor and loads both models; later calls return the same object.
        return LazyHolder.INSTANCE;
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.names.langid.ILanguageIdentifier#identifyLanguage(java.lang.String,int)
     */
    @Override
    public LanguageCode identifyLanguage(final String name, final int entityType)
    {
        // Without a script no model is consulted, so this overload always answers UNKNOWN.
        return LanguageCode.UNKNOWN;
    }
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.names.langid.ILanguageIdentifier#identifyLanguage(com.dorrolia.util.ISO15924,java.lang.String)
     */
    @Override
    public LanguageCode identifyLanguage(final ISO15924 script, final String name)
    {
        // Uses entity type 0, which both the Latin and the Kana model branches accept.
        return identifyLanguage(script, 0, name);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.names.langid.ILanguageIdentifier#identifyLanguage(com.dorrolia.util.ISO15924,int,java.lang.String)
     */
    @Override
    public LanguageCode identifyLanguage(final ISO15924 script, final int entityType, final String name)
    {
        LanguageCode language = LanguageCode.UNKNOWN;

        // Latin names are categorized only for entity type 65536 or 0; any other type keeps
        // UNKNOWN.
        if (script == ISO15924.Latn && (entityType == 65536 || entityType == 0))
        {
            // Each non-empty token becomes a Token with a null second value and zero offsets. The
            // full name is also passed as the categorizer input's text.
            final String[] tokenized = NameStringNormalizer.tokenizeNoEmpties(name);
            final List<Token> tokens = new ArrayList<>(tokenized.length);
            for (final String tok : tokenized)
            {
                tokens.add(new Token(tok, null, 0, 0));
            }
            final List<Result> results = this.latnCategorizer.categorize(new CategorizerInput(tokens, name));
            // Only the first result's label is read. For example, "spa" gives SPANISH, while a
            // label such as "fra" reaches default and gives UNKNOWN.
            switch (results.get(0).getLabel())
            {
                case "ara":
                    language = LanguageCode.ARABIC;
                    break;
                case "eng":
                    language = LanguageCode.ENGLISH;
                    break;
                case "jpn":
                    language = LanguageCode.JAPANESE;
                    break;
                case "kor":
                    language = LanguageCode.KOREAN;
                    break;
                case "zho":
                    language = LanguageCode.CHINESE;
                    break;
                case "hun":
                    language = LanguageCode.HUNGARIAN;
                    break;
                case "spa":
                    language = LanguageCode.SPANISH;
                    break;
                default:
                    language = LanguageCode.UNKNOWN;
                    break;
            }
        }

        // In the Kana branch the pattern check applies to every entity type; only the model
        // fallback is limited to 65536 or 0.
        if (script == ISO15924.Kana)
        {
            // Names containing these Kana sequences are treated as English:
            if (KANA_IS_ENG.matcher(name).find())
            {
                language = LanguageCode.ENGLISH;
            }
            // Otherwise, only look again at person names:
            else if (entityType == 65536 || entityType == 0)
            {
                final String[] tokenized = NameStringNormalizer.tokenizeNoEmpties(name);
                final List<Token> tokens = new ArrayList<>(tokenized.length);
                for (final String tok : tokenized)
                {
                    tokens.add(new Token(tok, null, 0, 0));
                }
                final List<Result> results = this.kanaCategorizer.categorize(new CategorizerInput(tokens, name));
                // The Kana model's labels map only to ENGLISH or JAPANESE; any other label gives
                // UNKNOWN.
                switch (results.get(0).getLabel())
                {
                    case "eng":
                        language = LanguageCode.ENGLISH;
                        break;
                    case "jpn":
                        language = LanguageCode.JAPANESE;
                        break;
                    default:
                        language = LanguageCode.UNKNOWN;
                        break;
                }
            }
        }

        if (script == ISO15924.Hani)
        {
            // Hani goes to the superclass's two-argument identifier, so entity type plays no part
            // here.
            language = super.identifyLanguage(script, name);
        }

        return language;
    }
}
