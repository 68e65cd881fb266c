package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All of the possible categories that a {@link Categorizer} is able to
 * produce.
 */
public class Categories {
    private static final Logger LOG = LoggerFactory.getLogger(Categories.class);

    private final Map<String, Integer> map;
    private final List<String> orderedKeys;

    /**
     * The two arguments must agree: map gives each key's index in orderedKeys.
     */
    Categories(Map<String, Integer> map, ImmutableList<String> orderedKeys) {
        this.map = map;
        this.orderedKeys = orderedKeys;
    }

    Categories() {
        this.map = Maps.newHashMap();
        this.orderedKeys = Lists.newArrayList();
    }

    /**
     * Duplicates are ignored, so the first occurrence fixes the ordinal; ordinals are dense from 0
     * in insertion order.
     */
    void add(String category) {
        if (!this.map.containsKey(category)) {
            this.map.put(category, this.orderedKeys.size());
            this.orderedKeys.add(category);
        }
    }

    /**
     * Create {@link Categories} from the contents of a UTF-8 encoded categories
     * file.
     * 
     * @param path the path of the file to read
     * @return A {@link Categories} instance containing the categories from the
     *         file
     * @throws IOException
     */
    public static Categories fromPath(Path path) throws IOException {
    	try (BufferedReader br = Files.newBufferedReader(path, Charsets.UTF_8)) {
    		return fromReader(br);
    	}
    }

    /**
     * Create {@link Categories} from a generic {@link Reader}.
     * 
     * @param in the {@link Reader} to draw contents from
     * @return A {@link Categories} instance containing the categories found in the input
     */
    public static Categories fromReader(Reader in) throws IOException {
    	Categories categories = new Categories();
    	    
    	// Closes the caller's Reader as well.
    	try (BufferedReader br = new BufferedReader(in)) {
    		String line;
    		while ((line = br.readLine()) != null) {
    			// Only the first tab-separated field names the category; other fields are dropped.
    			// A line without a tab yields itself, and an empty line adds the empty string as a
    			// category.
    			String[] fields = line.split("\\t");

    			categories.add(fields[0]);
    		}
    	}
    	
    	return categories;
    }

    /**
     * All of the categories contained in the model, in ordinal order.
     * 
     * @return a List of category names
     */
    public List<String> getCategories() {
        // Returns the internal list itself, not a copy.
        return this.orderedKeys;
    }

    /**
     * Get the ordinal of a category.
     * 
     * @param category the name of a category
     * @return the ordinal of the category
     * @throws RosetteRuntimeException thrown if the category is not present in the model
     */
    public int getOrdinal(String category) {
        // The category name goes only to the debug log; the exception message omits it.
        if (!this.map.containsKey(category)) {
            String msg = String.format("Category '%s' not found", category);
            LOG.debug(msg);
            throw new RosetteRuntimeException("Category not found");
        }
        return this.map.get(category);
    }

    /**
     * Get the category that corresponds to the given ordinal.
     * 
     * @param ordinal the ordinal for which to retrieve the category name
     * @return the category name at the ordinal
     */
    public String getCategory(int ordinal) {
        // Throws IndexOutOfBoundsException for an ordinal outside 0 to size minus 1.
        return this.orderedKeys.get(ordinal);
    }

    /**
     * Write out the categories to a UTF-8 encoded text file, one per line,
     * in ordinal order.
     * 
     * @param path the {@link Path} to write the file to; this will overwrite any existing file
     * @throws IOException
     */
    public void toFile(Path path) throws IOException {
        // Writes only names, so fromPath on this file rebuilds the same ordinals.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(path, Charsets.UTF_8))) {
        	for (String label: this.orderedKeys) {
        		out.println(label);
        	}
        }
    }

}
