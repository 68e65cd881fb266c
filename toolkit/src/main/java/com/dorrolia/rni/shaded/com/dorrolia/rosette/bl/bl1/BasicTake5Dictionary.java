/*
 * Holds a language and a dictionary file path, both set through setters; initialize loads the
 * dictionary at that path through MappedTake5Cache under the name "main", so the path must be set
 * before initialize is called.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;

public class BasicTake5Dictionary {

    /**
     * Stays null until initialize runs, so subclasses that read it need initialize called first.
     */
    protected Take5Dictionary dictionary;

    protected LanguageCode language;

    private Path dictionaryFile;

    public void initialize() throws RosetteException {
        dictionary = MappedTake5Cache.getMappedTake5Dictionary(dictionaryFile, "main");
    }

    protected LanguageCode getLanguage() {
        return language;
    }

    public void setLanguage(LanguageCode language) {
        this.language = language;
    }

    public Path getDictionaryFile() {
        return dictionaryFile;
    }

    public void setDictionaryFile(Path dictionaryFile) {
        this.dictionaryFile = dictionaryFile;
    }
}
