/*
 * Parses XFDU manifests with two readers. isXfdu streams just far enough to see the root element,
 * while read builds a DOM through MetsDocument and maps it into Xfdu records. read walks the
 * root's packageHeader, informationPackageMap, metadataSection and dataObjectSection, handing each
 * element to a small mapper. The mappers rely on child, attr and all accepting null, so a missing
 * element turns into null fields or empty lists instead of an exception. Once the root check
 * passes, only undecodable base64 in a binaryData makes read throw.
 */
package info.evvizo.aip.xfdu;

import info.evvizo.aip.check.MetsDocument;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * The reader of an XFDU manifest: a sniff of a package's entries, and the parse of the one found
 * into the {@link Xfdu} records. Child elements are matched by local name whatever their
 * namespace, since manifests write them both unqualified and prefixed.
 */
public final class XfduXml {
    private XfduXml() {}

    /**
     * Whether the document's root element is {@code XFDU} in {@link Xfdu#NS}. Nothing past the
     * root is read, and anything that is not such XML (a DOCTYPE included) answers false.
     */
    public static boolean isXfdu(InputStream in) {
        XMLStreamReader r = null;
        try {
            // newDefaultFactory takes the JDK's built-in StAX implementation, not one found on the
            // class path.
            XMLInputFactory f = XMLInputFactory.newDefaultFactory();
            // No DTD and no external entities: a sniff reads nothing outside the entry.
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            r = f.createXMLStreamReader(in);
            // nextTag skips the prolog's comments and processing instructions, and throws on
            // anything else before the root, a DOCTYPE among it.
            r.nextTag();
            // The reader now sits on the root's start tag. An XFDU root in Xfdu.NS passes whatever
            // its prefix, while an XFDU element in no namespace doesn't.
            return "XFDU".equals(r.getLocalName()) && Xfdu.NS.equals(r.getNamespaceURI());
        } catch (XMLStreamException | RuntimeException e) {
            return false;
        } finally {
            // Closing the reader leaves the stream open: the caller owns it.
            if (r != null) try {
                r.close();
            } catch (XMLStreamException ignored) {}
        }
    }

    /**
     * The whole manifest. XML that doesn't parse (a DOCTYPE or an external entity included) or
     * whose root is not XFDU throws {@link IllegalArgumentException}.
     */
    public static Xfdu.Manifest read(byte[] xml) {
        Element root = MetsDocument.parse(xml).getDocumentElement();
        if (!Xfdu.NS.equals(root.getNamespaceURI()) || !"XFDU".equals(root.getLocalName()))
            throw new IllegalArgumentException("Not an XFDU manifest: its root is {"
                    + root.getNamespaceURI() + "}" + root.getLocalName());
        Element map = child(root, "informationPackageMap");
        // The root's textInfo names the package; the map's stands in when the root has none.
        String textInfo = attr(root, "textInfo") != null ? attr(root, "textInfo") : attr(map, "textInfo");
        return new Xfdu.Manifest(attr(root, "objID"), textInfo, attr(map, "packageType"),
                MetsDocument.text(child(child(child(root, "packageHeader"), "volumeInfo"),
                        "specificationVersion")),
                all(map, "contentUnit", XfduXml::unit),
                all(child(root, "metadataSection"), "metadataObject", XfduXml::metadata),
                all(child(root, "dataObjectSection"), "dataObject", XfduXml::dataObject));
    }

    private static Xfdu.ContentUnit unit(Element u) {
        // Nested contentUnits are mapped by this same method, so the tree is kept to any depth;
        // repID and the other id lists are split on whitespace.
        return new Xfdu.ContentUnit(attr(u, "ID"), attr(u, "unitType"), attr(u, "textInfo"),
                ids(u, "repID"), ids(u, "pdiID"), ids(u, "dmdID"), ids(u, "anyMdID"),
                pointed(u),
                all(u, "XFDUPointer", XfduXml::reference),
                all(u, "contentUnit", XfduXml::unit));
    }

    private static Xfdu.MetadataObject metadata(Element o) {
        Element ref = child(o, "metadataReference");
        Element wrap = child(o, "metadataWrap");
        Element pointer = child(o, "dataObjectPointer");
        // A missing metadataReference gives a null reference and, since attr takes null, a null
        // mimeType and vocabularyName; a missing dataObjectPointer likewise gives a null id.
        return new Xfdu.MetadataObject(attr(o, "ID"), attr(o, "category"), attr(o, "classification"),
                attr(o, "otherClass"), attr(o, "otherCategory"),
                ref == null ? null : reference(ref), attr(ref, "mimeType"), attr(ref, "vocabularyName"),
                wrap == null ? null : new Xfdu.Wrap(attr(wrap, "mimeType"), attr(wrap, "textInfo"),
                        attr(wrap, "vocabularyName"), null,
                        xml(child(wrap, "xmlData")), binary(child(wrap, "binaryData"))),
                attr(pointer, "dataObjectID"));
    }

    private static Xfdu.DataObject dataObject(Element d) {
        // Each transformObject becomes an Encoding from its type, its transformAlgorithm's
        // algorithm attribute and its order, with the order kept as text.
        return new Xfdu.DataObject(attr(d, "ID"), ids(d, "repID"), attr(d, "mimeType"), size(d),
                checksum(child(d, "checksum")),
                all(d, "byteStream", XfduXml::byteStream),
                all(d, "transformObject", t -> new Xfdu.Encoding(attr(t, "transformType"),
                        attr(child(t, "transformAlgorithm"), "algorithm"), attr(t, "order"))));
    }

    private static Xfdu.ByteStream byteStream(Element b) {
        // fileLocations without an href are dropped, so hrefs may be empty.
        List<String> hrefs = children(b, "fileLocation").stream()
                .map(l -> attr(l, "href")).filter(Objects::nonNull).toList();
        // Inline content is the binaryData decoded, or else the xmlData as UTF-8.
        Element content = child(b, "fileContent");
        byte[] bytes = binary(child(content, "binaryData"));
        String xml = xml(child(content, "xmlData"));
        // binaryData wins when both are present; with neither, bytes stays null.
        if (bytes == null && xml != null) bytes = xml.getBytes(StandardCharsets.UTF_8);
        return new Xfdu.ByteStream(attr(b, "ID"), hrefs, attr(b, "mimeType"), size(b),
                checksum(child(b, "checksum")), bytes);
    }

    private static Xfdu.Reference reference(Element r) {
        return new Xfdu.Reference(attr(r, "href"), attr(r, "textInfo"), attr(r, "locator"));
    }

    private static Xfdu.Checksum checksum(Element c) {
        return c == null ? null : new Xfdu.Checksum(attr(c, "checksumName"), MetsDocument.text(c));
    }

    /** The ids of the dataObjectPointers directly under a unit; a pointer without one is skipped. */
    private static List<String> pointed(Element u) {
        return children(u, "dataObjectPointer").stream()
                .map(p -> attr(p, "dataObjectID")).filter(Objects::nonNull).toList();
    }

    /** A size that is not a whole number is left null. */
    private static Long size(Element e) {
        try {
            // Surrounding whitespace is allowed: " 42 " gives 42, while "4.2" or an absent size
            // gives null.
            return attr(e, "size") == null ? null : Long.valueOf(attr(e, "size").strip());
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /** An xmlData's content (its elements and any text between them) as XML text, or null. */
    private static String xml(Element data) {
        if (data == null) return null;
        LSSerializer s = ((DOMImplementationLS) data.getOwnerDocument().getImplementation())
                .createLSSerializer();
        // Without this setting, each serialized node would begin with its own XML declaration.
        s.getDomConfig().setParameter("xml-declaration", false);
        StringBuilder out = new StringBuilder();
        NodeList nodes = data.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) out.append(s.writeToString(nodes.item(i)));
        // Whitespace-only content counts as absent; otherwise the outer whitespace is trimmed and
        // the whitespace between nodes is kept.
        return out.toString().isBlank() ? null : out.toString().strip();
    }

    /** A binaryData's base64 text decoded (line breaks in it are allowed), or null. */
    private static byte[] binary(Element data) {
        if (data == null) return null;
        try {
            // The MIME decoder skips characters outside the base64 alphabet, such as the
            // indentation around the text, instead of rejecting them.
            return Base64.getMimeDecoder().decode(data.getTextContent());
        } catch (IllegalArgumentException e) {
            // Rethrown as the same exception type that read documents, with a message that points
            // at the manifest.
            throw new IllegalArgumentException("A binaryData in the manifest isn't base64", e);
        }
    }

    /** Each child with a local name mapped, in document order; empty for a missing parent. */
    private static <T> List<T> all(Element parent, String local, Function<Element, T> map) {
        return children(parent, local).stream().map(map).toList();
    }

    /** The element children with a local name, whatever their namespace. */
    private static List<Element> children(Element parent, String local) {
        if (parent == null) return List.of();
        return MetsDocument.children(parent).stream()
                .filter(e -> local.equals(e.getLocalName())).toList();
    }

    /** The first child with a local name, or null; null-safe on the parent so lookups chain. */
    private static Element child(Element parent, String local) {
        List<Element> all = children(parent, local);
        return all.isEmpty() ? null : all.get(0);
    }

    /** An attribute, or null when the element or the attribute is absent or empty. */
    private static String attr(Element e, String name) {
        // DOM's getAttribute answers the empty string for an attribute that isn't there, so absent
        // and empty attributes both come back null.
        String v = e == null ? "" : e.getAttribute(name);
        return v.isEmpty() ? null : v;
    }

    /** A space-separated list of ids, empty when there is none. */
    private static List<String> ids(Element e, String name) {
        String v = attr(e, name);
        // Runs of whitespace separate ids: " a  b " gives [a, b].
        return v == null || v.isBlank() ? List.of() : List.of(v.strip().split("\\s+"));
    }
}
