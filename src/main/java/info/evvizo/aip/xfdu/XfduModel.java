package info.evvizo.aip.xfdu;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

/**
 * The XFDU -&gt; {@code im:/am:} model mapping. {@link #toModel} builds the graph; the
 * {@link Mapped} result says what the package carried and what it could not, and {@link #inside}
 * is the safety check every file reference passes through.
 */
public final class XfduModel {
    /**
     * This class only holds static methods.
     */
    private XfduModel() {}

    /// what the mapping produced: the graph, the files it can keep (per object -&gt; a path
    /// inside the package), the inline bytes, the data objects, what was referenced but not
    /// received, and the external pointers
    public record Mapped(Model model, String aip,
                         Map<String, String> files,
                         Map<String, byte[]> inline, Map<String, Xfdu.DataObject> dataObjects,
                         List<String> notReceived, List<String> pointers, boolean collection) {}

    /**
     * Storage locations are package-relative paths joined onto this base, for example RELATIVE +
     * "data/a.bin".
     */
    public static final String RELATIVE = "http://relative.invalid/";
    public static final String NOT_RECEIVED = "https://evvizo.info/am#referencedNotReceived";
    public static final String ENCODING = "https://evvizo.info/am#xfduEncoding";
    public static final String PACKAGE_TYPE = "https://evvizo.info/am#xfduPackageType";
    public static final String POINTER = "https://evvizo.info/am#xfduPointer";
    public static final String NO_REPINFO = "https://evvizo.info/am#noRepresentationInformationBecause";
    public static final String XML_ID = "https://evvizo.info/am#xfduId";

    // the IM namespace, and the terms naming where representation information was declared
    private static final String IM = "http://ontology.oais.info/im/";
    public static final String REPINFO_SOURCE = "https://evvizo.info/am#repInfoSource";
    public static final String DECLARED_IN = "https://evvizo.info/am#declaredIn";
    public static final String DECLARED_BY_PRODUCER = "https://evvizo.info/am#DeclaredByProducer";
    public static final String IN_THE_MANIFEST = "the XFDU manifest";

    public static Mapped toModel(Xfdu.Manifest m, String manifestPath,
                                 Function<String, String> iri, String packageIri) {
        Model out = ModelFactory.createDefaultModel();
        out.setNsPrefix("im", IM);
        out.setNsPrefix("am", Xfdu.AM);
        out.setNsPrefix("rdfs", RDFS.getURI());
        // This is the manifest's directory with its trailing slash; hrefs are resolved against it.
        // For example, "pkg/manifest.xml" gives "pkg/", and "manifest.xml" gives "".
        String dir = manifestPath.contains("/") ? manifestPath.substring(0, manifestPath.lastIndexOf('/') + 1) : "";
        Map<String, String> files = new LinkedHashMap<>();
        Map<String, byte[]> inline = new LinkedHashMap<>();
        Map<String, Xfdu.DataObject> objects = new LinkedHashMap<>();
        List<String> notReceived = new ArrayList<>();
        Property storageProp = out.createProperty(IM + "hasStorageLocation");
        Property hasData = out.createProperty(IM + "hasDataObject");
        Property xmlIdProp = out.createProperty(XML_ID);
        Resource aip = out.createResource(packageIri);
        aip.addProperty(RDF.type, out.createResource(IM + "ArchivalInformationPackage"));
        // `&&` binds tighter than `||`. The package is a collection if it is typed AIC, or if its
        // only unit is an Archival Information Collection.
        boolean collection = "AIC".equals(m.packageType())
            || m.units().size() == 1
                && Xfdu.COLLECTION.equals(m.units().get(0).unitType());
        if (collection) aip.addProperty(RDF.type,
            out.createResource("https://evvizo.info/am#ArchivalInformationCollection"));
        String title = firstOf(m.textInfo(),
            m.units().size() == 1 ? m.units().get(0).textInfo() : null,
            m.objId(), "XFDU package");
        aip.addProperty(RDFS.label, title);
        if (m.packageType() != null) aip.addProperty(out.createProperty(PACKAGE_TYPE), m.packageType());
        if (m.objId() != null && !m.objId().isBlank())
            aip.addProperty(out.createProperty("http://purl.org/dc/elements/1.1/identifier"), m.objId());
        for (Xfdu.DataObject d : m.dataObjects()) {
            Resource obj = out.createResource(iri.apply(d.id()));
            objects.put(obj.getURI(), d);
            obj.addProperty(RDF.type, out.createResource(IM + "DigitalObject"));
            obj.addProperty(xmlIdProp, d.id());
            String mime = d.mimeType();
            String fileName = null;
            boolean kept = false;
            for (Xfdu.ByteStream b : d.byteStreams()) {
                // The media type falls back to the first byte stream that declares one.
                if (mime == null) mime = b.mimeType();
                for (String href : b.hrefs()) {
                    Optional<String> safe = inside(dir, href);
                    // Only the first safe href becomes the storage location, even across byte
                    // streams. Later safe hrefs are dropped without a record, and unsafe ones are
                    // always recorded as not received.
                    if (safe.isPresent() && !kept) {
                        obj.addProperty(storageProp, out.createResource(RELATIVE + safe.get()));
                        files.put(obj.getURI(), safe.get());
                        fileName = safe.get().substring(safe.get().lastIndexOf('/') + 1);
                        kept = true;
                    } else if (safe.isEmpty()) {
                        obj.addProperty(out.createProperty(NOT_RECEIVED), href);
                        // A refused href is listed as not received only when its byte stream
                        // brings no inline content to stand in for it.
                        if (b.content() == null) notReceived.add("Data Object " + d.id() + ": " + href);
                    }
                }
                // Inline bytes are used only while no file has been kept, so a file reference
                // always wins over inline content.
                if (!kept && b.content() != null) {
                    inline.put(obj.getURI(), b.content());
                    kept = true;
                }
            }
            obj.addProperty(RDFS.label, fileName != null ? fileName : d.id());
            if (mime != null && !mime.isBlank())
                obj.addProperty(out.createProperty(IM + "mediaType"), mime);
            for (Xfdu.Encoding e : d.encodings())
                obj.addProperty(out.createProperty(ENCODING), e.type()
                    + (e.algorithm() == null || e.algorithm().isBlank() ? "" : " (" + e.algorithm() + ")"));
        }
        // the packaging information: what binds the parts together
        Resource packaging = out.createResource(iri.apply("-xfdu-packaging"));
        packaging.addProperty(RDF.type, out.createResource(IM + "PackagingInformation"));
        packaging.addProperty(RDFS.label, "XFDU packaging of " + title);
        packaging.addProperty(RDFS.comment,
            "This package was received as an XFDU package (CCSDS 661.0-B-1): its manifest, "
            + manifestPath + ", binds its parts together.");
        packaging.addProperty(out.createProperty(IM + "identifies"), aip);
        aip.addProperty(out.createProperty(IM + "delimitedBy"), packaging);
        // the manifest is one of the packaged objects
        Resource manifest = out.createResource(iri.apply("-xfdu-manifest"));
        manifest.addProperty(RDF.type, out.createResource(IM + "DigitalObject"));
        manifest.addProperty(RDFS.label, manifestPath.substring(manifestPath.lastIndexOf('/') + 1));
        manifest.addProperty(out.createProperty(IM + "mediaType"), "application/xml");
        manifest.addProperty(storageProp, out.createResource(RELATIVE + manifestPath));
        // The manifest goes into the file list so it is kept with the package and can be matched
        // by metadata references below.
        files.put(manifest.getURI(), manifestPath);
        packaging.addProperty(hasData, manifest);
        Resource pdi = out.createResource(iri.apply("-pdi"));
        pdi.addProperty(RDF.type, out.createResource(IM + "PreservationDescriptionInformation"));
        pdi.addProperty(RDFS.label, "PDI: " + title);
        aip.addProperty(out.createProperty(IM + "hasPreservationDescriptiveInformation"), pdi);
        // metadata objects (REP typed into im RepresentationInformation, unless it says none is
        // held; PDI typed into the IM preservation-description kinds; DMD kept as descriptive
        // information; the rest are information objects in their own right)
        Set<String> noneHeld = new LinkedHashSet<>();
        Set<String> repInfo = new LinkedHashSet<>();
        String described = null;
        for (Xfdu.MetadataObject md : m.metadata()) {
            // A REP object saying "NONE HELD" (case and surrounding space ignored) gets no
            // resource of its own. Its id is remembered so data objects naming it can say why no
            // representation information is held.
            if (Xfdu.REP.equals(md.category()) && md.otherClass() != null
                    && Xfdu.NONE_HELD.equalsIgnoreCase(md.otherClass().strip())) {
                noneHeld.add(md.id());
                continue;
            }
            Resource r = out.createResource(iri.apply(md.id()));
            r.addProperty(xmlIdProp, md.id());
            r.addProperty(RDFS.label, md.label());
            // Switching on a null String throws NullPointerException, so a missing category is
            // mapped to the default branch.
            switch (md.category() == null ? "" : md.category()) {
                case Xfdu.REP -> {
                    repInfo.add(md.id());
                    String rep = "SYNTAX".equals(md.classification()) ? "StructureRepresentationInformation"
                        : "DED".equals(md.classification()) ? "SemanticRepresentationInformation"
                        : "RepresentationInformation";
                    r.addProperty(RDF.type, out.createResource(IM + rep));
                    // representation information brought in a package is declared in it
                    r.addProperty(out.createProperty(REPINFO_SOURCE),
                        out.createResource(DECLARED_BY_PRODUCER));
                    r.addProperty(out.createProperty(DECLARED_IN), IN_THE_MANIFEST);
                }
                case Xfdu.PDI -> {
                    String c = md.pdiClass();
                    // A PDI object with no class gets the generic type and an am: link. Any class
                    // other than the four named is typed as access rights.
                    String type = c == null ? "InformationObject" : switch (c) {
                        case "PROVENANCE" -> "ProvenanceInformation";
                        case "FIXITY" -> "FixityInformation";
                        case "REFERENCE" -> "ReferenceInformation";
                        case "CONTEXT" -> "ContextInformation";
                        default -> "AccessRightsInformation";
                    };
                    r.addProperty(RDF.type, out.createResource(IM + type));
                    pdi.addProperty(out.createProperty(c == null ? "https://evvizo.info/am#hasOtherPreservationInformation"
                        : IM + "has" + type), r);
                }
                case Xfdu.DMD -> {
                    r.addProperty(RDF.type, out.createResource(IM + "DescriptiveInformation"));
                    packaging.addProperty(out.createProperty(IM + "hasDescriptiveInformation"), r);
                }
                default -> {
                    r.addProperty(RDF.type, out.createResource(IM + "InformationObject"));
                    aip.addProperty(RDFS.seeAlso, r);
                }
            }
            // the object's inline text becomes its comment; the first DMD text describes the package
            String carried = text(md.wrap());
            if (carried != null) {
                r.addProperty(RDFS.comment, carried);
                if (Xfdu.DMD.equals(md.category()) && described == null) described = carried;
            }
            if (md.dataObjectId() != null)
                r.addProperty(hasData, out.createResource(iri.apply(md.dataObjectId())));
            if (md.reference() != null && md.reference().href() != null) {
                String href = md.reference().href();
                Optional<String> safe = inside(dir, href);
                if (safe.isEmpty()) {
                    r.addProperty(out.createProperty(NOT_RECEIVED), href);
                    notReceived.add((md.category() == null ? "" : md.category()) + " " + md.id() + ": " + href);
                } else {
                    // The earliest file with the same path is reused, including the manifest or a
                    // data object's file, so one path never becomes two objects.
                    String existing = files.entrySet().stream()
                        .filter(e -> e.getValue().equals(safe.get()))
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                    // a file the data section didn't carry is the metadata's own object
                    Resource file = existing != null
                        ? out.createResource(existing)
                        : out.createResource(iri.apply("-" + md.id() + "-file"));
                    if (existing == null) {
                        file.addProperty(RDF.type, out.createResource(IM + "DigitalObject"));
                        file.addProperty(RDFS.label, safe.get().substring(safe.get().lastIndexOf('/') + 1));
                        file.addProperty(storageProp, out.createResource(RELATIVE + safe.get()));
                        if (md.referenceMimeType() != null) file.addProperty(
                            out.createProperty(IM + "mediaType"), md.referenceMimeType());
                        files.put(file.getURI(), safe.get());
                    }
                    r.addProperty(hasData, file);
                }
            }
        }
        // each data object points at the representation information its rep ids name, or says
        // why none is held
        for (Xfdu.DataObject d : m.dataObjects()) {
            Resource obj = out.getResource(iri.apply(d.id()));
            for (String rep : d.repIds()) {
                if (repInfo.contains(rep)) {
                    obj.addProperty(out.createProperty(IM + "interpretedUsing"),
                        out.getResource(iri.apply(rep)));
                } else if (noneHeld.contains(rep)) {
                    Xfdu.MetadataObject why = m.metadata(rep);
                    String said = text(why.wrap());
                    obj.addProperty(out.createProperty(NO_REPINFO),
                        said != null ? said : why.label());
                }
            }
        }
        // data objects a metadata object refers to are not content
        Set<String> metadataObjects = new LinkedHashSet<>();
        for (Xfdu.MetadataObject md : m.metadata())
            if (md.dataObjectId() != null) metadataObjects.add(md.dataObjectId());
        List<String> pointers = new ArrayList<>();
        Set<String> placed = new LinkedHashSet<>();
        // This counter is shared by contentInformation and dataOf to number units that have no id.
        // The first one is 1, giving "-content-1" or "-unit-1-data".
        int[] made = {0};
        List<Xfdu.ContentUnit> contents = contentUnits(m);
        // external xfdu:pointer references are recorded once each, not followed
        for (Xfdu.ContentUnit u : m.allUnits())
            for (Xfdu.Reference p : u.xfduPointers()) if (p.href() != null && !pointers.contains(p.href())) {
                pointers.add(p.href());
                aip.addProperty(out.createProperty(POINTER), p.href());
            }
        Property hasInfo = out.createProperty(IM + "hasContentInformation");
        // dataOf fills `placed` here, so this loop must come before the loose objects are
        // collected.
        for (Xfdu.ContentUnit u : contents) {
            Resource ci = contentInformation(out, iri, u, made, title);
            aip.addProperty(hasInfo, ci);
            Resource d = dataOf(out, iri, u, placed, made);
            if (d != null) ci.addProperty(hasData, d);
            // the representation information the content unit's own rep ids name
            for (String rep : u.repIds())
                if (repInfo.contains(rep))
                    ci.addProperty(out.createProperty(IM + "hasRepresentationInformation"),
                        out.getResource(iri.apply(rep)));
        }
        // data objects in no content unit (and not a metadata object's) get a content unit of
        // their own, except in a collection
        List<String> loose = new ArrayList<>();
        for (Xfdu.DataObject d : m.dataObjects())
            if (!placed.contains(d.id()) && !metadataObjects.contains(d.id())) loose.add(d.id());
        // A collection leaves loose data objects unattached. Otherwise they share one unit, named
        // by the title only when there is no other content unit.
        if (!loose.isEmpty() && !collection) {
            Xfdu.ContentUnit rest = new Xfdu.ContentUnit(null, Xfdu.CONTENT_INFORMATION,
                contents.isEmpty() ? title : "Data Objects in no Content Unit",
                List.of(), List.of(), List.of(), List.of(), loose, List.of(), List.of());
            Resource ci = contentInformation(out, iri, rest, made, title);
            aip.addProperty(hasInfo, ci);
            // loose is non-empty and the unit has no children, so dataOf returns a resource here,
            // never null.
            ci.addProperty(hasData, dataOf(out, iri, rest, placed, made));
        }
        // the package description is the DMD the package itself carries, when it carries one; a
        // note naming the package and its type otherwise
        Resource pd = out.createResource(iri.apply("-package-description"));
        pd.addProperty(RDF.type, out.createResource(IM + "PackageDescription"));
        pd.addProperty(RDFS.label, "Package Description: " + title);
        // The first DMD text found wins; later DMD texts only become comments on their own
        // objects.
        pd.addProperty(RDFS.comment, described != null ? described
            : title + ": an information package received as XFDU"
                + (m.packageType() == null ? "" : " (package type " + m.packageType() + ")") + ".");
        aip.addProperty(out.createProperty(IM + "describedBy"), pd);
        return new Mapped(out, packageIri, files, inline, objects, notReceived, pointers, collection);
    }

    /// the content units to model: a single top unit with children that is not itself content
    /// is descended into, its own data objects becoming a unit of their own; otherwise the
    /// declared units
    private static List<Xfdu.ContentUnit> contentUnits(Xfdu.Manifest m) {
        List<Xfdu.ContentUnit> out = new ArrayList<>();
        // Only a single top unit with children, and not itself typed as content, is descended
        // into.
        if (m.units().size() == 1 && !m.units().get(0).children().isEmpty()
                && !Xfdu.CONTENT_INFORMATION.equals(m.units().get(0).unitType())) {
            Xfdu.ContentUnit top = m.units().get(0);
            // The synthesized unit takes the top unit's own data objects with no children, so the
            // children are not counted twice. It has no id when the top unit has none.
            if (!top.dataObjectIds().isEmpty()) out.add(new Xfdu.ContentUnit(
                top.id() == null ? null : top.id() + "-own", Xfdu.CONTENT_INFORMATION,
                top.textInfo(), top.repIds(), top.pdiIds(), top.dmdIds(), top.anyMdIds(),
                top.dataObjectIds(), List.of(), List.of()));  // its own data, not the children's
            out.addAll(top.children());
        } else out.addAll(m.units());
        // Representation Information units are not content, and units with neither data objects
        // nor children are dropped too
        out.removeIf(u -> Xfdu.REPRESENTATION_INFORMATION.equals(u.unitType())
            || (u.dataObjectIds().isEmpty() && u.children().isEmpty()));
        return out;
    }

    /// an im:ContentInformation for one content unit: an information object, named by the unit's
    /// xfdu:textInfo, or the package title when it has none
    private static Resource contentInformation(Model out, Function<String, String> iri,
                                               Xfdu.ContentUnit u, int[] made, String title) {
        Resource ci = out.createResource(iri.apply(u.id() != null ? u.id() : "-content-" + ++made[0]));
        ci.addProperty(RDF.type, out.createResource(IM + "ContentInformation"));
        ci.addProperty(RDF.type, out.createResource(IM + "InformationObject"));
        ci.addProperty(RDFS.label, "Content Information: " + firstOf(u.textInfo(), title));
        if (u.id() != null) ci.addProperty(out.createProperty(XML_ID), u.id());
        return ci;
    }

    /// the data object a content unit carries: its single data object; or, with several (or with
    /// child units), a composite whose parts are the direct data objects and the children's
    /// composites — a tree over the units
    private static Resource dataOf(Model out, Function<String, String> iri, Xfdu.ContentUnit u,
                                   Set<String> placed, int[] made) {
        // a Representation Information child is modeled as such, not data
        List<Xfdu.ContentUnit> nested = u.children().stream()
            .filter(c -> !Xfdu.REPRESENTATION_INFORMATION.equals(c.unitType())).toList();
        // A single data object with no nested units is used directly, with no composite around it.
        if (u.dataObjectIds().size() == 1 && nested.isEmpty()) {
            placed.add(u.dataObjectIds().get(0));
            return out.getResource(iri.apply(u.dataObjectIds().get(0)));
        }
        // A unit holding only one child collapses into that child's data.
        if (u.dataObjectIds().isEmpty() && nested.size() == 1)
            return dataOf(out, iri, nested.get(0), placed, made);
        if (u.dataObjectIds().isEmpty() && nested.isEmpty()) return null;
        Resource composite = out.createResource(iri.apply(
            "-" + (u.id() != null ? u.id() : "unit-" + ++made[0]) + "-data"));
        composite.addProperty(RDF.type, out.createResource(IM + "DataObject"));
        composite.addProperty(RDF.type, out.createResource("https://evvizo.info/am#CompositeDataObject"));
        String name = firstOf(u.textInfo(), u.id(), "Content Unit");
        // The count covers direct data objects and non-RepInfo children. For example, 2 objects
        // and 1 child give "(3 parts)".
        int n = u.dataObjectIds().size() + nested.size();
        composite.addProperty(RDFS.label, "Data Object: " + name + " (" + n + (n == 1 ? " part)" : " parts)"));
        Property part = out.createProperty("https://evvizo.info/am#hasDataObjectPart");
        for (String id : u.dataObjectIds()) {
            placed.add(id);
            composite.addProperty(part, out.getResource(iri.apply(id)));
        }
        for (Xfdu.ContentUnit c : nested) {
            Resource d = dataOf(out, iri, c, placed, made);
            // A child with no data adds no part.
            if (d != null) composite.addProperty(part, d);
        }
        return composite;
    }

    /// a wrap's inline text: its text, its xml, or its binary when that is valid UTF-8; null otherwise
    public static String text(Xfdu.Wrap w) {
        if (w == null) return null;
        if (w.text() != null) return w.text();
        if (w.xml() != null) return w.xml();
        // The strict decoder reports malformed input instead of replacing it, so invalid UTF-8
        // yields null rather than garbled text.
        if (w.binary() != null) try {
            return StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(w.binary())).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
        return null;
    }

    /// where a referenced location may point, or empty if it must not be used: only paths inside
    /// the package, never an absolute path, never another scheme, and never a `..` escape
    public static Optional<String> inside(String dir, String href) {
        if (href == null || href.isBlank()) return Optional.empty();
        String h = href.strip();
        String lower = h.toLowerCase(Locale.ROOT);
        if (lower.startsWith("file:")) {
            h = h.substring(5);
            if (h.startsWith("/")) return Optional.empty();
        } else if (lower.matches("^[a-z][a-z0-9+.-]*:.*")) return Optional.empty();
        // Backslashes are refused both before and after decoding, because "%5C" decodes to one.
        // The same after-decoding check catches a NUL from "%00".
        if (h.startsWith("/") || h.startsWith("\\") || h.contains("\\")) return Optional.empty();
        // The fragment is cut before decoding, so an escaped "%23" survives as a literal '#' in
        // the file name rather than starting a fragment.
        int q = h.indexOf('#');
        if (q >= 0) h = h.substring(0, q);
        h = decode(h);
        if (h.contains("\\") || h.indexOf('\0') >= 0) return Optional.empty();
        List<String> parts = new ArrayList<>();
        // The manifest's directory is prepended before normalizing, so `..` may climb out of that
        // directory but never above the package root. For example, with dir "a/b/", "../c.bin"
        // gives "a/c.bin", while "../../../x" runs out of segments and is refused. Empty segments
        // from "//" and "." are dropped.
        for (String s : (dir + h).split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..")) {
                if (parts.isEmpty()) return Optional.empty();
                parts.remove(parts.size() - 1);
            } else parts.add(s);
        }
        // A reference that normalizes to nothing, such as "./", is refused rather than naming the
        // package root.
        return parts.isEmpty() ? Optional.empty() : Optional.of(String.join("/", parts));
    }

    /// decode percent-escapes, keeping a literal `+` as itself (not a space)
    private static String decode(String h) {
        try {
            // A literal '+' is escaped first so URLDecoder does not turn it into a space. For
            // example, "a+b%20c" becomes "a+b c". A malformed escape like "%zz" throws
            // IllegalArgumentException, and the href is then kept undecoded.
            return URLDecoder.decode(h.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return h;
        }
    }

    /**
     * This returns the first non-null, non-blank value, stripped, or "" when there is none.
     */
    private static String firstOf(String... values) {
        for (String v : values) if (v != null && !v.isBlank()) return v.strip();
        return "";
    }
}
