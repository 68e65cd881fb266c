package com.dorrolia.rni.index.internal;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexStoreException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuceneNameIndexStoreTest {

    @Test
    void anIndexOfVersion1Point2IsRefusedByVersion1Point20(@TempDir Path dir) throws Exception {
        String index = dir.resolve("index").toString();
        String libraryVersion = AbstractLuceneIndexStore.getVersion();
        try {
            AbstractLuceneIndexStore.setVersion("1.2");
            LuceneNameIndexStore.create(index, new IndexStoreDataModelFlags()).close();
            AbstractLuceneIndexStore.setVersion("1.20.0");
            NameIndexStoreException e = assertThrows(NameIndexStoreException.class, () -> LuceneNameIndexStore.open(index));
            assertTrue(e.getMessage().startsWith("Missing or incorrect version tag"), e.getMessage());
        } finally {
            AbstractLuceneIndexStore.setVersion(libraryVersion);
        }
    }
}
