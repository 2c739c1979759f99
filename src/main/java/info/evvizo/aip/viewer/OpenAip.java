package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;
import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.bagit.BagFiles;
import info.evvizo.aip.bagit.ExpansionLimits;
import info.evvizo.aip.check.AipChecklist;
import info.evvizo.aip.xfdu.Xfdu;
import info.evvizo.aip.xfdu.XfduModel;
import info.evvizo.aip.xfdu.XfduXml;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

/**
 * One AIP held open in the viewer: the bag, its OAIS interpretation, the
 * conformance report, and whether it is a collection.
 */
public final class OpenAip implements Closeable {
    private final String id;
    private final Path file;
    private final Bag bag;
    private final Map<String, String> info;
    private final Model model;
    private final String aip;        // IRI the bag describes, may be null when neither bag-info nor the model names one
    private final boolean collection;
    private final Map<String, String> filesByIri; // IRI -> bag path of each data object
    private final String problem;    // why the model could not be parsed, when it could not
    private volatile AipChecklist.Report report;

    // Set when the package carries an XFDU manifest: the manifest and where
    // it sits, so the viewer can say which part of the package a message
    // describes.
    private Xfdu.Manifest xfdu;
    private String xfduPath;
    private boolean xfduOnly;

    private OpenAip(String id, Path file, Bag bag, Map<String, String> info, Model model,
                    String aip, boolean collection, Map<String, String> filesByIri, String problem) {
        this.id = id;
        this.file = file;
        this.bag = bag;
        this.info = info;
        this.model = model;
        this.aip = aip;
        this.collection = collection;
        this.filesByIri = filesByIri;
        this.problem = problem;
    }

    private List<String> notReceived = List.of();

    /**
     * Ownership: on success the returned OpenAip owns the Bag it was built on and closes it in
     * close(). On failure that Bag is already closed.
     */
    static OpenAip open(String id, Path file, ExpansionLimits limits) throws IOException {
        Bag bag;
        try {
            bag = Bag.open(file, limits);
        } catch (Bag.NotABag e) {
            // Not a BagIt package. A package that carries an XFDU manifest
            // gets the mapped reading; anything else stays the plain
            // "not an AIP" refusal.
            Bag any = Bag.openPackage(file, limits);
            // NotABag can only be an IOException or unchecked here, because open declares nothing
            // else. The rethrow below therefore also passes through this catch, which closes any.
            try {
                String manifest = xfduManifest(any);
                if (manifest == null) throw e;
                return openXfdu(id, file, any, manifest);
            } catch (IOException | RuntimeException x) {
                any.close();
                throw x;
            }
        }
        OpenAip opened = openBag(id, file, bag);
        // A native bag that also ships an XFDU manifest keeps its own
        // organisation but gets the element annex from the manifest.
        if (bag.has(Xfdu.MANIFEST_FILE)) {
            try {
                // Reads at most 64L << 20 bytes, which is 67,108,864 (64 MiB). Any failure leaves
                // xfdu and xfduPath null, and the bag reading stands.
                opened.xfdu = XfduXml.read(bag.read(Xfdu.MANIFEST_FILE, 64L << 20));
                opened.xfduPath = Xfdu.MANIFEST_FILE;
            } catch (IOException | RuntimeException ignored) {
                // An unreadable annex must not cost the organised reading.
            }
        }
        return opened;
    }

    /** The first XFDU manifest among the .xml and .safe entries, shallowest
     *  path first, then by path; null when there is none. */
    private static String xfduManifest(Bag b) throws IOException {
        // Every .xml and .safe entry is opened and sniffed, with the extension matched
        // case-insensitively. An IOException from any one entry ends the search.
        List<String> found = new ArrayList<>();
        for (String p : b.entries().keySet()) {
            String lower = p.toLowerCase(java.util.Locale.ROOT);
            if (!lower.endsWith(".xml") && !lower.endsWith(".safe")) continue;
            try (java.io.InputStream in = b.open(p)) {
                if (XfduXml.isXfdu(in)) found.add(p);
            }
        }
        // Depth counts path segments: "manifest.safe" is 1 and "a/manifest.xml" is 2, so the
        // former wins. Equal depths fall back to plain string order.
        found.sort(java.util.Comparator.comparingInt((String p) -> p.split("/").length)
                .thenComparing(p -> p));
        return found.isEmpty() ? null : found.get(0);
    }

    /** An XFDU package shown through its manifest, under a fresh
     *  urn:uuid base; it gets no checklist. */
    private static OpenAip openXfdu(String id, Path file, Bag bag, String manifestPath)
            throws IOException {
        Xfdu.Manifest m = XfduXml.read(bag.read(manifestPath, 64L << 20));
        // A new random base is made on every call, so IRIs from the same file differ between
        // openings.
        String base = "urn:uuid:" + java.util.UUID.randomUUID();
        var mapped = XfduModel.toModel(m, manifestPath,
                x -> base + (x.startsWith("-") ? x : "/" + x), base);
        Map<String, String> files = new LinkedHashMap<>();
        mapped.files().forEach((iri, path) -> {
            // Only mapped paths that exist in the package are kept, so filesByIri never points at
            // a missing entry.
            if (bag.has(path)) files.put(iri, path);
        });
        Map<String, String> info = new LinkedHashMap<>();
        // The manifest's objId is shown as External-Identifier, but aip stays the generated base.
        if (m.objId() != null) info.put("External-Identifier", m.objId());
        // problem is always null here, because a manifest that fails to read throws instead of
        // being recorded.
        OpenAip result = new OpenAip(id, file, bag, info, mapped.model(), base,
                mapped.collection(), Collections.unmodifiableMap(files), null);
        result.xfdu = m;
        result.xfduPath = manifestPath;
        result.xfduOnly = true;
        result.notReceived = List.copyOf(mapped.notReceived());
        return result;
    }

    /** The package manifest, or null when there is none. */
    public Xfdu.Manifest xfdu() { return xfdu; }

    /** Where the manifest sits in the package, or null when there is none. */
    public String xfduPath() { return xfduPath; }

    /** True when the package is an XFDU with no native bag organising it. */
    public boolean xfduOnly() { return xfduOnly; }

    /** Manifest references with no data in the package. */
    public List<String> notReceived() { return notReceived; }

    /**
     * Closes bag when anything here fails. On success the new OpenAip owns it.
     */
    private static OpenAip openBag(String id, Path file, Bag bag) throws IOException {
        try {
            // bag-info.txt is capped at 16L << 20 bytes (16 MiB). Without that file, info is
            // empty.
            Map<String, String> info = bag.text("bag-info.txt", 16L << 20)
                    .map(BagFiles::info).orElse(Map.of());
            Model model = ModelFactory.createDefaultModel();
            String problem = null;
            if (bag.has("data/aip.ttl")) {
                try {
                    // Relative IRIs resolve against a fixed placeholder base, never
                    // against anything about the bag.
                    byte[] turtle = bag.read("data/aip.ttl", 512L << 20);
                    org.apache.jena.riot.RDFParser.source(new ByteArrayInputStream(turtle))
                            .lang(org.apache.jena.riot.Lang.TURTLE)
                            .base(XfduModel.RELATIVE).parse(model);
                } catch (IOException | RuntimeException e) {
                    // A bad model must not cost the bag: the files are still worth showing.
                    problem = e.getMessage();
                }
            }
            // External-Identifier from bag-info wins, and the model is asked only when it is
            // absent.
            String aip = info.get("External-Identifier");
            if (aip == null) {
                // The fallback is a URI subject typed as ArchivalInformationPackage. Blank nodes
                // are skipped, and when several subjects qualify, no order decides which one is
                // taken.
                aip = model.listSubjectsWithProperty(RDF.type,
                                model.createResource("http://ontology.oais.info/im/ArchivalInformationPackage"))
                        .filterKeep(org.apache.jena.rdf.model.RDFNode::isURIResource)
                        .nextOptional().map(Resource::getURI).orElse(null);
            }
            // The collection type sits in a different namespace from the package type above.
            // collection is never true without an aip, and members() relies on that.
            boolean collection = aip != null
                    && model.getResource(aip).hasProperty(RDF.type,
                            model.createResource(Vocabulary.AIC));
            Map<String, String> files = new LinkedHashMap<>();
            model.listStatements(null, model.createProperty("http://ontology.oais.info/im/hasStorageLocation"), (org.apache.jena.rdf.model.RDFNode) null)
                    .forEachRemaining(s -> {
                        if (s.getSubject().isURIResource() && s.getObject().isURIResource()
                                && s.getResource().getURI().startsWith(XfduModel.RELATIVE)) {
                            // A subject with several locations keeps the first one the iterator
                            // yields.
                            files.putIfAbsent(s.getSubject().getURI(),
                                    "data/" + s.getResource().getURI().substring(XfduModel.RELATIVE.length()));
                        }
                    });
            return new OpenAip(id, file, bag, info, model, aip, collection,
                    Collections.unmodifiableMap(files), problem);
        } catch (IOException | RuntimeException e) {
            bag.close();
            throw e;
        }
    }

    /**
     * report is volatile so a reader on another thread sees the latest result. It is null for
     * XFDU-only packages and after a failed check.
     */
    void check(java.util.Set<String> others, String checkedBy) {
        if (xfduOnly) {
            // A mapping is not an AIP: no report, so the viewer explains
            // instead of showing scores for the wrapper.
            report = null;
            return;
        }
        try {
            // A dissemination is looked up only when the bag came from a regular file.
            Path bagFile = Files.isRegularFile(file) ? file : null;
            AipChecklist.Dissemination d = bagFile == null ? null
                    : AipChecklist.disseminationFor(bagFile, aip);
            report = AipChecklist.check(bag, new AipChecklist.Options(checkedBy, others, d));
        } catch (IOException | RuntimeException e) {
            report = null;           // an absent report explains itself; a half-one would not
        }
    }

    public String id() { return id; }
    public Path file() { return file; }
    public Bag bag() { return bag; }
    public Map<String, String> info() { return info; }
    public Model model() { return model; }
    /** The IRI the bag describes, or null when none is named. */
    public String aip() { return aip; }
    public Resource aipResource() {
        return aip == null ? null : model.getResource(aip);
    }
    public boolean collection() { return collection; }
    public Map<String, String> filesByIri() { return filesByIri; }
    /** Why the model could not be parsed, or null when it parsed. */
    public String problem() { return problem; }
    public AipChecklist.Report report() { return report; }

    /** A human name for this AIP in {@code language}, falling back to the bag's name. */
    public String label(String language) {
        if (aip != null) {
            String l = Texts.label(model.getResource(aip), language);
            if (l != null) return l;
        }
        return bag.name();
    }

    /** The AIPs this collection groups, sorted; empty for a non-collection. */
    public List<String> members() {
        if (!collection) return List.of();
        // aip is non-null here because collection implies it.
        return model.listObjectsOfProperty(model.getResource(aip),
                        model.createProperty(Vocabulary.MEMBER))
                .filterKeep(org.apache.jena.rdf.model.RDFNode::isURIResource)
                .mapWith(n -> n.asResource().getURI())
                .toList().stream().sorted().toList();
    }

    @Override
    public void close() throws IOException {
        // Closes the Bag this reading was built on, including the package opened for an XFDU-only
        // reading.
        bag.close();
    }
}
