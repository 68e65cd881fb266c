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

/**
 * An add-in component to the name index and session management.  Given
 * a gazetteer in XML format and an index, process the gazetteer into the index.
 */
public class LoadIndexFromGazetteer implements ILoadIndexFromGazetteer {
    Logger logger = Logger.getLogger(getClass().getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(File xmlGazetteerFile, INameIndex index) throws NameIndexException, IOException {
        // The loader is closed when loading ends, whether it succeeds or throws.
        try (ServerLoader sl = XMLLoader.createMappedUTF8Loader(xmlGazetteerFile.getAbsolutePath())) {
            loadIntoIndex(index, sl);
        }
    }

    /**
     * Processes a gazetteer in XML format read from a stream into the index.
     * @param xmlGazetteer the XML gazetteer stream.
     * @param index the index to load into.
     * @throws NameIndexException when interaction with the name index fails
     * @throws IOException when reading the gazetteer fails
     */
    public void process(InputStream xmlGazetteer, INameIndex index) throws NameIndexException, IOException {
        try (ServerLoader sl = XMLLoader.createMappedUTF8Loader(xmlGazetteer)) {
            loadIntoIndex(index, sl);
        }
    }

    /**
     * Loads every entity and its names in one session and one commit. A NameIndexException
     * anywhere rolls back the whole load, so a gazetteer is never left partly committed. The
     * rollback runs before the session is closed.
     */
    private void loadIntoIndex(INameIndex index, ServerLoader sl)
            throws NameIndexException {
        ServerLoaderObjectReader serverLoaderReader = new ServerLoaderObjectReader(sl);
        try (INameIndexSession s = index.openSession()) {
            try {
                while (serverLoaderReader.hasNext()) {
                    Entity e = serverLoaderReader.nextEntity();
                    if (index.getDataModelFlags().isStoringEntities()) {
                        s.addEntity(e);
                    }

                    for (int nx = 0; nx < e.getNames().length; nx++) {
                        Name n = e.getNames()[nx];
                        // When entities are stored, each name's extra data is set to the empty
                        // string.
                        if (index.getDataModelFlags().isStoringEntities()) {
                            n.setExtra("");
                        }
                        // The entity UID and type are copied onto each name before it is added, so
                        // the indexed name can be linked back to its entity.
                        n.setEntityUID(e.getUID());
                        n.setEntityType(e.getEntityType());
                        try {
                            s.addName(n);
                        } catch (ImpossibleNameContentException e1) {
                            logger.log(Level.INFO, "Unable to add name " + n.getUID(), e1);
                            throw e1;
                        }
                    }
                }
                s.commit();
            } catch (NameIndexException nie) {
                s.rollback();
                throw nie;
            }
        }
    }
}
