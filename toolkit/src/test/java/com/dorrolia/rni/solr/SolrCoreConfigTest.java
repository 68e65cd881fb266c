/*
 * Copies the shipped Solr configuration into a temp home and loads it in an embedded container
 * with the licence cache forced valid. Schema checks confirm the name field type and its generated
 * sub-fields, and chain and component checks confirm the plug-in classes are registered. Indexing
 * and querying through EmbeddedSolrServer then confirm that the name field parses its input and
 * hands good names on to the normaliser. The container is shut down and the licence override reset
 * in finally, whatever fails.
 */
package com.dorrolia.rni.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.rni.index.internal.CachedLicence;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.schema.IndexSchema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The core configuration shipped in solr/ at the repository's root, in an embedded Solr 4.10.4.
 */
class SolrCoreConfigTest {

    /**
     * Builds a document with just an id and a name, the name being the field under test.
     */
    private static SolrInputDocument doc(String id, String name) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", id);
        doc.addField("name", name);
        return doc;
    }

    @Test
    void shippedCoreLoadsThePlugInAndItsNameFieldChecksNames(@TempDir Path dir) throws Exception {
        // The shipped config is the solr folder beside the directory named by bt.root, so the test
        // cannot run without that property.
        Path shipped = Path.of(System.getProperty("bt.root"), "..", "solr").normalize();
        Path home = dir.resolve("solr");
        // Files.walk lists each directory before its contents, so copying in that order creates
        // every directory before its files land in it; the shipped files themselves stay
        // untouched.
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, home.resolve(shipped.relativize(f).toString()));
            }
        }
        // A far-future expiry lets licence-gated plug-in code run during load and requests.
        CachedLicence.rniValidUntil(new Date(Long.MAX_VALUE));
        CoreContainer cores = new CoreContainer(home.toString());
        try {
            cores.load();
            // getCore throws the core's load failure; a load that ends in an Error leaves no core
            try (SolrCore core = cores.getCore("names")) {
                // Closing the core at the end of the block releases the reference getCore took,
                // and a null core fails this assertion before anything else runs.
                assertNotNull(core, "no core");
                IndexSchema schema = core.getLatestSchema();
                assertInstanceOf(NameField.class, schema.getFieldType("name"));
                // sub-fields of the name field: the stored name, the real-world ids, a date key
                assertTrue(schema.getField("name__bt_rni_name_store").stored());
                assertTrue(schema.getField("name__bt_rni_name_real_world_id").multiValued());
                assertTrue(schema.getField("name__bt_rni_date_year").indexed());
                // Only the first two factories of the rni chain are compared, in order:
                // multi-value handling before name indexing.
                assertEquals(List.of(MultiValueNameUpdateRequestProcessorFactory.class, NameIndexingUpdateRequestProcessorFactory.class),
                        Stream.of(core.getUpdateProcessingChain("rni").getFactories()).limit(2).map(Object::getClass).toList());
                assertInstanceOf(NameIndexingQueryComponent.class, core.getSearchComponent("rniQuery"));
                assertInstanceOf(NameIndexingRescoreComponent.class, core.getSearchComponent("rniRescore"));
                assertInstanceOf(NameMatchValueSourceParser.class, core.getValueSourceParser("rniMatch"));
            }
            // The server shares the loaded container, so the schema and chains checked above serve
            // these requests.
            EmbeddedSolrServer solr = new EmbeddedSolrServer(cores, "names");
            // The name contains a backslash before S, which the name parser rejects as an illegal
            // escape sequence.
            SolrException bad = assertThrows(SolrException.class, () -> solr.add(doc("1", "John\\Smith")));
            assertTrue(bad.getMessage().contains("Badly formatted name string.  Illegal \\ sequence."), bad.getMessage());
            // a good name goes on to the name normaliser, whose blanked literals stop it
            Throwable good = assertThrows(Throwable.class, () -> solr.add(doc("2", "John Smith~language=eng,languageOfOrigin=eng")));
            // The cause chain is walked because the message may sit on any wrapped cause, and
            // String.valueOf copes with causes that have no message.
            assertTrue(Stream.iterate(good, Objects::nonNull, Throwable::getCause)
                    .anyMatch(t -> String.valueOf(t.getMessage()).contains("Parameter not found: ")), good::toString);
            // the two-pass search reads a match-all or nested query without a cast failure and goes on to the normaliser too
            for (String q : List.of("*:*", "(id:1 OR id:2) AND id:3")) {
                Throwable rni = assertThrows(Throwable.class, () -> solr.query(new SolrQuery(q).setRequestHandler("/rni")));
                assertTrue(Stream.iterate(rni, Objects::nonNull, Throwable::getCause)
                        .anyMatch(t -> String.valueOf(t.getMessage()).contains("Parameter not found: ")), rni::toString);
            }
        } finally {
            cores.shutdown();
            // This runs even when an assertion fails, so no core stays open and the static licence
            // expiry does not leak into other tests.
            CachedLicence.rniValidUntil(null);
        }
    }
}
