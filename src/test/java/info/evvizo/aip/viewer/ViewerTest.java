/*
 * Drives each viewer page over HTTP through Served: the home list, AIP and object pages,
 * checklists, uploads, closing, language, quitting and static files. Most tests open the letters
 * bag built here, sometimes with the collection or XFDU fixtures. Responses are checked by status,
 * headers and fragments of markup. Posts that change state carry the server's key, and one test
 * shows a post without it is refused.
 */
package info.evvizo.aip.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.evvizo.aip.Bags;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer's pages, through a started server with the real Viewer and Library. */
class ViewerTest {

    /**
     * 64 hex digits, the length of a SHA-256 digest in hex. The AIP page is expected to fold it to
     * its first 8 and last 6 digits.
     */
    private static final String DIGEST = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

    @TempDir
    Path dir;

    /** The AIP of {@link Bags#AIP} at {@code urn:aip:letters}, with a digest among its fixity values. */
    private Path letters() throws Exception {
        // The extra triple adds the digest, with its sha256: prefix, to the model.
        String model = Bags.AIP.formatted("urn:aip:letters") + "ex:f rdfs:comment \"sha256:" + DIGEST + "\" .\n";
        return Bags.folder(dir, "letters", Map.of("data/aip.ttl", model, "data/letters/hello.txt", "Hello.\n"),
                "External-Identifier: urn:aip:letters", "Bagging-Date: 2026-01-02");
    }

    @Test
    void homeListsTheOpenAipsAndWhatDidNotOpen() throws Exception {
        // The second path does not exist. It still lets the server start, and the page is expected
        // to list it by name with its error.
        try (Served s = new Served(letters(), dir.resolve("missing.zip"))) {
            HttpResponse<String> home = s.get("/");
            assertEquals(200, home.statusCode());
            String page = home.body();
            assertTrue(page.contains("href=\"/aip/" + s.id("urn:aip:letters") + "\">Letters of A. Writer</a>"), page);
            assertTrue(page.contains("<td>letters</td>") && page.contains("Archival Information Unit"), page);
            assertTrue(page.contains("missing.zip: "), page);
            // The Open control holds the key for its upload; the forms carry it too.
            assertTrue(page.contains("id=\"open-file\" data-key=\"" + s.server.key() + "\""), page);
            assertTrue(page.contains("name=\"key\" value=\"" + s.server.key() + "\""), page);
            // The page carries its script messages as JSON, templates with {0} placeholders
            // included.
            assertTrue(page.contains("\"opening\":\"Opening {0}"), page);
            assertEquals(404, s.get("/nowhere").statusCode());
        }
    }

    @Test
    void aipPageShowsTheAipAndItsCollection() throws Exception {
        try (Served s = new Served(letters(), Served.collection(dir))) {
            String page = s.get("/aip/" + s.id("urn:aip:letters")).body();
            assertTrue(page.contains("<h1>Letters of A. Writer</h1>") && page.contains("Bag: letters"), page);
            assertTrue(page.contains("<dt>Bagging-Date</dt><dd>2026-01-02</dd>"), page);
            // The PDI's fixity, its digest folded with the full value kept; the content
            // information linked to its object page.
            assertTrue(page.contains("<details class=\"hash\"><summary title=\"" + DIGEST + "\"><code>sha256:9f86d081…f00a08</code>"), page);
            assertTrue(page.contains("/object?iri=http%3A%2F%2Fexample.org%2Farchive%2Fci-1\""), page);
            assertTrue(page.contains("action=\"/aip/" + s.id("urn:aip:letters") + "/close\""), page);
            String aic = s.get("/aip/" + s.id("urn:aip:aic")).body();
            assertTrue(aic.contains("href=\"/aip/" + s.id("urn:aip:member") + "\">Letters of A. Writer</a>"), aic);
            // A member that no open AIP has is shown by its IRI and marked as not open.
            assertTrue(aic.contains("<code>urn:aip:absent</code>") && aic.contains("not open"), aic);
            // An unknown id and an unknown page under a known AIP both answer 404.
            assertEquals(404, s.get("/aip/a99").statusCode());
            assertEquals(404, s.get("/aip/" + s.id("urn:aip:aic") + "/nothing").statusCode());
        }
    }

    @Test
    void objectPageIsReachedFromTheAipPage() throws Exception {
        try (Served s = new Served(letters())) {
            String id = s.id("urn:aip:letters");
            // Takes the link the AIP page itself offers for ci-1 and follows it, instead of
            // building the URL.
            Matcher link = Pattern.compile("href=\"(/aip/" + id + "/object\\?iri=[^\"]*ci-1)\"").matcher(s.get("/aip/" + id).body());
            assertTrue(link.find());
            HttpResponse<String> object = s.get(link.group(1));
            assertEquals(200, object.statusCode());
            String page = object.body();
            assertTrue(page.contains("<h1>The letters</h1>") && page.contains("ContentInformation"), page);
            // Its data object, and the AIP pointing at it.
            assertTrue(page.contains(">hello.txt</a>") && page.contains("<dt>hasContentInformation</dt>"), page);
            assertTrue(page.contains(">Letters of A. Writer</a>"), page);
            // The object page needs an iri parameter and answers 400 without one.
            assertEquals(400, s.get("/aip/" + id + "/object").statusCode());
        }
    }

    @Test
    void checklistInThreeFormsOr404WithoutOne() throws Exception {
        try (Served s = new Served(letters(), Served.xfdu(dir))) {
            String at = "/aip/" + s.id("urn:aip:letters") + "/checklist";
            HttpResponse<String> html = s.get(at);
            assertEquals(200, html.statusCode());
            assertTrue(html.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
            // The report, in a page of the viewer's.
            assertTrue(html.body().contains("<h1>AIP checklist</h1>") && html.body().contains("action=\"/quit\""), html.body());
            HttpResponse<String> json = s.get(at + "?format=json");
            // The JSON form is sent as an attachment named after the bag.
            assertTrue(json.body().contains("\"bag\" : \"letters\""), json.body());
            assertEquals("attachment; filename=\"letters-checklist.json\"", json.headers().firstValue("Content-Disposition").orElseThrow());
            HttpResponse<byte[]> pdf = s.bytes(at + "?format=pdf");
            assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElseThrow());
            // The PDF body begins with the %PDF- header.
            assertEquals("%PDF-", new String(pdf.body(), 0, 5, StandardCharsets.US_ASCII));
            // The AIP page gives the verdict and links the checklist; an XFDU package has none.
            String page = s.get("/aip/" + s.id("urn:aip:letters")).body();
            assertTrue(page.contains("class=\"verdict") && page.contains("href=\"" + at + "?format=pdf\""), page);
            // Packages open in the order given, so index 1 is the XFDU package, which has no
            // report and so no checklist.
            OpenAip xfdu = s.library.all().get(1);
            assertEquals(404, s.get("/aip/" + xfdu.id() + "/checklist").statusCode());
        }
    }

    @Test
    void uploadOpensTheBagAndAnswersItsPage() throws Exception {
        Path third = Bags.zip(Bags.aip(dir, "third", "urn:aip:third"), dir.resolve("third.zip"));
        try (Served s = new Served()) {
            HttpResponse<String> opened = s.upload("some/folder/third.zip", Files.readAllBytes(third));
            // The answer body is the path of the opened AIP's page, which the page script can then
            // go to.
            assertEquals("/aip/" + s.id("urn:aip:third"), opened.body());
            // Saved under its base name, in a folder of its own.
            Path saved = s.library.all().get(0).file();
            assertEquals("third.zip", saved.getFileName().toString());
            assertTrue(s.get(opened.body()).body().contains("Letters of A. Writer"));
            // An upload that fails to open answers the home path, where it is listed by name among
            // the problems.
            assertEquals("/", s.upload("junk.zip", "not a zip".getBytes(StandardCharsets.UTF_8)).body());
            assertTrue(s.get("/").body().contains("junk.zip: "));
        }
    }

    @Test
    void closeTakesAFormWithTheKey() throws Exception {
        try (Served s = new Served(letters())) {
            String id = s.id("urn:aip:letters");
            // A form without the key is refused with 403 and closes nothing.
            assertEquals(403, s.post("/aip/" + id + "/close", false).statusCode());
            HttpResponse<String> closed = s.post("/aip/" + id + "/close", true);
            // It answers 303 and sends the browser home. The AIP is gone from the library and its
            // page answers 404.
            assertEquals(303, closed.statusCode());
            assertEquals("/", closed.headers().firstValue("Location").orElseThrow());
            assertTrue(s.library.all().isEmpty());
            assertEquals(404, s.get("/aip/" + id).statusCode());
        }
    }

    @Test
    void languageSetsTheCookieAndGoesBackOnlyToALocalPath() throws Exception {
        try (Served s = new Served()) {
            HttpResponse<String> set = s.post("/language", true, "language", "de", "back", "/aip/a1?iri=x");
            assertEquals(303, set.statusCode());
            assertEquals("/aip/a1?iri=x", set.headers().firstValue("Location").orElseThrow());
            assertEquals(ViewerServer.LANGUAGE_COOKIE + "=de; Path=/; SameSite=Strict",
                    set.headers().firstValue("Set-Cookie").orElseThrow());
            // Protocol-relative, backslash, absolute and header-splitting targets all fall back to
            // the home path.
            for (String back : new String[] { "//elsewhere.example/", "/\\elsewhere.example", "https://elsewhere.example/", "/a\r\nX: y" })
                assertEquals("/", s.post("/language", true, "language", "de", "back", back)
                        .headers().firstValue("Location").orElseThrow(), back);
            // An unknown language code sets no cookie.
            assertFalse(s.post("/language", true, "language", "xx", "back", "/").headers().firstValue("Set-Cookie").isPresent());
        }
    }

    @Test
    void aChosenLanguageServesThePagesInItAndArabicRightToLeft() throws Exception {
        try (Served s = new Served()) {
            s.post("/language", true, "language", "ar", "back", "/");
            String home = s.get("/").body();
            // Served's cookie jar keeps the language cookie, so the next page comes in Arabic with
            // right-to-left direction.
            assertTrue(home.contains("dir=\"rtl\"") && home.contains("<h1>حزم AIP المفتوحة</h1>"), home);
        }
    }

    @Test
    void quitAnswersThenStops() throws Exception {
        try (Served s = new Served()) {
            HttpResponse<String> stopped = s.post("/quit", true);
            assertEquals(200, stopped.statusCode());
            assertTrue(stopped.body().contains("The viewer has stopped"));
            // The answer comes first; the quit callback then counts the latch down within five
            // seconds.
            assertTrue(s.quit.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void staticServesTheStylesheetAndScriptOnly() throws Exception {
        try (Served s = new Served()) {
            assertEquals("text/css; charset=utf-8", s.get("/static/viewer.css").headers().firstValue("Content-Type").orElseThrow());
            HttpResponse<String> js = s.get("/static/viewer.js");
            assertEquals("text/javascript; charset=utf-8", js.headers().firstValue("Content-Type").orElseThrow());
            assertTrue(js.body().contains("X-Viewer-Key"));
            // A path that climbs out of the static folder, and a template that sits beside the
            // served files, both answer 404.
            assertEquals(404, s.get("/static/../viewer/messages.properties").statusCode());
            assertEquals(404, s.get("/static/layout.html").statusCode());
        }
    }
}
