/*
 * Adapts a DLModel to the Categorizer interface by passing each call straight to the model,
 * together with the options fixed when the categorizer was built.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.google.common.collect.ImmutableSet;
import com.dorrolia.util.LanguageCode;

import java.util.EnumSet;
import java.util.List;

/**
 * Implementation of {@link com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Categorizer} that delegates to a {@link DLModel} for making predictions.
 *
 */
public class DLCategorizer implements Categorizer {
    private final DLModel model;
    private final ImmutableSet<CategorizerOption> options;

    DLCategorizer(DLModel model, EnumSet<CategorizerOption> catOptions) {
        this.model = model;
        // The options are copied into an immutable set, so later changes to the caller's EnumSet
        // do not affect this categorizer.
        this.options = ImmutableSet.copyOf(catOptions);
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
        // Each call passes the same fixed option set to the model.
        return model.categorize(input, options);
    }
}
