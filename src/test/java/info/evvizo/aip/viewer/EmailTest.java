/*
 * Serves two mail AIPs, whose messages reply to each other, through Served and fetches its pages
 * over HTTP. s.id turns an AIP IRI into the id the viewer uses in its paths. The tests cover
 * recognising a message by media type or file name, and the message page and its thread across
 * AIPs. They also cover the part of an XFDU package that holds a message, and an HTML body kept
 * apart under its own policy. Attachments fetched by number and a person page listing one
 * address's messages complete the set.
 */
package info.evvizo.aip.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The e-mail pages, over two AIPs whose messages reply to each other. */
class EmailTest {

    /**
     * These are percent-encoded data-object IRIs for query strings; the pages write the same IRIs
     * unencoded in their links, as the assertions show.
     */
    private static final String ONE = "http%3A%2F%2Fexample.org%2Farchive%2Fdo-one";
    private static final String TWO = "http%3A%2F%2Fexample.org%2Farchive%2Fdo-two";

    @TempDir
    Path dir;

    @Test
    void isMessageByMediaTypeOrFileName() {
        Model m = ModelFactory.createDefaultModel();
        String im = "http://ontology.oais.info/im/";
        // The media type is matched after trimming, ignoring case and the charset parameter.
        Resource typed = m.createResource("urn:x:a").addProperty(m.createProperty(im + "mediaType"), " MESSAGE/rfc822 ; charset=utf-8");
        // The storage location's file name matches by its .eml ending, whatever its case.
        Resource named = m.createResource("urn:x:b").addProperty(m.createProperty(im + "hasStorageLocation"), m.createResource("http://relative.invalid/mail/A.EML"));
        // Here the name only contains ".eml" before ".txt" and the type is text/plain, so neither
        // rule matches.
        Resource other = m.createResource("urn:x:c").addProperty(m.createProperty(im + "mediaType"), "text/plain")
                .addProperty(m.createProperty(im + "hasStorageLocation"), m.createResource("http://relative.invalid/a.eml.txt"));
        assertTrue(Catalogue.isMessage(typed));
        assertTrue(Catalogue.isMessage(named));
        assertFalse(Catalogue.isMessage(other));
    }

    @Test
    void emailPageShowsTheMessageAndItsThreadAcrossAips() throws Exception {
        // Served is closed by try-with-resources, which stops it after the test.
        try (Served s = new Served(Served.mail(dir))) {
            String one = s.id("urn:aip:one"), two = s.id("urn:aip:two");
            // The AIP page lists its message; the message's record links to the same page.
            String aip = s.get("/aip/" + one).body();
            String page = "/aip/" + one + "/email?iri=" + ONE;
            assertTrue(aip.contains("href=\"/aip/" + one + "/email?iri=http://example.org/archive/do-one\">Hello</a>"), aip);
            assertTrue(s.get("/aip/" + one + "/object?iri=http%3A%2F%2Fexample.org%2Farchive%2Fci-one").body()
                    .contains("href=\"" + page + "\""));
            String hello = s.get(page).body();
            assertTrue(hello.contains("<h1>Hello</h1>") && hello.contains("Hello Bob, the roses are out."), hello);
            assertTrue(hello.contains("href=\"/person?address=alice@example.org\">Alice Example</a>"), hello);
            // The first message has a plain-text body shown in the page, so no iframe appears.
            assertTrue(hello.contains("Record one</a>") && !hello.contains("<iframe"), hello);
            // The thread reaches the reply in the other AIP.
            assertTrue(hello.contains("href=\"/aip/" + two + "/email?iri=http://example.org/archive/do-two\">Re: Hello</a>"), hello);
            String reply = s.get("/aip/" + two + "/email?iri=" + TWO).body();
            // The reply's HTML body is not inlined; it is loaded in an empty-sandbox iframe from
            // the /email/html route.
            assertTrue(reply.contains("<iframe class=\"body\" sandbox=\"\"") && reply.contains("src=\"/aip/" + two + "/email/html?iri="), reply);
            assertTrue(reply.contains("/attachment?iri=http://example.org/archive/do-two&amp;n=1\">list.txt</a>"), reply);
            assertTrue(reply.contains("carol@example.org") && reply.contains(">Hello</a>"), reply);
            // A request without iri is rejected with 400, and an IRI that names no message gives
            // 404.
            assertEquals(400, s.get("/aip/" + one + "/email").statusCode());
            assertEquals(404, s.get("/aip/" + one + "/email?iri=urn%3Ax%3Anothing").statusCode());
        }
    }

    @Test
    void emailPageSaysWhichPartOfAnXfduPackageHoldsTheMessage() throws Exception {
        try (Served s = new Served(Served.xfdu(dir))) {
            // The first open AIP in the library is the XFDU package, and Graphs.enc encodes its
            // data-object IRI for the query.
            OpenAip a = s.library.all().get(0);
            String aip = s.get("/aip/" + a.id()).body();
            assertTrue(aip.contains("An XFDU package") && aip.contains("has no repID"), aip);
            String page = s.get("/aip/" + a.id() + "/email?iri=" + Graphs.enc(a.aip() + "/do1")).body();
            // The package part's name is shown with its apostrophe HTML-escaped.
            assertTrue(page.contains("<dt>In the package</dt><dd>Alice&#39;s letters</dd>"), page);
        }
    }

    @Test
    void htmlBodyHasItsOwnPolicyAndItsPictures() throws Exception {
        try (Served s = new Served(Served.mail(dir))) {
            HttpResponse<String> html = s.get("/aip/" + s.id("urn:aip:two") + "/email/html?iri=" + TWO);
            // The policy forbids everything except inline styles and data: images and fonts,
            // blocks form posts and framing by other origins, and sandboxes the response.
            assertEquals("default-src 'none'; img-src data:; style-src 'unsafe-inline'; font-src data:; form-action 'none'; "
                    + "frame-ancestors 'self'; sandbox", html.headers().firstValue("Content-Security-Policy").orElseThrow());
            // The same policy is also written into the body itself, ending at form-action.
            assertTrue(html.body().contains("font-src data:; form-action 'none'\">"), html.body());
            assertTrue(html.body().contains("<img src=\"data:image/png;base64,iVBORw0KGgo"), html.body());
            // The first message has no HTML body, so this route gives 404 for it.
            assertEquals(404, s.get("/aip/" + s.id("urn:aip:one") + "/email/html?iri=" + ONE).statusCode());
        }
    }

    @Test
    void attachmentDownloadsItsBytes() throws Exception {
        try (Served s = new Served(Served.mail(dir))) {
            String at = "/aip/" + s.id("urn:aip:two") + "/attachment?iri=" + TWO + "&n=";
            // Attachments are numbered from 1; the response carries the part's own type and a
            // download disposition with its file name.
            HttpResponse<byte[]> one = s.bytes(at + "1");
            assertArrayEquals("Roses, tulips.".getBytes(StandardCharsets.UTF_8), one.body());
            assertEquals("text/plain", one.headers().firstValue("Content-Type").orElseThrow());
            assertEquals("attachment; filename=\"list.txt\"", one.headers().firstValue("Content-Disposition").orElseThrow());
            // 2 is past the only attachment; 0 and a non-number are also not found.
            for (String n : List.of("2", "0", "x"))
                assertEquals(404, s.get(at + n).statusCode(), n);
        }
    }

    @Test
    void personPageListsTheirMessagesOldestFirst() throws Exception {
        try (Served s = new Served(Served.mail(dir))) {
            // The address matches whatever its case, and the messages from both AIPs are listed,
            // the earlier one first.
            String page = s.get("/person?address=Alice%40Example.org").body();
            int hello = page.indexOf(">Hello</a>"), reply = page.indexOf(">Re: Hello</a>");
            assertTrue(hello > 0 && reply > hello, page);
            assertTrue(page.contains(">Letters one</a>") && page.contains(">Letters two</a>"), page);
            // A request without an address is rejected with 400.
            assertEquals(400, s.get("/person").statusCode());
        }
    }
}
