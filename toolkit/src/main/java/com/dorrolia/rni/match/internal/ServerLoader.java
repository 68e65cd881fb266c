/*
 * A cursor over loadable entities with nested cursors. nextEntity moves to an entity, nextName
 * walks its names, and nextTransliteration walks the current name's transliterations. The getters
 * read the current record at each level, and the gazetteer getters describe the whole source.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;

public interface ServerLoader extends CloseableThrowsNothing {
    boolean nextName();
    boolean nextEntity();
    String entityUniqueID();
    String entityAssociatedData();
    int entityType();

    String nameName();
    String nameUniqueID();
    String nameLanguage();
    int nameScript();

    boolean nextTransliteration();
    String transliterationScheme();
    int transliterationScript();
    String transliterationData();

    boolean nameIsPrimary();    

    String gazetteerDescription();
    int gazetteerAllEntitiesType();
    int gazetteerAllEntitiesLanguage();
    int gazetteerAllEntitiesScript();
    String gazetteerFormat();

    @Override
    void close();
}
