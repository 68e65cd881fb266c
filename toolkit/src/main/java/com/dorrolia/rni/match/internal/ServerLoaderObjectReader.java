/*
 * Turns the flat cursor calls of a ServerLoader into whole Entity objects. It reads one entity
 * ahead: the constructor loads the first, and each nextEntity call hands back the buffered entity
 * and then loads the next. hasNext therefore only reports whether the buffer holds an entity. An
 * entity's fields are read before its names, and each name's transliterations are drained before
 * the next name.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.Transliteration;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;

public class ServerLoaderObjectReader {
    private ServerLoader loader;
    /**
     * True while nextEntityToReturn holds an entity that has not yet been handed out.
     */
    private boolean anotherEntityAvailable;
    private Entity nextEntityToReturn;

    public ServerLoaderObjectReader(ServerLoader loader) {
        this.loader = loader;
        loadNextEntity();
    }

    private void loadNextEntity() {
        // At the end of input the buffer is cleared, so a further nextEntity call returns null.
        if (!loader.nextEntity()) {
            anotherEntityAvailable = false;
            nextEntityToReturn = null;
            return;
        }

        nextEntityToReturn = new Entity();
        anotherEntityAvailable = true;
        nextEntityToReturn.setAssociatedData(loader.entityAssociatedData());
        nextEntityToReturn.setEntityType(loader.entityType());
        nextEntityToReturn.setUID(loader.entityUniqueID());

        List<Name> names = new ArrayList<>();
        while (loader.nextName()) {
            LanguageCode nameLanguage = LanguageCode.lookupByISO639(loader.nameLanguage());
            ISO15924 nameScript = ISO15924.lookupByNumeric(loader.nameScript());
            Name n = NameBuilder.data(loader.nameName()).language(nameLanguage).script(nameScript).build();

            n.setUID(loader.nameUniqueID());
            n.setPrimary(loader.nameIsPrimary());
            // Each name carries its entity's associated data as its extra.
            n.setExtra(nextEntityToReturn.getAssociatedData());
            names.add(n);

            List<Transliteration> xlits = new ArrayList<>();
            // These transliterations belong to the name just read, so this loop must finish before
            // loader.nextName is called again.
            while (loader.nextTransliteration()) {
                Transliteration x = new Transliteration(TransliterationScheme.getObjectByName(loader.transliterationScheme()),
                                                        ISO15924.lookupByNumeric(loader.transliterationScript()),
                                                        loader.transliterationData());
                xlits.add(x);
            }
            n.setTransliterations(xlits.toArray(new Transliteration[0]));
        }

        nextEntityToReturn.setNames(names.toArray(new Name[0]));
    }

    public boolean hasNext() {
        return anotherEntityAvailable;
    }



    /**
     * The buffer is refilled before returning, so the loader already sits on the following entity
     * when the caller receives this one.
     */
    public Entity nextEntity() {
        Entity r = nextEntityToReturn;
        loadNextEntity();
        return r;
    }
}
