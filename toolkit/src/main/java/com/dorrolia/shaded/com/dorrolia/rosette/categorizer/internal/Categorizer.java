package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * A categorizer labels an input.
 */
public interface Categorizer {
    /**
     * Label an input.
     * @param input the input to label.
     * @return the list of results resulting from labeling the input.
     */
    List<Result> categorize(CategorizerInput input);

    /**
     * Language the categorizer was built for.
     */
    LanguageCode getLangCode();

    /**
     * Names of all categories this categorizer can produce.
     */
    List<String> getCategories();


}
