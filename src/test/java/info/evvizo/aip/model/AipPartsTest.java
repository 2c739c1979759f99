/*
 * Tests AipParts over small Turtle graphs. parts walks from a package IRI to its parts and records
 * which information kinds each lacks. reasons turns that into "<local name> has no <kind>"
 * sentences, and componentReason recognises a sentence of that shape.
 */
package info.evvizo.aip.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.junit.jupiter.api.Test;

class AipPartsTest {

    /**
     * The prefixes are prepended to every body and no base is given, so all IRIs come from these
     * prefixes and ex: matches the IRIs handed to parts.
     */
    private static Model turtle(String body) {
        Model m = ModelFactory.createDefaultModel();
        m.read(new StringReader("""
                @prefix im: <http://ontology.oais.info/im/> .
                @prefix am: <https://evvizo.info/am#> .
                @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
                @prefix ex: <http://example.org/archive/> .
                """ + body), null, "TURTLE");
        return m;
    }

    @Test
    void eachPartSaysWhatItLacks() {
        // A composite's part that is interpreted using something gives its CI Representation
        // Information; a CI with no data object lacks both; a collection needs no CI of its own.
        Model m = turtle("""
                ex:aic a am:ArchivalInformationCollection ; im:delimitedBy ex:p ; im:describedBy ex:d ;
                  im:hasContentInformation ex:ci-1, ex:ci-2 .
                ex:ci-1 rdfs:label "Letters" ; im:hasDataObject ex:whole .
                ex:whole am:hasDataObjectPart ex:page .
                ex:page im:interpretedUsing ex:ri .
                """);
        // aic has packaging and a description but no PDI, and ci-1 is covered through its part's
        // interpretedUsing; only ci-2 lacks both a data object and representation information.
        assertEquals(List.of("aic has no Preservation Description Information",
                "ci-2 has no Data Object", "ci-2 has no Representation Information"),
                AipParts.reasons(AipParts.parts(m, "http://example.org/archive/aic")));
        // An IRI with no statements lacks all four package kinds, in this order.
        assertEquals(List.of("Content Information", "Preservation Description Information",
                        "Packaging Information", "Package Description"),
                AipParts.parts(turtle(""), "http://example.org/archive/aip").get(0).lacks());

        assertTrue(AipParts.componentReason("ci-2 has no Data Object"));
        // The phrase needs a non-empty part name before " has no ".
        assertFalse(AipParts.componentReason(" has no Data Object"));
        // The phrase also needs a kind the checklist knows.
        assertFalse(AipParts.componentReason("ci-2 has no review"));
    }
}
