/*
 * Abstract base for language identifiers that can also report which languages they detect;
 * subclasses share default categorizer options requesting confidence.
 */
package com.dorrolia.rlp.names.langid;

import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerOption;
import com.dorrolia.util.LanguageCode;

import java.util.EnumSet;
import java.util.Set;

public abstract class ModelLanguageIdentifier implements ILanguageIdentifier {
    protected static final EnumSet<CategorizerOption> DEFAULT_OPTIONS = EnumSet.of(CategorizerOption.CONFIDENCE);

    public abstract Set<LanguageCode> getDetectableLanguages();

}
