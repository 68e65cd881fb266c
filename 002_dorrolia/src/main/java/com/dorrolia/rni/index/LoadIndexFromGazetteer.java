/*
 * Loads an XML gazetteer, given as a file path or an input stream, into an INameIndex. Both
 * process overloads run the same loop: a UTF-8 loader feeds a ServerLoaderObjectReader, which
 * yields entities one at a time. Each entity's names are added through a single session, and the
 * whole load is committed once at the end. If a NameIndexException escapes, the session is rolled
 * back and the exception is rethrown. Entities themselves are written only when the index's data
 * model flags say entities are stored.
 */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.ServerLoader;
import com.dorrolia.rni.match.internal.ServerLoaderObjectReader;
import com.dorrolia.rni.match.internal.XMLLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadIndexFromGazetteer implements ILoadIndexFromGazetteer {

    /**
     * Used only to record the UID of a name that fails with ImpossibleNameContentException before
     * that exception is rethrown.
     */
    Logger logger;

    public LoadIndexFromGazetteer() {
        this.logger  = Logger.getLogger(getClass().getName());
    }

    @SuppressWarnings("checkstyle:magicNumber")
    @Override
    public void process(File xmlGazetteerFile, INameIndex index) throws NameIndexException, IOException{
        // The nested try-with-resources blocks close the session first and the loader after it, on
        // success and on failure alike.
        try (ServerLoader loader  = XMLLoader.createMappedUTF8Loader(xmlGazetteerFile.getAbsolutePath())) {
            ServerLoaderObjectReader reader = new ServerLoaderObjectReader(loader);
            // One session covers the whole load, so every add stays pending until the single
            // commit below.
            try (INameIndexSession session = index.openSession()) {
                try {
                    while (reader.hasNext()) {
                        Entity entity = reader.nextEntity();

                        // The flags are read from the index for each entity, so entities are
                        // written only when isStoringEntities is true.
                        if (index.getDataModelFlags().isStoringEntities()) {
                            session.addEntity(entity);
                        }
                        //Store names for each entity:
                        for (int i = 0; i < entity.getNames().length; i++) {
                            Name name = entity.getNames()[i];
                            if (index.getDataModelFlags().isStoringEntities()) {
                                // When entities are stored, each name's extra is overwritten with
                                // the empty string, so any extra value from the gazetteer is
                                // dropped.
                                name.setExtra("");
                            }
                            // Each name is stamped with its owning entity's UID and type before
                            // insertion.
                            name.setEntityUID(entity.getUID());
                            name.setEntityType(entity.getEntityType());
                            try{
                                session.addName(name);
                            }
                            catch(ImpossibleNameContentException ex){
                                logger.log(Level.INFO, "Unable to add name "+name.getUID(), ex);
                                // Rethrowing means one name that cannot be added ends the whole
                                // load, which then reaches the rollback below.
                                throw ex;
                            }
                        }
                    }
                    // This is reached only after the reader is exhausted with no exception, so a
                    // partial load is never committed here.
                    session.commit();
                } catch (NameIndexException ex) {
                    // Pending adds are undone, and then the original exception is rethrown to the
                    // caller.
                    session.rollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Same sequence as the file overload, except that the loader reads from the given stream.
     */
    public void process(InputStream xmlGazetteer, INameIndex index) throws NameIndexException, IOException {
        try (ServerLoader loader = XMLLoader.createMappedUTF8Loader(xmlGazetteer)) {
            ServerLoaderObjectReader reader = new ServerLoaderObjectReader(loader);
            try (INameIndexSession session = index.openSession()) {

                try {
                    while (reader.hasNext()) {
                        Entity entity = reader.nextEntity();

                        if (index.getDataModelFlags().isStoringEntities()) {
                            session.addEntity(entity);
                        }
                        //Store names for each entity:
                        for (int i = 0; i < entity.getNames().length; i++) {
                            Name name = entity.getNames()[i];
                            if (index.getDataModelFlags().isStoringEntities()) {
                                name.setExtra("");
                            }
                            name.setEntityUID(entity.getUID());
                            name.setEntityType(entity.getEntityType());
                            try {
                                session.addName(name);
                            } catch (ImpossibleNameContentException ex) {
                                logger.log(Level.INFO, "Unable to add name " + name.getUID(), ex);
                                throw ex;
                            }
                        }
                    }
                    session.commit();
                } catch (NameIndexException ex) {
                    session.rollback();
                    throw ex;
                }
            }
        }
    }
}
