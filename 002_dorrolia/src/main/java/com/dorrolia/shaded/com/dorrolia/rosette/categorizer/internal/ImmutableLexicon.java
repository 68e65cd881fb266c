/*
 * Wraps a MutableLexicon as a read-only Lexicon. Calls to lookup, lookupOrdinal and size go
 * straight to the wrapped lexicon, while add and both write overloads throw
 * UnsupportedOperationException.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

public final class ImmutableLexicon implements Lexicon {
    private final MutableLexicon lexicon;
 
    /**
     * @param path path to read the lexicon from
     * @param allowLookupByOrdinal true if lookupOrdinal is to be allowed.
     */
    public ImmutableLexicon(Path path, boolean allowLookupByOrdinal) throws IOException {
        // Reading happens in MutableLexicon's constructor, so any IOException from the file
        // reaches the caller unchanged.
        lexicon = new MutableLexicon(path, allowLookupByOrdinal);
    }
    
    /**
     * Keeps the given reference rather than copying it, so later changes made through that
     * MutableLexicon still show through this view.
     */
    public ImmutableLexicon(MutableLexicon lexicon) {
        this.lexicon = lexicon;
    }
    
    @Override
    public void add(Features features) {
        throw new UnsupportedOperationException("add not supported");
    }

    @Override
    public int lookup(String word) {
        return lexicon.lookup(word);
    }

    @Override
    public void write(Path path) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void write(Writer out) {
        throw new UnsupportedOperationException();
    }
    
    public String lookupOrdinal(int ordinal) {
        return lexicon.lookupOrdinal(ordinal);
    }
    
    @Override
    public int size() {
        return lexicon.size();
    }
}
