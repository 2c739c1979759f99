/*
 * Checks one bag and returns a Report of items plus what the AIP records about its own
 * completeness. check reads bag-info and the payload manifests, runs the BagIt checks, then parses
 * data/aip.ttl into a Jena model. It names the AIP from bag-info's External-Identifier, or else
 * from the model, and passes the model and its AipParts parts to the OAIS and metadata checks. It
 * adds a collection check when the AIP is a collection. Every step appends to one shared item
 * list, so each section keeps the order of checking. The public when, label and fileOf read that
 * same model on behalf of RecordedCompleteness.
 */
package info.evvizo.aip.check;

import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.bagit.BagFiles;
import info.evvizo.aip.model.AipParts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

/**
 * The AIP checklist: what a bag is found to be, read from its own files, item by item.
 *
 * Each item names its rule ({@code item.<id>}), its result, and why ({@code check.<why>},
 * filled from its args); {@link ChecklistText} words them and {@link ChecklistReport} lays
 * them out. What the archive recorded about completeness is read beside the items, never
 * merged into them.
 */
public final class AipChecklist {

    /** How much of a tag file, the model or a PREMIS document is read: 512 MiB. */
    private static final long MAX_TEXT = 512L << 20;

    /** The base relative IRIs in data/aip.ttl resolve against; a path under it is a bag file under data/. */
    private static final String RELATIVE = "http://relative.invalid/";

    /**
     * Namespace of the OAIS information-model terms looked for here: the package type, content
     * information and storage locations.
     */
    private static final String IM = "http://ontology.oais.info/im/";
    /**
     * Namespace of the collection terms: am:ArchivalInformationCollection and am:hasMemberAip.
     */
    private static final String AM = "https://evvizo.info/am#";
    /**
     * when() reads atTime, endedAtTime and startedAtTime under this namespace.
     */
    private static final String PROV = "http://www.w3.org/ns/prov#";
    /**
     * label() falls back to this property when a resource has no literal rdfs:label.
     */
    private static final String DC_TITLE = "http://purl.org/dc/elements/1.1/title";

    /**
     * Not instantiable; every check is a static method.
     */
    private AipChecklist() {
    }

    /** The report's sections, in the order it shows them. */
    public enum Section { BAGIT, PACKAGE, OAIS, METADATA, COLLECTION }

    /**
     * An item's outcome; the verdict takes the worst across all items, where FAIL outranks WARNING
     * and WARNING outranks PASS.
     */
    public enum Result { PASS, WARNING, FAIL }

    public enum Verdict {
        COMPLETE, WARNINGS, NOT_VALID;

        /** What {@code --check} exits with: 0, 1 or 2. */
        public int exitCode() {
            // The constant order is the exit code (COMPLETE 0, WARNINGS 1, NOT_VALID 2), so
            // reordering or inserting constants changes what --check exits with.
            return ordinal();
        }
    }

    /**
     * One rule, checked once.
     *
     * @param conformance the rule's id in conformance/checklist.json, or null for a BagIt rule
     * @param evidence what was read to decide it, when worth showing
     * @param details one line per file or problem it concerns
     */
    public record Item(String id, Section section, String conformance, Result result, String why,
                       List<Object> args, List<String> evidence, List<String> details) {
    }

    /**
     * One checking of one bag.
     *
     * @param bag the bag's name
     * @param aip the AIP's IRI, or null when neither bag-info nor the model names one
     * @param label the AIP's title, or null
     * @param recorded what the AIP records about its completeness, or null when it records nothing
     */
    public record Report(String bag, String aip, String label, boolean collection, Instant checkedAt,
                         String checkedBy, List<Item> items, RecordedCompleteness recorded) {

        /** Not valid when any item fails, else with warnings when any warns, else complete. */
        public Verdict verdict() {
            // FAIL is tested before WARNING, so one failure among any number of warnings still
            // gives NOT_VALID; an empty item list gives COMPLETE.
            if (items.stream().anyMatch(i -> i.result() == Result.FAIL)) return Verdict.NOT_VALID;
            if (items.stream().anyMatch(i -> i.result() == Result.WARNING)) return Verdict.WARNINGS;
            return Verdict.COMPLETE;
        }

        /** The items the verdict rests on: the failures, else the warnings, else none. */
        public List<Item> reasons() {
            // Filters on the same result that decided the verdict, so it always agrees with
            // verdict(): items PASS, WARNING, FAIL give NOT_VALID and only the FAIL item.
            return switch (verdict()) {
                case NOT_VALID -> items.stream().filter(i -> i.result() == Result.FAIL).toList();
                case WARNINGS -> items.stream().filter(i -> i.result() == Result.WARNING).toList();
                case COMPLETE -> List.of();
            };
        }

        /** The section's items, in the order they were checked. */
        public List<Item> section(Section s) {
            // Filtering keeps list order, which is check order because check appends items as it
            // goes.
            return items.stream().filter(i -> i.section() == s).toList();
        }
    }

    /**
     * @param others the IRIs of the other open AIPs, which a collection's members are looked for among
     * @param dissemination the record of how the package file was disseminated, or null
     */
    public record Options(String checkedBy, Set<String> others, Dissemination dissemination) {
    }

    /**
     * The record that a package file was disseminated as it is: a sha256sum sidecar beside it.
     *
     * @param aip the AIP it was looked up for
     * @param sidecar the sidecar's file name
     * @param sha256 the digest it records for the package file, or null when it records none
     */
    public record Dissemination(String aip, String sidecar, String sha256) {
    }

    /** The {@code <file name>.sha256} beside the package file, or null when there is none. */
    public static Dissemination disseminationFor(Path bagFile, String aip) {
        // For a package file named x.zip, the sidecar looked for is x.zip.sha256 in the same
        // directory.
        String name = bagFile.getFileName().toString();
        Path sidecar = bagFile.resolveSibling(name + ".sha256");
        // With no sidecar the result is null and check adds no dissemination item; a sidecar that
        // is present but unreadable still gives a record, one with a null digest.
        if (!Files.isRegularFile(sidecar)) return null;
        String sha256;
        // A sidecar is one line or a few; a megabyte is more than any holds.
        try (InputStream in = Files.newInputStream(sidecar)) {
            // The text is parsed as a manifest and the digest is looked up under the package
            // file's bare name, so a sidecar that lists it under another name yields null.
            sha256 = BagFiles.manifest(new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8)).get(name);
        } catch (IOException e) {
            sha256 = null;   // unreadable: it records nothing, and the check says so
        }
        // The aip is carried through as given and may be null, which leaves the dissemination item
        // without evidence.
        return new Dissemination(aip, sidecar.getFileName().toString(), sha256);
    }

    /** Checks the bag, reading its own files. */
    public static Report check(Bag bag, Options options) throws IOException {
        // The one list every check step below appends to; the report gets an unmodifiable copy at
        // the end.
        List<Item> items = new ArrayList<>();
        // A missing bag-info.txt gives an empty map, so every field below reads as null: the
        // bag-info item warns, Payload-Oxum is not checked, and the AIP is sought in the model.
        Map<String, String> info = bag.text("bag-info.txt", MAX_TEXT).map(BagFiles::info).orElse(Map.of());
        // Read once and shared by the BagIt checks and the METS checksum comparison.
        Map<String, Map<String, String>> manifests = manifests(bag, "manifest-");
        // The BagIt checks run first, so their items lead the list.
        bagit(bag, info, manifests, items);
        // bag-info names the AIP the bag holds, and when it was bagged.
        List<String> lacking = missing(info, "External-Identifier", "Bagging-Date");
        // When both fields are present, their values become the args; otherwise the warning lists
        // the missing labels, comma-joined, e.g. "External-Identifier, Bagging-Date".
        items.add(lacking.isEmpty()
                ? item("bag-info", Section.PACKAGE, Result.PASS, "bag-info", List.of(),
                        info.get("External-Identifier"), info.get("Bagging-Date"))
                : item("bag-info", Section.PACKAGE, Result.WARNING, "bag-info-lacks", List.of(), String.join(", ", lacking)));

        // The model is parsed as the viewer parses it, so the check sees what the viewer shows.
        Model model = ModelFactory.createDefaultModel();
        // Without a model file the model stays empty rather than null, so the later steps still
        // run; they find no AIP unless bag-info names one.
        if (!bag.has("data/aip.ttl")) {
            items.add(item("aip-model", Section.PACKAGE, Result.FAIL, "model-missing", List.of()));
        } else {
            try {
                RDFParser.source(new ByteArrayInputStream(bag.read("data/aip.ttl", MAX_TEXT)))
                        .lang(Lang.TURTLE).base(RELATIVE).parse(model);
                // The arg is the number of triples parsed.
                items.add(item("aip-model", Section.PACKAGE, Result.PASS, "model", List.of(), model.size()));
            } catch (IOException | RuntimeException e) {
                // Both read and parse failures become a FAIL item instead of ending the check; the
                // remaining steps go on with whatever the model holds.
                items.add(item("aip-model", Section.PACKAGE, Result.FAIL, "model-unreadable", List.of(), message(e)));
            }
        }
        // bag-info's External-Identifier takes precedence; the model is searched only when
        // bag-info names no AIP.
        String aip = info.get("External-Identifier");
        // Falls back to the first URI subject typed im:ArchivalInformationPackage, skipping blank
        // nodes; with several such subjects, the one taken is whichever Jena lists first.
        if (aip == null)
            aip = model.listSubjectsWithProperty(RDF.type, model.createResource(IM + "ArchivalInformationPackage"))
                    .filterKeep(RDFNode::isURIResource).nextOptional().map(Resource::getURI).orElse(null);
        // getResource returns a resource even for an IRI the model never mentions, so self is
        // non-null whenever aip is.
        Resource self = aip == null ? null : model.getResource(aip);
        // Only this type marks a collection; it switches on the member checks and changes how
        // content information is judged.
        boolean collection = self != null
                && self.hasProperty(RDF.type, model.createResource(AM + "ArchivalInformationCollection"));
        // There are three outcomes: no IRI at all fails as unnamed; an IRI typed as a collection
        // or a package passes; an IRI of neither type, such as one named only in bag-info, fails
        // as untyped.
        if (self == null)
            items.add(item("aip-identified", Section.PACKAGE, Result.FAIL, "unnamed", List.of()));
        else if (collection || self.hasProperty(RDF.type, model.createResource(IM + "ArchivalInformationPackage")))
            items.add(item("aip-identified", Section.PACKAGE, Result.PASS, "identified", List.of(), aip));
        else
            items.add(item("aip-identified", Section.PACKAGE, Result.FAIL, "untyped", List.of(), aip));
        // Added only when the caller found a sidecar; it lands in PACKAGE after identification.
        if (options.dissemination() != null) items.add(dissemination(bag, options.dissemination()));

        // Empty when aip is null; oais then treats the AIP as lacking all four of its own
        // components.
        List<AipParts.Part> parts = AipParts.parts(model, aip);
        oais(bag, model, self, collection, parts, items);
        metadata(bag, manifests, items);
        // Each hasMemberAip IRI not among the other open AIPs counts as closed: members A, B and C
        // with others {A} give a warning with details B and C and the arg 2.
        if (collection) {
            List<String> members = uris(self, AM + "hasMemberAip");
            // A null set is treated as empty, which makes every member closed.
            Set<String> others = options.others() == null ? Set.of() : options.others();
            List<String> closed = members.stream().filter(m -> !others.contains(m)).toList();
            items.add(closed.isEmpty()
                    ? item("members-open", Section.COLLECTION, Result.PASS, "members-open", List.of(), members.size())
                    : item("members-open", Section.COLLECTION, Result.WARNING, "members-not-open", closed, closed.size()));
        }
        // Read after the items and from the same model and parts; it never feeds into the items or
        // the verdict.
        RecordedCompleteness recorded = RecordedCompleteness.read(model, self, info.get("Bagging-Date"), parts);
        // The label is null when there is no AIP; checkedAt is the moment the report is built.
        return new Report(bag.name(), aip, self == null ? null : label(self), collection, Instant.now(),
                options.checkedBy(), List.copyOf(items), recorded);
    }

    // --- BAGIT ------------------------------------------------------------------------

    private static void bagit(Bag bag, Map<String, String> info, Map<String, Map<String, String>> manifests,
                              List<Item> items) throws IOException {
        // A missing bagit.txt gives an empty map, so both fields are missing and the declaration
        // fails; by contrast, gaps in bag-info only warn.
        Map<String, String> declared = bag.text("bagit.txt", MAX_TEXT).map(BagFiles::info).orElse(Map.of());
        List<String> undeclared = missing(declared, "BagIt-Version", "Tag-File-Character-Encoding");
        items.add(undeclared.isEmpty()
                ? item("bagit-declaration", Section.BAGIT, Result.PASS, "declaration", List.of(),
                        declared.get("BagIt-Version"), declared.get("Tag-File-Character-Encoding"))
                : item("bagit-declaration", Section.BAGIT, Result.FAIL, "declaration-lacks", List.of(),
                        String.join(", ", undeclared)));

        // Names follow the map's order, which is BagFiles.ALGORITHMS order; the string is empty
        // when there are no manifests.
        String names = String.join(", ", manifests.keySet().stream().map(a -> "manifest-" + a + ".txt").toList());
        items.add(manifests.isEmpty()
                ? item("payload-manifest", Section.BAGIT, Result.FAIL, "no-manifest", List.of())
                : item("payload-manifest", Section.BAGIT, Result.PASS, "manifests", List.of(), names));

        // Every manifest's files must be held as listed, and every payload file listed in each.
        List<String> problems = new ArrayList<>();
        // Each manifest is checked on its own: every listed digest is verified, and every payload
        // file must appear in it. A file left out of one of two manifests is therefore reported
        // once, for that manifest.
        for (Map.Entry<String, Map<String, String>> m : manifests.entrySet()) {
            problems.addAll(fixity(bag, m.getKey(), "manifest-" + m.getKey() + ".txt", m.getValue()));
            // Payload paths are compared literally with the manifest's keys.
            for (Bag.Entry e : bag.payload())
                if (!m.getValue().containsKey(e.path()))
                    problems.add(e.path() + ": not listed in manifest-" + m.getKey() + ".txt");
        }
        // With no manifest at all, every payload file is reported, so fixity fails alongside
        // payload-manifest.
        if (manifests.isEmpty())
            for (Bag.Entry e : bag.payload()) problems.add(e.path() + ": in no payload manifest");
        items.add(problems.isEmpty()
                ? item("payload-fixity", Section.BAGIT, Result.PASS, "fixity", List.of(), bag.payload().size(), names)
                : item("payload-fixity", Section.BAGIT, Result.FAIL, "fixity-fails", problems, problems.size()));

        // Checked only when bag-info gives a Payload-Oxum.
        String oxum = info.get("Payload-Oxum");
        if (oxum != null) {
            long bytes = bag.payload().stream().mapToLong(Bag.Entry::size).sum();
            int count = bag.payload().size();
            // Compared as text after stripping outer whitespace: three files of 100, 200 and 700
            // bytes must read "1000.3", and "01000.3" fails.
            items.add(oxum.strip().equals(bytes + "." + count)
                    ? item("payload-oxum", Section.BAGIT, Result.PASS, "oxum", List.of(), bytes, count)
                    : item("payload-oxum", Section.BAGIT, Result.FAIL, "oxum-differs", List.of(), oxum, bytes, count));
        }

        // Tag manifests are optional; without any, no tag-manifest item is added.
        Map<String, Map<String, String>> tags = manifests(bag, "tagmanifest-");
        if (!tags.isEmpty()) {
            List<String> tagProblems = new ArrayList<>();
            int listed = 0;
            for (Map.Entry<String, Map<String, String>> m : tags.entrySet()) {
                tagProblems.addAll(fixity(bag, m.getKey(), "tagmanifest-" + m.getKey() + ".txt", m.getValue()));
                // Counts entries across all tag manifests, so a file listed in two of them is
                // counted twice.
                listed += m.getValue().size();
            }
            String tagNames = String.join(", ", tags.keySet().stream().map(a -> "tagmanifest-" + a + ".txt").toList());
            items.add(tagProblems.isEmpty()
                    ? item("tag-manifest", Section.BAGIT, Result.PASS, "tag-fixity", List.of(), listed, tagNames)
                    : item("tag-manifest", Section.BAGIT, Result.FAIL, "tag-fixity-fails", tagProblems, tagProblems.size()));
        }

        // Each fetch.txt path must already be in the bag; nothing is fetched, and the URL appears
        // only in the detail line.
        if (bag.has("fetch.txt")) {
            List<BagFiles.Fetch> fetch = BagFiles.fetch(bag.text("fetch.txt", MAX_TEXT).orElse(""));
            List<String> absent = new ArrayList<>();
            for (BagFiles.Fetch f : fetch)
                if (!bag.has(f.path())) absent.add(f.path() + " (" + f.url() + ")");
            items.add(absent.isEmpty()
                    ? item("fetch", Section.BAGIT, Result.PASS, "fetch", List.of(), fetch.size())
                    : item("fetch", Section.BAGIT, Result.FAIL, "fetch-missing", absent, absent.size()));
        }

        List<String> entries = new ArrayList<>();
        // One detail line per unsafe entry, naming why it is unsafe.
        for (Bag.Unsafe u : bag.unsafe())
            entries.add(u.name() + ": " + switch (u.why()) {
                case PATH -> "a path that leaves the bag";
                case LINK -> "a link";
                case SPECIAL -> "not a regular file";
                case DUPLICATE -> "a second entry of the same name";
            });
        // Files beside the bag are appended after the unsafe lines, into the same details.
        bag.outside().forEach(o -> entries.add(o + ": beside the bag, not in it"));
        // Unsafe entries decide first: any unsafe entry fails, with the outside lines included in
        // the details. Outside files alone only warn. The count arg counts only the kind that
        // decided the result.
        items.add(!bag.unsafe().isEmpty()
                ? item("safe-entries", Section.BAGIT, Result.FAIL, "unsafe", entries, bag.unsafe().size())
                : !bag.outside().isEmpty()
                ? item("safe-entries", Section.BAGIT, Result.WARNING, "outside", entries, bag.outside().size())
                : item("safe-entries", Section.BAGIT, Result.PASS, "safe", List.of()));
    }

    /** The bag's manifests of a kind, by algorithm, strongest first. */
    private static Map<String, Map<String, String>> manifests(Bag bag, String prefix) throws IOException {
        // A LinkedHashMap keeps BagFiles.ALGORITHMS order, which metadata relies on when it takes
        // the first key as the strongest.
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        // Only algorithms in BagFiles.ALGORITHMS are looked for; a manifest for any other
        // algorithm is never read.
        for (String alg : BagFiles.ALGORITHMS) {
            var text = bag.text(prefix + alg + ".txt", MAX_TEXT);
            if (text.isPresent()) out.put(alg, BagFiles.manifest(text.get()));
        }
        return out;
    }

    /** One line for each listed file that is missing or holds another digest. */
    private static List<String> fixity(Bag bag, String alg, String manifest, Map<String, String> digests)
            throws IOException {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> d : digests.entrySet()) {
            // A listed file that is absent is reported and skipped, not digested.
            if (!bag.has(d.getKey())) {
                out.add(d.getKey() + ": listed in " + manifest + " but not in the bag");
                continue;
            }
            String found;
            // Each file is streamed through the manifest's own algorithm.
            try (InputStream in = bag.open(d.getKey())) {
                found = BagFiles.digest(in, alg).hex();
            }
            // The comparison ignores case, so uppercase hex in a manifest still matches.
            if (!found.equalsIgnoreCase(d.getValue()))
                out.add(d.getKey() + ": " + manifest + " gives " + alg + ":" + d.getValue()
                        + ", the file has " + alg + ":" + found);
        }
        return out;
    }

    /**
     * Digests the whole package file the bag was read from, not any entry inside it.
     */
    private static Item dissemination(Bag bag, Dissemination d) throws IOException {
        String file = bag.source().getFileName().toString();
        // A sidecar that gives no digest for this file fails, naming the sidecar and the file.
        if (d.sha256() == null)
            return item("dissemination", Section.PACKAGE, Result.FAIL, "dissemination-unrecorded", List.of(),
                    d.sidecar(), file);
        String found;
        try (InputStream in = Files.newInputStream(bag.source())) {
            found = BagFiles.digest(in, "sha256").hex();
        }
        Item i = found.equalsIgnoreCase(d.sha256())
                ? item("dissemination", Section.PACKAGE, Result.PASS, "dissemination", List.of(), d.sidecar(), found)
                : item("dissemination", Section.PACKAGE, Result.FAIL, "dissemination-differs", List.of(),
                        d.sidecar(), d.sha256(), found);
        // When the AIP is known, the item gets one evidence line naming the file and that AIP;
        // otherwise it keeps no evidence.
        return d.aip() == null ? i : new Item(i.id(), i.section(), i.conformance(), i.result(), i.why(), i.args(),
                List.of(file + " as disseminated for " + d.aip()), i.details());
    }

    // --- OAIS ----------------------------------------------------------------------------

    private static void oais(Bag bag, Model model, Resource self, boolean collection, List<AipParts.Part> parts,
                             List<Item> items) {
        // Without an AIP there are no parts, so the AIP counts as lacking each of its own.
        List<String> own = parts.isEmpty() ? List.of("Content Information", "Preservation Description Information",
                "Packaging Information", "Package Description") : parts.get(0).lacks();
        // A collection meets content information through its members, not through CIs of its own.
        if (collection) {
            int members = uris(self, AM + "hasMemberAip").size();
            items.add(members == 0
                    ? item("content-information", Section.OAIS, Result.FAIL, "no-members", List.of())
                    : item("content-information", Section.OAIS, Result.PASS, "members", List.of(), members));
        } else {
            // Otherwise the AIP part's own lacks decide; the arg counts distinct CI IRIs.
            items.add(own.contains("Content Information")
                    ? item("content-information", Section.OAIS, Result.FAIL, "no-content-information", List.of())
                    : item("content-information", Section.OAIS, Result.PASS, "content-information", List.of(),
                            uris(self, IM + "hasContentInformation").size()));
        }
        // Only a warning, with one detail per CI that lacks representation information; on a pass,
        // the arg counts CIs, or 0 without an AIP.
        List<String> repInfo = reasons(parts, "Representation Information");
        items.add(repInfo.isEmpty()
                ? item("representation-information", Section.OAIS, Result.PASS, "representation-information", List.of(),
                        self == null ? 0 : uris(self, IM + "hasContentInformation").size())
                : item("representation-information", Section.OAIS, Result.WARNING, "representation-information-lacks",
                        repInfo, repInfo.size()));
        // Gathers the AIP's missing PDI and each PDI's missing kinds; with no AIP, parts is empty,
        // so this warns from own alone and has no details.
        List<String> pdi = reasons(parts, "Preservation Description Information", "Reference Information",
                "Provenance Information", "Context Information", "Fixity Information", "Access Rights Information");
        items.add(own.contains("Preservation Description Information") || !pdi.isEmpty()
                ? item("pdi", Section.OAIS, Result.WARNING, "pdi-lacks", pdi)
                : item("pdi", Section.OAIS, Result.PASS, "pdi", List.of()));
        // The details come from the AIP part's lack; with no AIP they are empty.
        items.add(own.contains("Packaging Information")
                ? item("packaging-information", Section.OAIS, Result.WARNING, "packaging-information-lacks",
                        reasons(parts, "Packaging Information"))
                : item("packaging-information", Section.OAIS, Result.PASS, "packaging-information", List.of()));
        items.add(own.contains("Package Description")
                ? item("package-description", Section.OAIS, Result.WARNING, "package-description-lacks",
                        reasons(parts, "Package Description"))
                : item("package-description", Section.OAIS, Result.PASS, "package-description", List.of()));

        // Every storage location in the bag, as the viewer maps it, must be a file the bag holds.
        Set<String> located = new TreeSet<>();
        for (Statement s : model.listStatements(null, model.createProperty(IM + "hasStorageLocation"), (RDFNode) null).toList())
            if (s.getObject().isURIResource() && s.getResource().getURI().startsWith(RELATIVE))
                located.add("data/" + s.getResource().getURI().substring(RELATIVE.length()));
        // Each mapped path must be a bag entry; those missing fail, one detail each.
        List<String> notHeld = located.stream().filter(p -> !bag.has(p)).toList();
        items.add(notHeld.isEmpty()
                ? item("data-objects-held", Section.OAIS, Result.PASS, "held", List.of(), located.size())
                : item("data-objects-held", Section.OAIS, Result.FAIL, "not-held", notHeld, notHeld.size()));
    }

    /** The AipParts reasons for these lacks only. */
    private static List<String> reasons(List<AipParts.Part> parts, String... lacks) {
        // Rebuilds each part with only the wanted lacks, then phrases them: a CI labelled Scans
        // that lacks Data Object and Representation Information, filtered for the latter, gives
        // "Scans has no Representation Information".
        List<String> wanted = List.of(lacks);
        return AipParts.reasons(parts.stream().map(p -> new AipParts.Part(p.iri(), p.label(),
                p.lacks().stream().filter(wanted::contains).toList())).toList());
    }

    // --- METADATA ------------------------------------------------------------------------

    private static void metadata(Bag bag, Map<String, Map<String, String>> manifests, List<Item> items) {
        // The METS item appears only when the file exists.
        if (bag.has(MetsDocument.FILE)) {
            // Checksums are compared with the strongest payload manifest's.
            String alg = manifests.isEmpty() ? null : manifests.keySet().iterator().next();
            try {
                MetsDocument mets = MetsDocument.read(bag.read(MetsDocument.FILE, MetsDocument.MAX_BYTES));
                List<String> problems = mets.problems("", alg == null ? Map.of() : manifests.get(alg), alg, bag::has);
                items.add(problems.isEmpty()
                        ? item("mets", Section.METADATA, Result.PASS, "mets", List.of(),
                                mets.files().size(), mets.structMaps().size())
                        : item("mets", Section.METADATA, Result.FAIL, "mets-problems", problems, problems.size()));
            } catch (IOException | RuntimeException e) {
                items.add(item("mets", Section.METADATA, Result.FAIL, "mets-unreadable", List.of(), message(e)));
            }
        }
        if (bag.has(PremisEvents.FILE)) {
            try {
                // Any read or parse failure falls to the FAIL item below.
                PremisEvents.Read read = PremisEvents.read(bag.read(PremisEvents.FILE, MAX_TEXT));
                List<String> evidence = new ArrayList<>();
                // One evidence line per event, "when type: outcome (agents)", with "-" for absent
                // fields, e.g. "- ingest: success".
                for (PremisEvents.Event e : read.events())
                    evidence.add(or(e.when()) + " " + or(e.type()) + ": " + or(e.outcome())
                            + (e.agents().isEmpty() ? "" : " (" + String.join(", ", e.agents()) + ")"));
                // Built directly rather than through item(), because item() would leave the
                // evidence empty; any readable PREMIS file passes.
                items.add(new Item("premis", Section.METADATA, "premis", Result.PASS, "premis",
                        List.of(read.events().size(), read.agents(), read.objects()), List.copyOf(evidence), List.of()));
            } catch (IOException | RuntimeException e) {
                items.add(item("premis", Section.METADATA, Result.FAIL, "premis-unreadable", List.of(), message(e)));
            }
        }
    }

    // --- what RecordedCompleteness asks of the model ---------------------------------------

    /** The event's time as written: prov:atTime, else prov:endedAtTime, else prov:startedAtTime; null without. */
    public static String when(Resource event) {
        // The order sets precedence: the first of these properties with a literal value wins.
        for (String p : List.of("atTime", "endedAtTime", "startedAtTime")) {
            String t = literal(event, PROV + p);
            if (t != null) return t;
        }
        return null;
    }

    /** Its rdfs:label, else its dc:title, else null. */
    public static String label(Resource r) {
        // Non-literal values are skipped by literal(), so a resource-valued label falls through to
        // dc:title.
        String l = literal(r, RDFS.label.getURI());
        return l != null ? l : literal(r, DC_TITLE);
    }

    /** Its storage location as a bag path ({@code http://relative.invalid/x} is {@code data/x}), or null. */
    public static String fileOf(Resource dataObject) {
        for (Statement s : dataObject.listProperties(dataObject.getModel().createProperty(IM + "hasStorageLocation")).toList())
            if (s.getObject().isURIResource() && s.getResource().getURI().startsWith(RELATIVE))
                return "data/" + s.getResource().getURI().substring(RELATIVE.length());
        return null;
    }

    // --- small helpers -----------------------------------------------------------------

    private static Item item(String id, Section section, Result result, String why, List<String> details,
                             Object... args) {
        // A BagIt rule answers to RFC 8493 itself; every other rule has its own conformance entry.
        return new Item(id, section, section == Section.BAGIT ? null : id, result, why, List.of(args), List.of(),
                List.copyOf(details));
    }

    /**
     * Label order is kept, so the joined message lists fields in the order they were asked for.
     */
    private static List<String> missing(Map<String, String> fields, String... labels) {
        List<String> out = new ArrayList<>();
        for (String l : labels)
            if (fields.get(l) == null || fields.get(l).isBlank()) out.add(l);
        return out;
    }

    /** The URIs a property links the resource to, sorted; none for a null resource. */
    private static List<String> uris(Resource r, String property) {
        // A null resource gives an empty list, so callers need not check self first.
        if (r == null) return List.of();
        // Duplicates are dropped and the IRIs sorted, so the counts do not depend on statement
        // order or repetition.
        return r.listProperties(r.getModel().createProperty(property)).toList().stream()
                .filter(s -> s.getObject().isURIResource()).map(s -> s.getResource().getURI())
                .distinct().sorted().toList();
    }

    /**
     * Returns the lexical form of the first literal, without its datatype or language.
     */
    private static String literal(Resource r, String property) {
        for (Statement s : r.listProperties(r.getModel().createProperty(property)).toList())
            if (s.getObject().isLiteral()) return s.getLiteral().getLexicalForm();
        return null;
    }

    /**
     * Some exceptions carry no message; toString then at least names the exception class.
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * Stands in for absent PREMIS fields in the evidence lines.
     */
    private static String or(String s) {
        return s == null ? "-" : s;
    }
}
