/*
 * Starts a ViewerServer on a free port with a Viewer over a Library, then opens the given
 * packages. It then makes one request so the server hands out its key cookie. Every later call
 * goes through request, which attaches the cookie jar, and send, which updates it from each
 * answer. The static builders write the test packages used by the viewer tests: mail AIPs with a
 * shared creator, a collection with a missing member, and an XFDU zip.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.Bags;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;

/**
 * A started ViewerServer with the real Viewer over a real Library, as AipViewer joins them, and a
 * client holding the key cookie the first redirect gave it, and any cookie set after it.
 */
final class Served implements AutoCloseable {

    final Library library = new Library(AipViewer.limits(), "test");
    /**
     * Counted down by the viewer when a quit is posted, so a test can wait for the stop.
     */
    final CountDownLatch quit = new CountDownLatch(1);
    final ViewerServer server;
    private final HttpClient client = HttpClient.newHttpClient();
    private String cookie;

    Served(Path... bags) throws IOException, InterruptedException {
        // The viewer is made before the server that wraps it, so it gets the server's key only
        // afterwards, through viewer.key. Packages open once both are wired. A path that fails to
        // open is expected to end up among the library's problems rather than stopping the
        // constructor, as the missing zip in ViewerTest shows.
        Viewer viewer = new Viewer(library, quit::countDown);
        server = new ViewerServer(0, viewer);
        viewer.key(server.key());
        for (Path b : bags) library.open(b);
        // The first answer must set a cookie, or orElseThrow fails the constructor. Only the
        // name=value part before the first semicolon is kept.
        HttpResponse<String> first = client.send(HttpRequest.newBuilder(server.address()).build(),
                HttpResponse.BodyHandlers.ofString());
        cookie = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send(request(path).GET(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<byte[]> bytes(String path) throws IOException, InterruptedException {
        return send(request(path).GET(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A form post; {@code fields} are name, value pairs, the key field first unless left out. */
    HttpResponse<String> post(String path, boolean withKey, String... fields) throws IOException, InterruptedException {
        StringJoiner form = new StringJoiner("&");
        if (withKey) form.add("key=" + server.key());
        // Fields are read two at a time, so they must come in pairs. Names and values are encoded,
        // but the key is added as it stands.
        for (int i = 0; i < fields.length; i += 2) form.add(Graphs.enc(fields[i]) + "=" + Graphs.enc(fields[i + 1]));
        return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())), HttpResponse.BodyHandlers.ofString());
    }

    /** The streamed upload, as the page's script sends it. */
    HttpResponse<String> upload(String name, byte[] body) throws IOException, InterruptedException {
        // The key travels in a header here instead of a form field. The file name is encoded into
        // the query.
        return send(request("/open?name=" + Graphs.enc(name)).header("X-Viewer-Key", server.key())
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path) {
        // Always loopback, on the port the server bound, with the current cookie jar.
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path)).header("Cookie", cookie);
    }

    private <T> HttpResponse<T> send(HttpRequest.Builder b, HttpResponse.BodyHandler<T> h) throws IOException, InterruptedException {
        // Only the first Set-Cookie header is read. For example, with the jar "k=1; lang=de",
        // setting lang=ar removes "; lang=de" and appends the new value, giving "k=1; lang=ar".
        HttpResponse<T> r = client.send(b.build(), h);
        // As a browser does: a cookie set again replaces the one of its name.
        r.headers().firstValue("Set-Cookie").map(c -> c.split(";")[0]).ifPresent(set ->
                cookie = cookie.replaceAll("; " + set.split("=")[0] + "=[^;]*", "") + "; " + set);
        return r;
    }

    /** The id of the open AIP whose IRI this is. */
    String id(String aip) {
        // Throws if no open AIP has this IRI.
        return library.byAip(aip).orElseThrow().id();
    }

    /**
     * A collection zip {@code aic.zip} in {@code dir}, its member {@code urn:aip:member} zipped beside
     * it, and a second member {@code urn:aip:absent} that isn't there.
     */
    static Path collection(Path dir) throws IOException {
        Path made = Files.createDirectories(dir.resolve("made"));
        // The member zip sits beside aic.zip, while urn:aip:absent is never written, so the
        // collection names one open member and one that cannot be found.
        Bags.zip(Bags.aip(made, "member", "urn:aip:member"), dir.resolve("member.zip"));
        String aic = """
                @prefix im: <http://ontology.oais.info/im/> .
                @prefix am: <https://evvizo.info/am#> .
                @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
                <urn:aip:aic> a im:ArchivalInformationPackage, am:ArchivalInformationCollection ;
                  rdfs:label "The collection" ; am:hasMemberAip <urn:aip:member>, <urn:aip:absent> .
                """;
        // The bag-info line makes the bag's external identifier match the IRI the model declares.
        Path folder = Bags.folder(made, "aic", java.util.Map.of("data/aip.ttl", aic),
                "External-Identifier: urn:aip:aic", "Bagging-Date: 2026-01-02");
        return Bags.zip(folder, dir.resolve("aic.zip"));
    }

    /** A plain text message, from Alice to Bob. */
    static final String HELLO = """
            From: Alice Example <alice@example.org>
            To: Bob <bob@example.org>
            Subject: Hello
            Date: Mon, 5 Jan 2026 10:00:00 +0000
            Message-ID: <m1@example.org>
            Content-Type: text/plain; charset=utf-8

            Hello Bob, the roses are out.
            """;

    /** The reply: HTML with an inline picture and a remote one, a text attachment. */
    static final String REPLY = """
            From: Bob <bob@example.org>
            To: Alice Example <alice@example.org>
            Cc: carol@example.org
            Subject: Re: Hello
            Date: Tue, 6 Jan 2026 09:30:00 +0000
            Message-ID: <m2@example.org>
            In-Reply-To: <m1@example.org>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="outer"

            --outer
            Content-Type: multipart/related; boundary="inner"

            --inner
            Content-Type: text/html; charset=utf-8

            <p>Lovely! <img src="cid:rose@example.org"> <img src="https://tracker.example/pixel.png"></p>
            --inner
            Content-Type: image/png
            Content-ID: <rose@example.org>
            Content-Transfer-Encoding: base64

            iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==
            --inner--
            --outer
            Content-Type: text/plain; name="list.txt"
            Content-Disposition: attachment; filename="list.txt"

            Roses, tulips.
            --outer--
            """;

    /**
     * Two AIPs of one message each, {@code urn:aip:one} holding {@link #HELLO} (a message by its
     * media type) and {@code urn:aip:two} holding {@link #REPLY} (by its file name), each
     * described by a record whose creator is the entity both share, {@code ex:alice}.
     */
    static Path[] mail(Path dir) throws IOException {
        // Package one states its media type, in mixed case and with a charset parameter. Package
        // two states none, so its message has to be recognised from the .eml file name.
        return new Path[] {
                mail(dir, "one", "letters/hello.eml", "im:mediaType \"Message/RFC822; charset=utf-8\" ;", HELLO),
                mail(dir, "two", "mail/reply.eml", "", REPLY) };
    }

    private static Path mail(Path dir, String name, String file, String type, String eml) throws IOException {
        // In the format string, %1$s is the name, %2$s the storage location and %3$s the
        // media-type fragment, which is empty or ends in a semicolon. For "one", this gives
        // urn:aip:one, ex:ci-one, ex:do-one and ex:rec-one. Both models declare the same creator
        // IRI, so it becomes the entity both packages share.
        String model = """
                @prefix im: <http://ontology.oais.info/im/> .
                @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
                @prefix rico: <https://www.ica.org/standards/RiC/ontology#> .
                @prefix bridge: <https://evvizo.info/bridge#> .
                @prefix ex: <http://example.org/archive/> .
                <urn:aip:%1$s> a im:ArchivalInformationPackage ; rdfs:label "Letters %1$s" ;
                  im:hasContentInformation ex:ci-%1$s .
                ex:ci-%1$s a im:ContentInformation ; im:hasDataObject ex:do-%1$s .
                ex:do-%1$s a im:DigitalObject ; %3$s im:hasStorageLocation <%2$s> .
                ex:rec-%1$s a rico:Record ; rico:title "Record %1$s" ; bridge:hasOAISCounterpart ex:ci-%1$s ;
                  rico:hasCreator ex:alice .
                ex:alice a rico:Person ; rico:name "Alice Example" .
                """.formatted(name, file, type);
        // The message is stored at data/ plus the same relative path the model gives as its
        // storage location.
        return Bags.folder(dir, name, java.util.Map.of("data/aip.ttl", model, "data/" + file, eml),
                "External-Identifier: urn:aip:" + name);
    }

    /**
     * An XFDU package, {@code pkg.zip}, its manifest in the folder {@code pkg/}: one content unit,
     * "Alice's letters", holding {@link #HELLO}.
     */
    static Path xfdu(Path dir) throws IOException {
        Path folder = dir.resolve("pkg");
        Bags.write(folder, "mail/hello.eml", HELLO);
        // The data object names its media type, and the manifest sits at the folder's root, under
        // pkg/ once zipped.
        Bags.write(folder, "manifest.xml", """
                <xfdu:XFDU xmlns:xfdu="urn:ccsds:schema:xfdu:1" objID="pkg-1">
                  <informationPackageMap packageType="AIP">
                    <xfdu:contentUnit ID="cu1" unitType="Content Information" textInfo="Alice's letters">
                      <dataObjectPointer dataObjectID="do1"/></xfdu:contentUnit>
                  </informationPackageMap>
                  <dataObjectSection><dataObject ID="do1" mimeType="message/rfc822">
                    <byteStream><fileLocation href="mail/hello.eml"/></byteStream></dataObject></dataObjectSection>
                </xfdu:XFDU>
                """);
        return Bags.zip(folder, dir.resolve("pkg.zip"));
    }

    @Override
    public void close() {
        // Stops the server before closing the library it serves from.
        server.close();
        library.close();
    }
}
