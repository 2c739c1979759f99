/*
 * Routes each viewer request by method and path to a handler that builds a response, mostly an
 * HTML page through page, which adds the form key and the return address before rendering a
 * template in the request's language. The open AIPs come from the shared Library, and the messages
 * of all of them come through one Messages instance. The per-AIP routes under /aip/{id} first look
 * the AIP up and answer 404 when it isn't open. A message's file is reread from its bag on each
 * request that needs its body or an attachment. Until key is called, pages carry a null key.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;
import info.evvizo.aip.check.AipChecklist;
import info.evvizo.aip.check.ChecklistReport;
import info.evvizo.aip.check.ChecklistText;
import info.evvizo.aip.email.MessageReader;
import info.evvizo.aip.viewer.ViewerServer.Request;
import info.evvizo.aip.viewer.ViewerServer.Response;
import info.evvizo.aip.xfdu.Xfdu;
import info.evvizo.aip.xfdu.XfduModel;
import info.evvizo.aip.xfdu.XfduProfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

/**
 * The viewer's pages. Every route renders one template of the shared {@link Templates}, in the
 * request's language; every page carries the server key for its forms and the current address for
 * the language selector to come back to.
 */
final class Viewer implements ViewerServer.Routes {

    /** What /static/ serves, by name, with its content type. Nothing else of the class path is. */
    private static final Map<String, String> STATIC = Map.of(
            "viewer.css", "text/css; charset=utf-8",
            "viewer.js", "text/javascript; charset=utf-8");

    /**
     * A message's HTML body may show its own pictures, fonts and styles, in the viewer's frame only,
     * sandboxed as that frame is, so neither a refresh nor a form takes it elsewhere.
     */
    private static final String HTML_POLICY = "default-src 'none'; img-src data:; style-src 'unsafe-inline'; "
            + "font-src data:; form-action 'none'; frame-ancestors 'self'; sandbox";

    private final Library library;
    /**
     * Run half a second after POST /quit answers, on the delayed executor rather than the
     * request's thread.
     */
    private final Runnable quit;
    private final Templates templates = new Templates();
    /** One for the viewer, so its cache of read messages serves every page. */
    private final Messages messages;
    /**
     * Volatile, so a key set after construction is seen by whichever thread renders a page.
     */
    private volatile String key;

    Viewer(Library library, Runnable quit) {
        this.library = library;
        this.quit = quit;
        this.messages = new Messages(library);
    }

    /** The server's key, which every form of every page carries. */
    void key(String key) {
        this.key = key;
    }

    @Override
    public Response handle(Request r) throws IOException {
        // HEAD is answered as GET; the server leaves its body out.
        String method = r.method().equals("HEAD") ? "GET" : r.method();
        String path = r.path();
        // 8 is the length of "/static/", so "/static/viewer.css" asks for "viewer.css"; static
        // files answer GET and HEAD only.
        if (method.equals("GET") && path.startsWith("/static/")) return resource(path.substring(8));
        // Any method reaches aip, which matches the method itself; 5 is the length of "/aip/".
        if (path.startsWith("/aip/")) return aip(r, method, path.substring(5));
        // The remaining routes match method and path together, so "POST /" or an unknown path
        // falls to 404.
        return switch (method + " " + path) {
            case "GET /" -> page(r, "home", "aips", library.all(), "problems", library.problems(), "text", text(r));
            // A person's page needs an address; without one the answer is 400.
            case "GET /person" -> r.param("address") == null ? missing("address")
                    : page(r, "person", "address", r.param("address"), "messages", messages.of(r.param("address")));
            case "GET /graph" -> graph(r);
            case "POST /open" -> open(r);
            case "POST /language" -> language(r);
            case "POST /quit" -> {
                // The answer has to leave before quit closes the server, so quit runs a moment later.
                CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(quit);
                yield page(r, "stopped");
            }
            default -> notFound();
        };
    }

    /** The routes under /aip/{id}: the AIP's page and what hangs off it. */
    private Response aip(Request r, String method, String rest) throws IOException {
        // rest is "{id}" or "{id}/{sub}": "abc/email/html" gives id "abc" and sub "email/html",
        // while a bare "abc" gives the key "GET " with its trailing space, which is the AIP's own
        // page.
        int slash = rest.indexOf('/');
        Optional<OpenAip> found = library.get(slash < 0 ? rest : rest.substring(0, slash));
        if (found.isEmpty()) return notFound();
        OpenAip a = found.get();
        return switch (method + " " + (slash < 0 ? "" : rest.substring(slash + 1))) {
            case "GET " -> aipPage(r, a);
            case "GET checklist" -> checklist(r, a);
            case "GET object" -> object(r, a);
            case "GET email" -> email(r, a, false);
            case "GET email/html" -> email(r, a, true);
            case "GET attachment" -> attachment(r, a);
            case "POST close" -> {
                // Once closed, the AIP's pages are gone, so the browser is sent home.
                library.close(a.id());
                yield Response.redirect("/");
            }
            default -> notFound();
        };
    }

    private Response aipPage(Request r, OpenAip a) {
        String lang = r.language();
        Resource res = a.aipResource();
        // Each member with its open AIP, or null where it isn't open.
        Map<String, OpenAip> members = new LinkedHashMap<>();
        for (String m : a.members()) members.put(m, library.byAip(m).orElse(null));
        // Messages are kept when they belong to this very OpenAip object. An AIP without its
        // resource or without a manifest renders with empty lists and maps rather than failing.
        return page(r, "aip", "aip", a, "members", members,
                "messages", messages.all().stream().filter(m -> m.aip() == a).toList(),
                "text", text(r),
                "differences", a.xfdu() == null ? List.of() : XfduProfile.differences(a.xfdu()),
                "description", res == null ? null : Texts.description(res, lang),
                "pdi", res == null ? Map.of() : Views.pdi(library, res, lang),
                "properties", res == null ? List.of() : Views.properties(library, res, lang));
    }

    private Response checklist(Request r, OpenAip a) {
        AipChecklist.Report report = a.report();
        if (report == null) return Response.text(404, "This AIP has no checklist.");
        ChecklistText text = text(r);
        // A missing format becomes the string "null", so it renders the HTML page like any unknown
        // value; json and pdf download under the bag's name.
        return switch (String.valueOf(r.param("format"))) {
            case "json" -> Response.file("application/json; charset=utf-8",
                    ChecklistReport.json(report, text).getBytes(StandardCharsets.UTF_8),
                    a.bag().name() + "-checklist.json");
            case "pdf" -> Response.file("application/pdf", ChecklistReport.pdf(report, text),
                    a.bag().name() + "-checklist.pdf");
            default -> {
                // The report's own body, inside a page of the viewer's.
                String html = ChecklistReport.html(report, text);
                // The 6 skips the "<body>" tag itself, leaving only what lies between it and the
                // last "</body>".
                yield page(r, "checklist", "aip", a,
                        "report", html.substring(html.indexOf("<body>") + 6, html.lastIndexOf("</body>")));
            }
        };
    }

    private Response object(Request r, OpenAip a) {
        String iri = r.param("iri");
        if (iri == null) return missing("iri");
        String lang = r.language();
        // Jena's getResource answers a node for any IRI, so an IRI the AIP doesn't mention renders
        // a page with no types or properties rather than a 404.
        Resource res = a.model().getResource(iri);
        // Only URI types are listed, each by its local name; blank-node types are dropped.
        List<String> types = res.listProperties(RDF.type).toList().stream()
                .filter(s -> s.getObject().isURIResource())
                .map(s -> Vocabulary.localName(s.getResource().getURI())).toList();
        return page(r, "object", "aip", a, "iri", iri, "name", Texts.name(res, lang), "types", types,
                "description", Texts.description(res, lang),
                "properties", Views.properties(library, res, lang),
                "incoming", Views.incoming(library, iri, lang),
                "describing", library.describing(iri));
    }

    /** The neighbourhood of an entity across the open AIPs, as data the page's script draws. */
    private Response graph(Request r) {
        String iri = r.param("iri");
        if (iri == null) return missing("iri");
        String asked = String.valueOf(r.param("depth"));
        // Graphs clamps the depth; 2 when none is given or it isn't a number.
        int depth = asked.matches("-?\\d{1,9}") ? Integer.parseInt(asked) : 2;
        // max and depths feed the page's controls; depths lists 1 up to Graphs.MAX_DEPTH.
        return page(r, "graph", "iri", iri, "depth", depth, "max", Graphs.MAX_NODES,
                "depths", IntStream.rangeClosed(1, Graphs.MAX_DEPTH).boxed().toList(),
                "graph", Graphs.around(library, iri, depth, r.language()));
    }

    /** A message's page, or with {@code html} its HTML body alone, for the page's sandboxed frame. */
    private Response email(Request r, OpenAip a, boolean html) throws IOException {
        String iri = r.param("iri");
        if (iri == null) return missing("iri");
        Optional<Messages.Message> found = messages.message(a, iri);
        if (found.isEmpty()) return notFound();
        Messages.Message m = found.get();
        // The file is read afresh from the bag, and its stream is closed before the page renders.
        MessageReader.Message read = read(a, m);
        // This is the frame's source: the HTML alone, with the policy header. A message with no
        // HTML body has nothing to frame, so the answer is 404.
        if (html) return read.html() == null ? notFound()
                : Response.html(read.htmlDocument()).with("Content-Security-Policy", HTML_POLICY);
        return page(r, "email", "aip", a, "message", m, "read", read, "max", MessageReader.MAX_BODY,
                "record", m.record() == null ? null : Views.link(library, m.record(), r.language()),
                "thread", messages.thread(m), "part", part(a, m));
    }

    private Response attachment(Request r, OpenAip a) throws IOException {
        String iri = r.param("iri");
        if (iri == null) return missing("iri");
        Optional<Messages.Message> m = messages.message(a, iri);
        // n must be plain digits, one to nine of them, so parseInt never overflows; a missing,
        // signed or longer n, or an unknown message, answers 404.
        if (m.isEmpty() || r.param("n") == null || !r.param("n").matches("\\d{1,9}")) return notFound();
        int n = Integer.parseInt(r.param("n"));
        // The message is read once to find the listed attachment's media type and name, and its
        // file is opened again for the bytes, because each read consumes its stream.
        Optional<MessageReader.Attachment> listed = read(a, m.get()).attachments().stream()
                .filter(x -> x.index() == n).findFirst();
        if (listed.isEmpty()) return notFound();
        try (InputStream in = a.bag().open(m.get().file())) {
            // An attachment that is in the listing but that the extraction can't yield still
            // answers 404.
            return MessageReader.attachment(in, n, (int) Messages.MAX_MESSAGE)
                    .map(bytes -> Response.file(listed.get().mediaType(), bytes, listed.get().name()))
                    .orElseGet(Viewer::notFound);
        }
    }

    private static MessageReader.Message read(OpenAip a, Messages.Message m) throws IOException {
        try (InputStream in = a.bag().open(m.file())) {
            return MessageReader.read(in);
        }
    }

    /**
     * The content unit of the package's XFDU manifest whose data object has a byte stream at the
     * message's file, by its text info (else its id); null without a manifest or such a unit.
     */
    private static String part(OpenAip a, Messages.Message m) {
        Xfdu.Manifest x = a.xfdu();
        if (x == null) return null;
        // This is the manifest's folder with its trailing slash: "bag/data/xfdu.xml" gives
        // "bag/data/". A path with no slash gives the empty string, since lastIndexOf answers -1.
        String dir = a.xfduPath().substring(0, a.xfduPath().lastIndexOf('/') + 1);
        // Units are tried in allUnits order, and the first unit whose data objects have a byte
        // stream at the message's file wins; an id the manifest lacks is skipped.
        for (Xfdu.ContentUnit u : x.allUnits())
            for (String id : u.dataObjectIds()) {
                Xfdu.DataObject d = x.dataObject(id);
                // An href counts when XfduModel.inside, given the manifest's folder, yields
                // exactly the message's file; an empty result never matches.
                if (d != null && d.byteStreams().stream().flatMap(b -> b.hrefs().stream())
                        .anyMatch(href -> XfduModel.inside(dir, href).filter(m.file()::equals).isPresent()))
                    return u.textInfo() != null ? u.textInfo() : u.id();
            }
        return null;
    }

    /**
     * The streamed upload: saved under its own base name in a new temporary folder, both deleted
     * when the program exits, then opened. Answers the page to go to.
     */
    private Response open(Request r) throws IOException {
        InputStream in = ViewerServer.upload();
        if (in == null) return Response.text(400, "The file goes in the request's body.");
        // Everything up to the last slash or backslash is removed, so "C:\mail\a.eml" and
        // "../a.eml" both become "a.eml".
        String name = String.valueOf(r.param("name")).replaceAll(".*[/\\\\]", "");
        // Names that would not be a file of the new folder fall back to "upload".
        if (name.isBlank() || name.equals(".") || name.equals("..")) name = "upload";
        // Each upload gets a fresh folder, so two uploads of the same name never collide.
        Path dir = Files.createTempDirectory("aip-viewer-upload-");
        Path file = dir.resolve(name);
        // Deleted in reverse order of registration: the file, then its folder.
        dir.toFile().deleteOnExit();
        file.toFile().deleteOnExit();
        Files.copy(in, file);
        List<OpenAip> opened = library.open(file);
        // The body is the address to go to next: the first AIP opened, or home when the file held
        // none.
        return Response.text(200, opened.isEmpty() ? "/" : "/aip/" + opened.get(0).id());
    }

    /** Sets the language cookie, for a shipped language only, and goes back where it came from. */
    private Response language(Request r) {
        String back = r.param("back");
        // Only a local path: one slash, not "//host" nor "/\host", and no line break.
        Response to = Response.redirect(back != null && back.matches("/([^/\\\\].*)?") ? back : "/");
        String language = r.param("language");
        return language != null && Templates.LANGUAGES.contains(language)
                ? to.with("Set-Cookie", ViewerServer.LANGUAGE_COOKIE + "=" + language + "; Path=/; SameSite=Strict")
                : to;
    }

    private static Response resource(String name) throws IOException {
        String type = STATIC.get(name);
        if (type == null) return notFound();
        // Only names listed in STATIC reach the class path, and only under its static/ folder.
        try (InputStream in = Viewer.class.getClassLoader().getResourceAsStream("static/" + name)) {
            return new Response(200, type, in.readAllBytes(), Map.of());
        }
    }

    /**
     * Renders a page from name and value pairs (values may be null), with the key and the way back
     * added.
     */
    private Response page(Request r, String template, Object... pairs) {
        Map<String, Object> variables = new HashMap<>();
        // pairs alternates names and values, so it must have an even length. A HashMap is used
        // because Map.of refuses the null values some pages pass.
        for (int i = 0; i < pairs.length; i += 2) variables.put((String) pairs[i], pairs[i + 1]);
        variables.put("key", key);
        StringBuilder back = new StringBuilder(r.path());
        // The first query pair gets '?' and the rest get '&', each name and value encoded again;
        // path "/graph" with iri=x and depth=3 becomes, for instance, "/graph?iri=x&depth=3".
        r.query().forEach((k, v) -> back.append(back.indexOf("?") < 0 ? '?' : '&')
                .append(Graphs.enc(k)).append('=').append(Graphs.enc(v)));
        variables.put("back", back.toString());
        return Response.html(templates.render(template, r.language(), variables));
    }

    /** The checklist's texts in the page's language. */
    private static ChecklistText text(Request r) {
        // The request's language tag picks the checklist's locale.
        return new ChecklistText(Locale.forLanguageTag(r.language()));
    }

    private static Response notFound() {
        return Response.text(404, "Not found.");
    }

    private static Response missing(String parameter) {
        return Response.text(400, "The address lacks its " + parameter + ".");
    }
}
