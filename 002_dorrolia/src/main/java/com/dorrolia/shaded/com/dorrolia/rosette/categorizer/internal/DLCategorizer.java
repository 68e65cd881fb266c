/*
 * Adapts a DLModel to the Categorizer interface, delegating the language, the category list and
 * categorization to the model, and passing the option set fixed at construction to every
 * categorize call.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.util.LanguageCode;

import java.util.EnumSet;
import java.util.List;

public class DLCategorizer implements Categorizer {

    private final DLModel model;
    private final EnumSet<CategorizerOption> options;

    DLCategorizer(DLModel model, EnumSet<CategorizerOption> catOptions) {
        super();
        this.model = model;
        // The option set is stored as given, so later changes to it by the caller affect
        // categorization.
        this.options = catOptions;
    }

    @Override
    public LanguageCode getLangCode() {
        return model.getLangCode();
    }

    @Override
    public List<String> getCategories() {
        return model.getCategories();
    }

    @Override
    public List<Result> categorize(CategorizerInput input) {
        return model.categorize(input, options);
    }
}
