/*
 * Tests Vocabulary's IRI splitting and how it gathers the namespaces the archive counts as its
 * own, from the fixed EX base, the model's ex prefix and the namespaces of collection resources,
 * which archiveOwn then tests IRIs against.
 */
package info.evvizo.aip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.vocabulary.RDF;
import org.junit.jupiter.api.Test;

class VocabularyTest {

    @Test
    void splitsIris() {
        // The namespace runs up to and including the last '#' or '/', as MEMBER's '#' shows.
        assertEquals("https://evvizo.info/am#", Vocabulary.namespace(Vocabulary.MEMBER));
        assertEquals("http://a.org/x/", Vocabulary.namespace("http://a.org/x/y"));
        // An IRI ending in its separator has an empty local name, and one with neither '#' nor '/'
        // has no split point; both give null, while localName falls back to the whole IRI and
        // turns null into "".
        assertNull(Vocabulary.namespace("http://a.org/x/"));
        assertNull(Vocabulary.namespace("urn:x:y"));
        assertEquals("hasMemberAip", Vocabulary.localName(Vocabulary.MEMBER));
        assertEquals("urn:x:y", Vocabulary.localName("urn:x:y"));
        assertEquals("", Vocabulary.localName(null));
    }

    @Test
    void theArchiveOwnsItsBaseItsExPrefixAndItsAipNamespaces() {
        Model m = ModelFactory.createDefaultModel();
        m.setNsPrefix("ex", "https://archive.example/id/");
        m.createResource("https://aips.example/aip/1").addProperty(RDF.type, m.createResource(Vocabulary.AIC));
        Set<String> bases = Vocabulary.archiveBases(m);
        // List.copyOf keeps the set's iteration order, so this also pins the order: EX, then the
        // ex prefix, then AIC namespaces.
        assertEquals(List.of(Vocabulary.EX, "https://archive.example/id/", "https://aips.example/aip/"),
                List.copyOf(bases));
        // Another IRI under a gathered base counts as the archive's, even though nothing in the
        // model names it.
        assertTrue(Vocabulary.archiveOwn(bases, "https://aips.example/aip/2"));
        assertFalse(Vocabulary.archiveOwn(bases, "https://elsewhere.example/aip/2"));
        assertFalse(Vocabulary.archiveOwn(bases, null));
        // With no model, EX alone is still returned.
        assertEquals(Set.of(Vocabulary.EX), Vocabulary.archiveBases(null));
    }
}
