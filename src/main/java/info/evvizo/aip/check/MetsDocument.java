package info.evvizo.aip.check;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A reader of a bag's <code>metadata/mets.xml</code>, not a producer of one.
 *
 * <p>What is read is checked against the bag rather than believed: a fileSec
 * that points at files the bag does not hold, a structMap that points at what
 * the fileSec never listed, a checksum that disagrees with the one in the
 * manifest.
 *
 * <p><b>Safety.</b> The document is as untrusted as any other byte in the bag,
 * so the parser refuses a DOCTYPE and does not resolve external entities or
 * external DTDs. The size is bounded because it is read whole. mptr links are
 * recorded but never followed.
 */
public final class MetsDocument {
    /** Its place in the bag. */
    public static final String FILE = "metadata/mets.xml";

    /** The namespace of a METS document. */
    public static final String NS = "http://www.loc.gov/METS/";

    /** The namespace of a simple Dublin Core record. */
    public static final String DC = "http://purl.org/dc/elements/1.1/";

    /** The namespace of Dublin Core terms. */
    public static final String DCTERMS = "http://purl.org/dc/terms/";

    public static final String XLINK = "http://www.w3.org/1999/xlink";

    /** The most a document will be read to: 256 MB. */
    public static final long MAX_BYTES = 256L * 1024 * 1024;

    /** The document's root element. */
    private final Element root;

    /** One file the fileSec lists, with what the file said about itself. */
    public record File(
            String id,
            String group,
            /** The FLocat's href, or null when it has none. */
            String href,
            String checksum,
            String checksumType,
            Long size,
            String mimeType,
            /** The ADMIDs of the records that describe it. */
            List<String> admIds,
            List<String> dmdIds,
            String groupId) {}

    /** An amdSec: the XML wrapped in its techMD, rightsMD and digiprovMD sections, and the hrefs of its mdRefs. */
    public record AmdSec(String id, List<Element> techMd, List<Element> rightsMd, List<Element> digiprovMd, List<String> mdRefs) {}

    /** A division of a structMap, with the divisions nested in it. */
    public record Div(
            String type,
            String label,
            /** <code>FILEID</code> values of the fptr elements in this division. */
            List<String> fileIds,
            /** The hrefs of this division's mptrs. */
            List<String> mptrs,
            /** The DMDIDs that describe this division. */
            List<String> dmdIds,
            /** The divisions directly nested in this one. */
            List<Div> children) {}

    /** A structural map: its type, its label and its top division. */
    public record StructMap(String type, String label, Div root) {}

    private MetsDocument(Element root) {
        this.root = root;
    }

    /**
     * Reads a document, which must have a <code>mets</code> root in the METS namespace.
     */
    public static MetsDocument read(byte[] xml) {
        // The limit is 256 × 1024 × 1024 = 268,435,456 bytes. It bounds the DOM built from a
        // document that is parsed whole.
        if (xml.length > MAX_BYTES) {
            throw new IllegalArgumentException("It is longer than 256 MB");
        }
        Document d = parse(xml);
        Element root = d.getDocumentElement();
        // The check is namespace-aware: a mets root with no namespace, or a different one, is
        // refused.
        if (!NS.equals(root.getNamespaceURI()) || !"mets".equals(root.getLocalName())) {
            throw new IllegalArgumentException(
                    "Not a METS document: its root is {" + root.getNamespaceURI() + "}" + root.getLocalName());
        }
        MetsDocument m = new MetsDocument(root);
        // Every list and map is filled here, once. The accessors see only what load found.
        m.load();
        return m;
    }

    /**
     * Parses XML without resolving anything outside it.
     */
    public static Document parse(byte[] xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // A document with a DOCTYPE is refused outright, which keeps XXE out.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Kept although a DOCTYPE is refused: each closes one more way to an outside resource.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            try {
                // An empty value allows no protocol at all for external DTDs and schemas.
                f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            } catch (IllegalArgumentException ignoreMe) {
                // This parser will not have it: the doctype has already gone, which is the part that mattered.
            }
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null); // the default handler; a fatal error still ends the parse
            // Any external reference that still reaches the parser fails the parse instead of
            // being fetched.
            b.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("External entities are not read: " + systemId);
            });
            return b.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not readable XML: " + e.getMessage(), e);
        }
    }

    /** An agent in the metsHdr, with its role and type. */
    public record Agent(String role, String type, String otherType, String name) {}

    /** The header's agents. */
    private final List<Agent> agents = new ArrayList<>();

    /** The Dublin Core fields of each dmdSec, by its ID. */
    private final Map<String, Map<String, List<String>>> dmd = new LinkedHashMap<>();

    /** The amdSec blocks, by identifier. */
    private final Map<String, AmdSec> amd = new LinkedHashMap<>();

    /** The files of every file group, nested ones included. */
    private final List<File> files = new ArrayList<>();

    /** The structure maps, in the order the document says them. */
    private final List<StructMap> structMaps = new ArrayList<>();

    private void load() {
        Element hdr = child(root, NS, "metsHdr");
        if (hdr != null) {
            for (Element a : children(hdr, NS, "agent")) {
                agents.add(new Agent(
                        attr(a, "ROLE"), attr(a, "TYPE"), attr(a, "OTHERTYPE"),
                        text(child(a, NS, "name"))));
            }
        }

        for (Element s : children(root, NS, "dmdSec")) {
            Map<String, List<String>> fields = new LinkedHashMap<>();
            for (Element wrap : children(s, NS, "mdWrap")) {
                Element data = child(wrap, NS, "xmlData");
                if (data == null) {
                    continue; // no inline XML to read
                }
                collectDc(data, fields);
            }
            // A dmdSec without an ID is kept under a null key, and a repeated ID replaces the
            // earlier one. A dmdSec with only an mdRef gets an empty field map.
            dmd.put(attr(s, "ID"), fields);
        }

        for (Element s : children(root, NS, "amdSec")) {
            // One list collects the mdRef hrefs of all three kinds: techMD first, then rightsMD,
            // then digiprovMD.
            List<String> refs = new ArrayList<>();
            AmdSec a = new AmdSec(
                    attr(s, "ID"),
                    wrapped(s, "techMD", refs),
                    wrapped(s, "rightsMD", refs),
                    wrapped(s, "digiprovMD", refs),
                    refs);
            // As with dmdSecs, a repeated ID replaces the earlier amdSec and a missing ID is a
            // null key.
            amd.put(a.id(), a);
        }

        Element fileSec = child(root, NS, "fileSec");
        if (fileSec != null) {
            for (Element g : children(fileSec, NS, "fileGrp")) {
                group(g, attr(g, "USE"));
            }
        }

        for (Element sm : children(root, NS, "structMap")) {
            Element div = child(sm, NS, "div");
            structMaps.add(new StructMap(attr(sm, "TYPE"), attr(sm, "LABEL"),
                    div == null ? null : div(div)));
        }
    }

    /** Collects the text of every leaf element in the Dublin Core namespaces, by local name. */
    private static void collectDc(Element data, Map<String, List<String>> fields) {
        // This matches every descendant element in document order, so Dublin Core elements nested
        // inside a wrapper element are found too. dc:title and dcterms:title both land under
        // "title".
        NodeList all = data.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String ns = e.getNamespaceURI();
            // An element with element children is skipped, because its text would be that of all
            // its children run together.
            if ((!DC.equals(ns) && !DCTERMS.equals(ns)) || !children(e).isEmpty()) {
                continue;
            }
            String t = text(e);
            if (t != null) {
                fields.computeIfAbsent(e.getLocalName(), k -> new ArrayList<>()).add(t);
            }
        }
    }

    /** The elements wrapped in an amdSec's sections of one kind; the hrefs of their mdRefs go to refs. */
    private static List<Element> wrapped(Element amdSec, String kind, List<String> refs) {
        List<Element> out = new ArrayList<>();
        for (Element md : children(amdSec, NS, kind)) {
            for (Element wrap : children(md, NS, "mdWrap")) {
                Element data = child(wrap, NS, "xmlData");
                if (data != null) {
                    // Every element child of xmlData is kept, whatever its namespace; premis()
                    // filters later.
                    out.addAll(children(data));
                }
            }
            for (Element ref : children(md, NS, "mdRef")) {
                String href = ref.getAttributeNS(XLINK, "href");
                // getAttributeNS gives "" when the attribute is absent, so absent and empty hrefs
                // are both skipped.
                if (!href.isEmpty()) {
                    refs.add(href);
                }
            }
        }
        return out;
    }

    /** The files of a fileGrp and of the groups nested in it; a nested group without USE takes its parent's. */
    private void group(Element g, String use) {
        for (Element f : children(g, NS, "file")) {
            Element loc = child(f, NS, "FLocat");
            String href = loc == null ? null : loc.getAttributeNS(XLINK, "href");
            Long size = null;
            try {
                // A SIZE that is not a whole number fitting in a long is dropped.
                size = attr(f, "SIZE") == null ? null : Long.valueOf(attr(f, "SIZE"));
            } catch (NumberFormatException ignoreSize) {
                // An unreadable size is left out; the file is still listed.
            }
            // An empty href is stored as null and later reported as having no location.
            files.add(new File(
                    attr(f, "ID"), use,
                    href == null || href.isEmpty() ? null : href,
                    attr(f, "CHECKSUM"), attr(f, "CHECKSUMTYPE"),
                    size, attr(f, "MIMETYPE"),
                    split(attr(f, "ADMID")), split(attr(f, "DMDID")),
                    attr(f, "GROUPID")));
        }
        for (Element inner : children(g, NS, "fileGrp")) {
            // Nested groups inherit USE from the nearest ancestor that has one. A top-level group
            // without USE gives its files a null group.
            group(inner, attr(inner, "USE") != null ? attr(inner, "USE") : use);
        }
    }

    /** A division, together with the whole of the structure under it. */
    private static Div div(Element d) {
        List<String> fileIds = new ArrayList<>();
        for (Element f : children(d, NS, "fptr")) {
            // An fptr without FILEID is skipped, so it is never reported as pointing at an
            // unlisted file.
            if (attr(f, "FILEID") != null) {
                fileIds.add(attr(f, "FILEID"));
            }
        }
        List<String> mptrs = new ArrayList<>();
        for (Element p : children(d, NS, "mptr")) {
            String href = p.getAttributeNS(XLINK, "href");
            if (!href.isEmpty()) {
                mptrs.add(href);
            }
        }
        List<Div> kids = new ArrayList<>();
        for (Element c : children(d, NS, "div")) {
            kids.add(div(c));
        }
        return new Div(attr(d, "TYPE"), attr(d, "LABEL"),
                List.copyOf(fileIds), List.copyOf(mptrs),
                split(attr(d, "DMDID")), List.copyOf(kids));
    }

    public String objId() {
        return attr(root, "OBJID");
    }

    public String label() {
        return attr(root, "LABEL");
    }

    public String type() {
        return attr(root, "TYPE");
    }

    public String createDate() {
        Element hdr = child(root, NS, "metsHdr");
        return hdr == null ? null : attr(hdr, "CREATEDATE");
    }

    public String lastModDate() {
        Element hdr = child(root, NS, "metsHdr");
        return hdr == null ? null : attr(hdr, "LASTMODDATE");
    }

    public List<Agent> agents() {
        return List.copyOf(agents);
    }

    /** Dublin Core records by identifier: the DMDIDs on divisions point to them. */
    public Map<String, Map<String, List<String>>> dublinCore() {
        // The map is returned as held, not copied, unlike agents(), files() and structMaps().
        return dmd;
    }

    /** amdSecs by identifier. */
    public Map<String, AmdSec> amdSecs() {
        return amd;
    }

    public List<File> files() {
        return List.copyOf(files);
    }

    public List<StructMap> structMaps() {
        return List.copyOf(structMaps);
    }

    /** The first structure map of the given type, ignoring case, or null. */
    public StructMap structMap(String type) {
        // A structMap without TYPE never matches, and a null type finds nothing.
        return structMaps.stream()
                .filter(s -> s.type() != null && s.type().equalsIgnoreCase(type))
                .findFirst()
                .orElse(null);
    }

    /**
     * The PREMIS 3 elements with the given local name wrapped in the administrative sections.
     */
    public List<Element> premis(String local) {
        List<Element> out = new ArrayList<>();
        for (AmdSec a : amd.values()) {
            for (List<Element> part : List.of(a.techMd(), a.rightsMd(), a.digiprovMd())) {
                for (Element e : part) {
                    // Only PREMIS 3 elements directly inside xmlData are seen. An event nested in
                    // an enclosing PREMIS element, or one in another namespace, is not counted.
                    if (PremisEvents.NS.equals(e.getNamespaceURI())
                            && local.equals(e.getLocalName())) {
                        out.add(e);
                    }
                }
            }
        }
        return out;
    }

    /** The number of PREMIS events in the administrative sections. */
    public int eventCount() {
        return premis("event").size();
    }

    // Checking: against what the bag actually holds, not against what the fileSec says about itself.

    /**
     * What is wrong with this document, as far as it describes the bag.
     *
     * @param prefix        what is put before a file's <code>href</code> to make its path in the bag.
     * @param digests       the manifest's checksums, by path.
     * @param algorithm     the manifest's algorithm, so a checksum is not compared against
     *                      a different one.
     * @param present       whether a path is a thing the bag holds.
     */
    public List<String> problems(
            String prefix,
            Map<String, String> digests,
            String algorithm,
            Predicate<String> present) {
        List<String> out = new ArrayList<>();

        // An empty fileSec element passes this check.
        if (child(root, NS, "fileSec") == null) {
            out.add("It has no fileSec");
        }
        if (structMaps.isEmpty()) {
            out.add("It has no structMap");
        }

        Set<String> ids = new HashSet<>();
        for (File f : files) {
            // The ID is recorded before the location check. A file with no location, or one
            // outside the bag, is reported once here, and not again by each fptr to it.
            ids.add(f.id());
            if (f.href() == null) {
                out.add(f.id() + " has no location");
                continue;
            }
            // The href is joined as written, not URL-decoded. Prefix "data/" and href "a.txt" give
            // "data/a.txt", which must match the manifest's key exactly.
            String path = prefix + f.href();
            // A path with ".." anywhere, even inside a file name, is reported as not in the bag
            // without consulting present.
            if (path.contains("..") || !present.test(path)) {
                out.add(f.href() + " isn't in the bag");
                continue;
            }
            String want = digests.get(path);
            // Checksums are compared only when the file has one, the manifest has one, and the
            // algorithms match after normalise(); hex case is ignored. A missing CHECKSUMTYPE
            // normalises to "", so it matches only a missing algorithm.
            if (f.checksum() != null && want != null
                    && normalise(f.checksumType()).equals(normalise(algorithm))
                    && !want.equalsIgnoreCase(f.checksum())) {
                out.add(f.href() + " has a different " + f.checksumType()
                        + " checksum from the bag's");
            }
        }

        for (StructMap sm : structMaps) {
            if (sm.root() != null) {
                // A structMap without a top div has nothing to check.
                pointers(sm.root(), ids, out);
            }
        }
        return out;
    }

    /** Reports fptrs, in this division and all below it, whose FILEID the fileSec doesn't list. mptrs are not followed. */
    private static void pointers(Div d, Set<String> ids, List<String> out) {
        for (String id : d.fileIds()) {
            if (!ids.contains(id)) {
                out.add("The structMap points at " + id + ", which the fileSec doesn't list");
            }
        }
        for (Div c : d.children()) {
            pointers(c, ids, out);
        }
    }

    /** An algorithm's name in lower case with only letters and digits, so that spellings such as SHA-256 and sha256 match. */
    public static String normalise(String algorithm) {
        // "SHA-256" and "sha_256" both become "sha256"; null becomes "".
        return algorithm == null ? "" : algorithm.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    // Navigation.

    /** The element children, in document order, by any namespace. */
    public static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, comments and processing instructions are skipped.
            if (nodes.item(i) instanceof Element e) {
                out.add(e);
            }
        }
        return out;
    }

    /** The element children with a namespace and a local name. */
    public static List<Element> children(Element parent, String ns, String local) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element e && ns.equals(e.getNamespaceURI())
                    && local.equals(e.getLocalName())) {
                out.add(e);
            }
        }
        return out;
    }

    /** The first child with a namespace and a local name, or null if absent. */
    public static Element child(Element parent, String ns, String local) {
        // Null-safe on its parent so that path() and load() can chain lookups; children() is not.
        if (parent == null) {
            return null;
        }
        List<Element> all = children(parent, ns, local);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The text at the end of a path of child elements in one namespace, or null when a step is missing. */
    public static String path(Element from, String ns, String... path) {
        Element at = from;
        for (String p : path) {
            at = child(at, ns, p);
            if (at == null) {
                return null;
            }
        }
        return text(at);
    }

    /** An element's text, stripped, or null when absent or blank. */
    public static String text(Element e) {
        if (e == null) {
            return null;
        }
        String t = e.getTextContent();
        // getTextContent joins the text of all descendants.
        return t == null || t.isBlank() ? null : t.strip();
    }

    private static String attr(Element e, String name) {
        // DOM returns "" for an absent attribute, so an empty value reads the same as no
        // attribute.
        String v = e.getAttribute(name);
        return v.isEmpty() ? null : v;
    }

    private static List<String> split(String ids) {
        // Strip first, or leading whitespace would give an empty first ID: " a  b " gives [a, b].
        return ids == null ? List.of() : List.of(ids.strip().split("\\s+"));
    }
}
