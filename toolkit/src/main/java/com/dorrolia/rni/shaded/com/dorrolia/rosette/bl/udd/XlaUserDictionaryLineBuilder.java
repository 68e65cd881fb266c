/*
 * Base for the line builders: subclasses fill items, keyed and sorted by word, and build turns
 * them into a Take5 builder. build configures a little-endian factory, records the optional label
 * as metadata, opens a single "main" entry point and loads every value after mapping it through
 * the subclass's transform, wrapping Take5 errors in Failure. Lines are meant to be added before
 * build is called.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import com.dorrolia.rosette.internal.take5build.Take5BuildException;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5EntryPoint;
import com.dorrolia.rosette.internal.take5build.Take5Pair;

import java.nio.ByteOrder;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

public abstract class XlaUserDictionaryLineBuilder<T> implements UserDictionaryLineBuilder {
    /**
     * TreeMap keeps words in String natural order, so build always loads entries sorted;
     * subclasses merge a repeated word into its one value here.
     */
    final TreeMap<String, T> items = new TreeMap<>();
    String label;

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public Take5Builder build() throws Failure {
        Take5BuilderFactory builderFactory = new Take5BuilderFactory();
        builderFactory.order(ByteOrder.LITTLE_ENDIAN);

        // A null label adds no metadata.
        if (label != null) {
            builderFactory.putMetadata("!DICT_LABEL", label);
        }

        Take5Builder take5Builder;
        Take5EntryPoint entryPoint;

        try {
            take5Builder = builderFactory.build();
            entryPoint = take5Builder.newEntryPoint("main");
        } catch (Take5BuildException e) {
            throw new Failure("Failed to set up Take5 builder", e);
        }
        Stream<Take5Pair> pairs = items.values().stream().map(transform());
        try {
            entryPoint.loadContent(pairs.iterator());
        } catch (Take5BuildException e) {
            throw new Failure("Error loading dictionary content.", e);
        }

        return take5Builder;
    }

    abstract Function<T, ? extends Take5Pair> transform();
}
