/*
 * Keeps an ordered, duplicate-free list of category labels and a map from each label to its
 * position, so lookups work in both directions. fromReader, and fromPath, which opens a UTF-8 file
 * and delegates to it, build an instance by calling add once per line. toFile writes the labels
 * back one per line in ordinal order, so fromPath on that file restores the same ordinals.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Ordered set of category labels, mapping each label to its ordinal. */
public class Categories {
    private static final Logger LOG = LoggerFactory.getLogger(Categories.class);
    /**
     * Maps each label to an ordinal, and each value equals that label's index in orderedKeys.
     */
    private final Map<String, Integer> map;
    private final List<String> orderedKeys;

    // Package-internal use only
    Categories(Map<String, Integer> map, ImmutableList<String> orderedKeys) {
        this.map = map;
        this.orderedKeys = orderedKeys;
    }


    // Package-internal use only
    Categories() {
        map = Maps.newHashMap();
        orderedKeys = Lists.newArrayList();
    }

    /**
     * The ordinal is the list size before appending, so new labels get 0, 1, 2 and so on in
     * arrival order. A repeated label keeps its first ordinal: lines a, b, a give a=0 and b=1.
     */
    void add(String category) {
        if (!map.containsKey(category)) {
            map.put(category, orderedKeys.size());
            orderedKeys.add(category);
        }
    }


    public static Categories fromPath(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return fromReader(reader);
        }
    }


    /**
     * Reads categories, one per line.
     * Only the first tab-separated column of each line is kept; the rest of the columns are skipped.
     */
    public static Categories fromReader(Reader in) throws IOException {
        Categories categories = new Categories();
        try (BufferedReader reader = new BufferedReader(in)){
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line splits to a single empty string, so it adds the category "".
                String[] fields = line.split("\\t");
                categories.add(fields[0]);
            }
        }

        return categories;
    }


    public List<String> getCategories() {
        return ImmutableList.copyOf(orderedKeys);
    }


    public int getOrdinal(String category) {
        if (!map.containsKey(category)) {
            String msg = String.format("Category '%s' not found", category);
            LOG.debug(msg);
            throw new RosetteRuntimeException("Category not found");
        }
        return map.get(category);
    }


    /**
     * An ordinal outside 0 to size minus one makes the list lookup throw rather than return null.
     */
    public String getCategory(int ordinal) {
        return orderedKeys.get(ordinal);
    }


    public void toFile(Path path) throws IOException {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8))) {
            for (String label: orderedKeys) {
                out.println(label);
            }
        }
    }
}
