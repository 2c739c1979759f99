package info.evvizo.aip.check;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.RDF;

/**
 * The completeness judgement recorded on an AIP:
 * <ul>
 *   <li>the <em>communities</em> the AIP is judged against, with the Knowledge Base held for
 *       each and its decision state (<em>proposed</em> or <em>confirmed</em>, who decided and
 *       when);</li>
 *   <li>the <em>objectives in force</em>;</li>
 *   <li>for each format and community: whether its Representation Information is
 *       <em>covered</em>, a <em>gap</em>, or an <em>accepted gap</em>;</li>
 *   <li>judgements on the AIP's own files, with the Representation Information they rely on.</li>
 * </ul>
 */
public record CompletenessProof(
        /** When the judgement was made. */
        String judgedOn,
        List<Community> communities,
        List<Objective> objectives,
        List<Format> formats,
        /** Judgements on the AIP's own files. */
        List<OwnFiles> ownFiles) {

    public static final String PROOF = "https://evvizo.info/am#completenessProof";
    public static final String CLASS = "https://evvizo.info/am#CompletenessProof";
    public static final String JUDGED_ON = "https://evvizo.info/am#judgedOn";
    public static final String JUDGED_AGAINST = "https://evvizo.info/am#judgedAgainst";
    public static final String JUDGED_COMMUNITY = "https://evvizo.info/am#JudgedCommunity";
    public static final String OBJECTIVE_IN_FORCE = "https://evvizo.info/am#objectiveInForce";
    public static final String OBJECTIVE_CLASS = "https://evvizo.info/am#ObjectiveInForce";
    public static final String FORMAT_JUDGEMENT = "https://evvizo.info/am#formatJudgement";
    public static final String FORMAT_CLASS = "https://evvizo.info/am#FormatJudgement";
    public static final String COMMUNITY = "https://evvizo.info/am#community";
    public static final String OBJECTIVE = "https://evvizo.info/am#objective";
    public static final String HELD_FROM = "https://evvizo.info/am#heldFrom";
    public static final String KNOWLEDGE_BASE = "https://evvizo.info/am#knowledgeBase";
    public static final String KB_VERSION = "https://evvizo.info/am#knowledgeBaseVersion";
    public static final String KB_VERSION_DATE = "https://evvizo.info/am#knowledgeBaseVersionDate";
    public static final String FORMAT_NAME = "https://evvizo.info/am#formatName";
    public static final String FORMAT = "https://evvizo.info/am#format";
    public static final String FOR_COMMUNITY = "https://evvizo.info/am#forJudgedCommunity";
    public static final String OUTCOME = "https://evvizo.info/am#coverageOutcome";
    public static final String COVERED_BY = "https://evvizo.info/am#coveredBy";
    public static final String COVERED_BY_TEXT = "https://evvizo.info/am#coveredByText";
    public static final String GAP_TEXT = "https://evvizo.info/am#gapText";
    public static final String ACCEPTED_BY = "https://evvizo.info/am#gapAcceptedBy";
    public static final String ACCEPTED_ON = "https://evvizo.info/am#gapAcceptedOn";
    public static final String ACCEPTED_BECAUSE = "https://evvizo.info/am#gapAcceptedBecause";
    public static final String DATA_OBJECTS = "https://evvizo.info/am#dataObjectCount";
    public static final String OWN_FILES_JUDGEMENT = "https://evvizo.info/am#ownFilesJudgement";
    public static final String OWN_FILES_CLASS = "https://evvizo.info/am#OwnFilesJudgement";
    public static final String OWN_FILES_TEXT = "https://evvizo.info/am#ownFilesText";
    public static final String REPINFO = "https://evvizo.info/am#representationInformation";
    public static final String REPINFO_NAME = "https://evvizo.info/am#repInfoName";
    public static final String DECISION = "https://evvizo.info/am#decisionState";
    public static final String PROPOSED = "https://evvizo.info/am#Proposed";
    public static final String CONFIRMED = "https://evvizo.info/am#Confirmed";
    public static final String DECIDED_BY = "https://evvizo.info/am#decidedByText";
    public static final String DECIDED_ON = "https://evvizo.info/am#decidedOn";

    public static final String PROPOSED_KEY = "proposed";
    public static final String CONFIRMED_KEY = "confirmed";

    /** A proof without judgements on the AIP's own files. */
    public CompletenessProof(String judgedOn, List<Community> communities, List<Objective> objectives,
            List<Format> formats) {
        this(judgedOn, communities, objectives, formats, List.of());
    }

    public CompletenessProof {
        // Only ownFiles is defaulted to empty. The other lists are used as given.
        ownFiles = ownFiles == null ? List.of() : ownFiles;
    }

    /**
     * Every class a written proof and its parts are typed with.
     */
    public static final List<String> CLASSES =
            List.of(CLASS, JUDGED_COMMUNITY, OBJECTIVE_CLASS, FORMAT_CLASS, OWN_FILES_CLASS);
    /**
     * Every property linking the AIP, the proof, its parts and their community.
     */
    public static final List<String> LINKS =
            List.of(PROOF, JUDGED_AGAINST, OBJECTIVE_IN_FORCE, FORMAT_JUDGEMENT, FOR_COMMUNITY, OWN_FILES_JUDGEMENT);

    /** The most coverage gaps listed in a verdict; beyond that the rest are counted. */
    private static final int MAX_BECAUSE = 5;

    /** How a community's Representation Information for a format stands: covered, an unresolved
     *  gap, or an accepted gap. */
    public enum Outcome {
        COVERED("covered", "https://evvizo.info/am#Covered"),
        GAP("gap", "https://evvizo.info/am#Gap"),
        ACCEPTED_GAP("accepted-gap", "https://evvizo.info/am#AcceptedGap");

        private final String key, iri;

        Outcome(String key, String iri) {
            this.key = key;
            this.iri = iri;
        }

        public String key() { return key; }

        public String iri() { return iri; }

        /**
         * Returns null for an IRI that names no outcome. read skips such parts.
         */
        static Outcome ofIri(String iri) {
            for (Outcome o : values()) {
                if (o.iri.equals(iri)) return o;
            }
            return null;
        }
    }

    /** A community the AIP is judged against, with the Knowledge Base (if any) held for it.
     *  {@code decision} is {@code "proposed"} or {@code "confirmed"} (the keys
     *  {@link #PROPOSED_KEY} and {@link #CONFIRMED_KEY}). */
    public record Community(String iri, String label, String definition, List<String> from,
                            String knowledgeBase, Integer knowledgeBaseVersion, String versionDate,
                            String decision, String decidedBy, String decidedOn) {
        /** A community without a recorded decision. */
        public Community(String iri, String label, String definition, List<String> from,
                         String knowledgeBase, Integer knowledgeBaseVersion, String versionDate) {
            this(iri, label, definition, from, knowledgeBase, knowledgeBaseVersion, versionDate,
                 null, null, null);
        }

        /** A community whose membership is still being decided. */
        public boolean proposed() {
            // Compared exactly, so only the lowercase key counts as proposed.
            return PROPOSED_KEY.equals(decision);
        }
    }

    /** One community's verdict folded out of the judgement; {@link #verdicts()}. */
    public record CommunityVerdict(Community community, String verdict, List<String> because) {
        public static final String COMPLETE = "complete";
        public static final String ACCEPTED_GAPS = "complete-with-accepted-gaps";
        public static final String INCOMPLETE = "incomplete";
        public static final String NO_KNOWLEDGE_BASE = "no-knowledge-base";
    }

    /** The verdict per judged community, with the gaps that make it incomplete. A community
     *  without a Knowledge Base gets no completeness verdict. */
    public List<CommunityVerdict> verdicts() {
        List<CommunityVerdict> out = new ArrayList<>();
        for (Community c : communities) {
            // Communities without a Knowledge Base skip the format scan entirely.
            if (c.knowledgeBase() == null) {
                out.add(new CommunityVerdict(c, CommunityVerdict.NO_KNOWLEDGE_BASE, List.of()));
                continue;
            }
            List<String> gaps = new ArrayList<>();
            boolean accepted = false;
            for (Format f : formats) {
                // Formats are matched to a community by label, not IRI. A community with a null
                // label matches no format.
                if (f.community() != null && f.community().equals(c.label())) {
                    if (f.outcome() == Outcome.GAP) {
                        String line = (f.format() == null ? "" : f.format() + ": ")
                                + (f.gap() == null ? "" : f.gap());
                        // A gap with neither format nor text is skipped. Duplicates are compared
                        // after stripping, so text differing only in outer spaces is listed once.
                        if (!line.isBlank() && !gaps.contains(line.strip())) gaps.add(line.strip());
                    } else if (f.outcome() == Outcome.ACCEPTED_GAP) accepted = true;
                }
            }
            // Lists of up to five gaps are kept whole. Beyond that, four are kept and the rest are
            // counted. For example, 7 gaps become 4 lines plus "and 3 more", which makes 5
            // entries.
            if (gaps.size() > MAX_BECAUSE) {
                int more = gaps.size() - (MAX_BECAUSE - 1);
                gaps = new ArrayList<>(gaps.subList(0, MAX_BECAUSE - 1));
                gaps.add("and " + more + " more");
            }
            // An unresolved gap outweighs any accepted gap.
            out.add(new CommunityVerdict(c,
                    !gaps.isEmpty() ? CommunityVerdict.INCOMPLETE
                    : accepted ? CommunityVerdict.ACCEPTED_GAPS
                    : CommunityVerdict.COMPLETE,
                    List.copyOf(gaps)));
        }
        return List.copyOf(out);
    }

    /** True when any judged community is still proposed. */
    public boolean provisional() {
        return communities.stream().anyMatch(Community::proposed);
    }

    /** An objective in force, with the signals it is held from. */
    public record Objective(String iri, String label, String statement, List<String> from) {}

    /** The judgement for one format of the AIP's content and one community. */
    public record Format(String format, String formatIri, String community,
                         Outcome outcome, List<String> coveredBy, String gap, String acceptedBy,
                         String acceptedOn, String acceptedBecause, int dataObjects) {}

    /** The judgement on some of the AIP's own files, the Representation Information they relate
     *  to, and one community. */
    public record OwnFiles(String files, String repInfo, String repInfoIri, String community,
                           Outcome outcome, List<String> coveredBy, String gap) {}

    /** The own-files judgements that are gaps, one line each. */
    public List<String> ownFileGaps() {
        List<String> out = new ArrayList<>();
        for (OwnFiles f : ownFiles) {
            if (f.outcome() == Outcome.GAP) {
                out.add(f.files() + (f.community() == null ? "" : ", for " + f.community())
                        + ": " + (f.gap() == null ? f.repInfo() : f.gap()));
            }
        }
        return out;
    }

    /**
     * True when two proofs record the same judgement: their sorted communities, objectives,
     * formats and own-files judgements are equal. The judgement date is not compared.
     */
    public boolean sameJudgement(CompletenessProof other) {
        if (other == null) return false;
        // Both sides are sorted, so order, surrounding spaces, duplicate words and times within a
        // day make no difference.
        CompletenessProof a = sorted(), b = other.sorted();
        return a.communities.equals(b.communities)
                && a.objectives.equals(b.objectives)
                && a.formats.equals(b.formats)
                && a.ownFiles.equals(b.ownFiles);
    }

    /** The proof with every text stripped (blank to null), every list of words sorted and
     *  deduplicated, every date narrowed to its day, and every list of parts sorted. */
    public CompletenessProof sorted() {
        List<Community> c = new ArrayList<>();
        for (Community x : communities) {
            // A null community IRI becomes empty text because the comparator below compares IRIs
            // directly. Objectives are handled the same way.
            c.add(new Community(nz(clean(x.iri())), clean(x.label()), clean(x.definition()),
                    words(x.from()), clean(x.knowledgeBase()), x.knowledgeBaseVersion(),
                    day(clean(x.versionDate())), clean(x.decision()), clean(x.decidedBy()),
                    day(clean(x.decidedOn()))));
        }
        // Labels are compared case-insensitively, with null as empty text, and the IRI breaks
        // ties.
        c.sort(java.util.Comparator.<Community, String>comparing(x -> nz(x.label()),
                String.CASE_INSENSITIVE_ORDER).thenComparing(Community::iri));
        List<Objective> o = new ArrayList<>();
        for (Objective x : objectives) {
            o.add(new Objective(nz(clean(x.iri())), clean(x.label()), clean(x.statement()),
                    words(x.from())));
        }
        o.sort(java.util.Comparator.<Objective, String>comparing(x -> nz(x.label()),
                String.CASE_INSENSITIVE_ORDER).thenComparing(Objective::iri));
        List<Format> f = new ArrayList<>();
        for (Format x : formats) {
            f.add(new Format(clean(x.format()), clean(x.formatIri()), clean(x.community()),
                    x.outcome(), words(x.coveredBy()), clean(x.gap()), clean(x.acceptedBy()),
                    day(clean(x.acceptedOn())), clean(x.acceptedBecause()), x.dataObjects()));
        }
        // Outcome compares in declaration order: covered, gap, accepted gap.
        f.sort(java.util.Comparator.<Format, String>comparing(x -> nz(x.format()),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(x -> nz(x.community()), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Format::outcome).thenComparing(x -> nz(x.gap())));
        List<OwnFiles> own = new ArrayList<>();
        for (OwnFiles x : ownFiles) {
            own.add(new OwnFiles(clean(x.files()), clean(x.repInfo()), clean(x.repInfoIri()),
                    clean(x.community()), x.outcome(), words(x.coveredBy()), clean(x.gap())));
        }
        own.sort(java.util.Comparator.<OwnFiles, String>comparing(x -> nz(x.files()),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(x -> nz(x.community()), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(x -> nz(x.repInfo()), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(OwnFiles::outcome).thenComparing(x -> nz(x.gap())));
        // The judgement date is passed through as given, without stripping or narrowing to the
        // day.
        return new CompletenessProof(judgedOn, List.copyOf(c), List.copyOf(o), List.copyOf(f),
                List.copyOf(own));
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String clean(String s) { return s == null || s.isBlank() ? null : s.strip(); }

    private static List<String> words(List<String> in) {
        // Case-insensitive set: "PDF" and "pdf" count as one, and the first one added is kept.
        TreeSet<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (in != null) in.stream().map(CompletenessProof::clean).filter(Objects::nonNull).forEach(out::add);
        return List.copyOf(out);
    }

    /** The IRI of an AIP's own proof: the AIP's IRI with a {@code completeness-proof} fragment,
     *  or that suffix after a dash when the IRI already has a fragment. */
    public static String iriOf(String aip) {
        // For example, "urn:aip:1" gives "urn:aip:1#completeness-proof", and "urn:aip#1" gives
        // "urn:aip#1-completeness-proof".
        return aip + (aip.contains("#") ? "-" : "#") + "completeness-proof";
    }

    /**
     * Writes the proof as the AIP's own resource, replacing any proof already on the AIP.
     * {@code stamp} is applied to the proof and to every part.
     */
    public void write(Model m, Resource aip, Consumer<Resource> stamp) {
        // The old proof is removed first so the AIP ends with a single proof link and no stale
        // judgement date.
        remove(m, aip);
        // Parts are numbered by position in the sorted form, so equal judgements produce the same
        // part IRIs.
        CompletenessProof p = sorted();
        String base = iriOf(aip.getURI());
        Resource proof = m.getResource(base);
        // The date is typed as an XSD dateTime without checking its form.
        if (p.judgedOn != null) {
            proof.addLiteral(m.createProperty(JUDGED_ON),
                    m.createTypedLiteral(p.judgedOn, XSDDatatype.XSDdateTime));
        }
        p.writeParts(m, base, stamp);
        aip.addProperty(m.createProperty(PROOF), proof);
    }

    /**
     * The key of this judgement alone: the SHA-256 of the sorted form's text with the judgement
     * date left out. Equal judgements key equally.
     */
    public String judgementKey() {
        // The key hashes the record's text form with the date nulled, so it covers every component
        // the record prints. Adding, renaming or reordering record components changes every key,
        // and with it every shared-proof IRI.
        CompletenessProof p = sorted();
        return sha256(new CompletenessProof(null, p.communities, p.objectives, p.formats,
                p.ownFiles).toString());
    }

    /**
     * Points the AIP at a shared proof and writes that proof only when it is not yet in the
     * model. The proof's IRI is derived from the judgement key and {@code stampKey}, so the same
     * judgement under the same stamp key shares one proof. The judgement date is written on the
     * AIP, not on the shared proof.
     */
    public void writeShared(Model m, Resource aip, String base, String stampKey,
                            Consumer<Resource> stamp) {
        // The IRI keeps the first 32 hex digits (128 bits) of the hash of the judgement key joined
        // to the stamp key with "|". The same judgement under the same stamp key always maps to
        // the same shared proof, and a different stamp key gives a separate proof.
        String iri = base + "completeness-judgement-"
                + sha256(judgementKey() + "|" + stampKey).substring(0, 32);
        // This must run before the existence check below. If this AIP was the last one linking to
        // this same shared proof, remove deletes it, the check then fails, and the proof is
        // written again.
        remove(m, aip);
        Resource proof = m.getResource(iri);
        // A proof that is already typed is reused as it stands. Its parts and stamps are not
        // rewritten, so a stamp passed here only reaches proofs created by this call.
        if (!proof.hasProperty(RDF.type, m.createResource(CLASS))) {
            sorted().writeParts(m, iri, stamp);
        }
        aip.addProperty(m.createProperty(PROOF), proof);
        // The date goes on the AIP because the shared proof stands for many AIPs judged at
        // different times. read prefers this date over any date on the proof.
        if (judgedOn != null) {
            aip.addLiteral(m.createProperty(JUDGED_ON),
                    m.createTypedLiteral(judgedOn, XSDDatatype.XSDdateTime));
        }
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);  // SHA-256 is required of every JVM
        }
    }

    /** Writes the proof resource and its parts under {@code base}, stamping each. */
    private void writeParts(Model m, String base, Consumer<Resource> stamp) {
        // Called on a sorted proof, so parts are written in sorted order.
        Resource proof = m.getResource(base);
        proof.addProperty(RDF.type, m.createResource(CLASS));
        proof.addProperty(m.createProperty("http://www.w3.org/2000/01/rdf-schema#label"),
                "The proof of the AIP's completeness");
        stamp.accept(proof);

        // Labels, not IRIs, are what later parts resolve their community through.
        Map<String, Resource> byLabel = new LinkedHashMap<>();
        int n = 0;
        for (Community c : communities) {
            n++;
            // Part IRIs extend the proof IRI with a kind and a 1-based position.
            Resource r = m.getResource(base + "-community-" + n);
            r.addProperty(RDF.type, m.createResource(JUDGED_COMMUNITY));
            iri(m, r, COMMUNITY, c.iri());
            text(m, r, "http://www.w3.org/2000/01/rdf-schema#label", c.label());
            text(m, r, "http://www.w3.org/2000/01/rdf-schema#comment", c.definition());
            c.from().forEach(held -> text(m, r, HELD_FROM, held));
            iri(m, r, KNOWLEDGE_BASE, c.knowledgeBase());
            if (c.knowledgeBaseVersion() != null) {
                r.addLiteral(m.createProperty(KB_VERSION),
                        m.createTypedLiteral(c.knowledgeBaseVersion()));
            }
            if (c.versionDate() != null) {
                r.addLiteral(m.createProperty(KB_VERSION_DATE),
                        m.createTypedLiteral(c.versionDate(), XSDDatatype.XSDdate));
            }
            // Any decision other than exactly "proposed" is written as confirmed.
            if (c.decision() != null) {
                r.addProperty(m.createProperty(DECISION),
                        m.createResource(c.proposed() ? PROPOSED : CONFIRMED));
            }
            text(m, r, DECIDED_BY, c.decidedBy());
            if (c.decidedOn() != null) {
                r.addLiteral(m.createProperty(DECIDED_ON),
                        m.createTypedLiteral(c.decidedOn(), XSDDatatype.XSDdate));
            }
            stamp.accept(r);
            proof.addProperty(m.createProperty(JUDGED_AGAINST), r);
            // When two communities share a label, the first in sorted order is the one formats and
            // own files point to.
            byLabel.putIfAbsent(c.label(), r);
        }
        n = 0;
        for (Objective objective : objectives) {
            n++;
            Resource r = m.getResource(base + "-objective-" + n);
            r.addProperty(RDF.type, m.createResource(OBJECTIVE_CLASS));
            iri(m, r, OBJECTIVE, objective.iri());
            text(m, r, "http://www.w3.org/2000/01/rdf-schema#label", objective.label());
            text(m, r, "http://www.w3.org/2000/01/rdf-schema#comment", objective.statement());
            objective.from().forEach(held -> text(m, r, HELD_FROM, held));
            stamp.accept(r);
            proof.addProperty(m.createProperty(OBJECTIVE_IN_FORCE), r);
        }
        n = 0;
        for (Format f : formats) {
            n++;
            Resource r = m.getResource(base + "-format-" + n);
            r.addProperty(RDF.type, m.createResource(FORMAT_CLASS));
            text(m, r, FORMAT_NAME, f.format());
            iri(m, r, FORMAT, f.formatIri());
            // Judgements refer to their community by its label.
            Resource community = f.community() == null ? null : byLabel.get(f.community());
            if (community != null) {
                r.addProperty(m.createProperty(FOR_COMMUNITY), community);
            }
            r.addProperty(m.createProperty(OUTCOME), m.createResource(f.outcome().iri()));
            f.coveredBy().forEach(x -> text(m, r, COVERED_BY_TEXT, x));
            text(m, r, GAP_TEXT, f.gap());
            text(m, r, ACCEPTED_BY, f.acceptedBy());
            if (f.acceptedOn() != null) {
                r.addLiteral(m.createProperty(ACCEPTED_ON),
                        m.createTypedLiteral(f.acceptedOn(), XSDDatatype.XSDdate));
            }
            text(m, r, ACCEPTED_BECAUSE, f.acceptedBecause());
            // The count is written even when it is zero.
            r.addLiteral(m.createProperty(DATA_OBJECTS), m.createTypedLiteral(f.dataObjects()));
            stamp.accept(r);
            proof.addProperty(m.createProperty(FORMAT_JUDGEMENT), r);
        }
        n = 0;
        for (OwnFiles f : ownFiles) {
            n++;
            Resource r = m.getResource(base + "-own-files-" + n);
            r.addProperty(RDF.type, m.createResource(OWN_FILES_CLASS));
            text(m, r, OWN_FILES_TEXT, f.files());
            text(m, r, REPINFO_NAME, f.repInfo());
            iri(m, r, REPINFO, f.repInfoIri());
            Resource community = f.community() == null ? null : byLabel.get(f.community());
            if (community != null) {
                r.addProperty(m.createProperty(FOR_COMMUNITY), community);
            }
            r.addProperty(m.createProperty(OUTCOME), m.createResource(f.outcome().iri()));
            f.coveredBy().forEach(x -> text(m, r, COVERED_BY_TEXT, x));
            text(m, r, GAP_TEXT, f.gap());
            stamp.accept(r);
            proof.addProperty(m.createProperty(OWN_FILES_JUDGEMENT), r);
        }
    }

    /** Removes the AIP's links to its proofs and its judgement date, and every proof (with its
     *  parts) that no other resource links to any more. */
    public static void remove(Model m, Resource aip) {
        Property link = m.createProperty(PROOF);
        List<Statement> links = aip.listProperties(link).toList();
        aip.removeAll(link);
        aip.removeAll(m.createProperty(JUDGED_ON));
        // Links are collected before removal so they can still be followed. Because this AIP's
        // links are already gone, the lookup below only finds other resources, and a proof they
        // still link to is kept.
        for (Statement s : links) {
            if (s.getObject().isResource()
                    && !m.listResourcesWithProperty(link, s.getObject()).hasNext()) {
                Resource proof = s.getResource();
                List<Resource> parts = new ArrayList<>();
                for (String p : List.of(JUDGED_AGAINST, OBJECTIVE_IN_FORCE, FORMAT_JUDGEMENT,
                        OWN_FILES_JUDGEMENT)) {
                    proof.listProperties(m.createProperty(p)).forEachRemaining(x -> {
                        if (x.getObject().isResource()) parts.add(x.getResource());
                    });
                }
                // Parts are deleted without checking for other links to them. Only parts reached
                // through the four part links are removed. The cast picks the removeAll overload
                // that takes an object node.
                for (Resource part : parts) m.removeAll(part, null, (RDFNode) null);
                m.removeAll(proof, null, (RDFNode) null);
            }
        }
    }

    /**
     * Values are stripped, and blank values are not written.
     */
    private static void text(Model m, Resource r, String property, String value) {
        if (value != null && !value.isBlank()) r.addProperty(m.createProperty(property), value.strip());
    }

    /**
     * IRIs are stored as xsd:anyURI literals, not as linked resources. Blank values are not
     * written.
     */
    private static void iri(Model m, Resource r, String property, String value) {
        if (value != null && !value.isBlank()) {
            r.addLiteral(m.createProperty(property), m.createTypedLiteral(value, XSDDatatype.XSDanyURI));
        }
    }

    /** The proof recorded on an AIP, sorted, or null when it carries none. Parts without a known
     *  coverage outcome are skipped. The judgement date on the AIP wins over the one on the proof. */
    public static CompletenessProof read(Model m, Resource aip) {
        if (m == null || aip == null) return null;
        // Only one proof link is followed. judgedCommunities and objectivesInForce, by contrast,
        // gather parts from every linked proof.
        Statement link = aip.getProperty(m.createProperty(PROOF));
        if (link == null || !link.getObject().isResource()) return null;
        Resource proof = link.getResource();

        List<Community> communities = new ArrayList<>();
        Map<Resource, String> communityLabels = new LinkedHashMap<>();
        for (Resource r : parts(m, proof, JUDGED_AGAINST)) {
            String label = literal(r, "http://www.w3.org/2000/01/rdf-schema#label");
            // Labels are kept per part resource, so formats can later be given the label of the
            // community they link to.
            communityLabels.put(r, label);
            String version = literal(r, KB_VERSION);
            Integer v = null;
            // A version that does not parse as an integer is read as absent.
            try { v = version == null ? null : Integer.valueOf(version.strip()); } catch (NumberFormatException ignored) {}
            // literal returns the URI of a resource value, so this compares against the decision
            // IRI. Any other value reads as confirmed.
            String decision = literal(r, DECISION);
            communities.add(new Community(nz(literal(r, COMMUNITY)), label,
                    literal(r, "http://www.w3.org/2000/01/rdf-schema#comment"),
                    literals(r, HELD_FROM), literal(r, KNOWLEDGE_BASE), v, day(literal(r, KB_VERSION_DATE)),
                    decision == null ? null : decision.equals(PROPOSED) ? PROPOSED_KEY : CONFIRMED_KEY,
                    literal(r, DECIDED_BY), day(literal(r, DECIDED_ON))));
        }
        List<Objective> objectives = new ArrayList<>();
        for (Resource r : parts(m, proof, OBJECTIVE_IN_FORCE)) {
            objectives.add(new Objective(nz(literal(r, OBJECTIVE)),
                    literal(r, "http://www.w3.org/2000/01/rdf-schema#label"),
                    literal(r, "http://www.w3.org/2000/01/rdf-schema#comment"), literals(r, HELD_FROM)));
        }
        List<Format> formats = new ArrayList<>();
        for (Resource r : parts(m, proof, FORMAT_JUDGEMENT)) {
            Statement o = r.getProperty(m.createProperty(OUTCOME));
            Outcome outcome = o == null || !o.getObject().isURIResource() ? null : Outcome.ofIri(o.getResource().getURI());
            // Parts with no outcome, or an unknown one, are dropped.
            if (outcome == null) continue;
            Resource c = r.getPropertyResourceValue(m.createProperty(FOR_COMMUNITY));
            String count = literal(r, DATA_OBJECTS);
            int n;
            // A missing or unparsable count reads as zero.
            try { n = count == null ? 0 : Integer.parseInt(count.strip()); } catch (NumberFormatException e) { n = 0; }
            // A linked community outside this proof falls back to that resource's own label.
            formats.add(new Format(literal(r, FORMAT_NAME), literal(r, FORMAT),
                    c == null ? null : communityLabels.getOrDefault(c, literal(c, "http://www.w3.org/2000/01/rdf-schema#label")),
                    outcome, literals(r, COVERED_BY_TEXT), literal(r, GAP_TEXT), literal(r, ACCEPTED_BY),
                    day(literal(r, ACCEPTED_ON)), literal(r, ACCEPTED_BECAUSE), n));
        }
        List<OwnFiles> own = new ArrayList<>();
        for (Resource r : parts(m, proof, OWN_FILES_JUDGEMENT)) {
            Statement o = r.getProperty(m.createProperty(OUTCOME));
            Outcome outcome = o == null || !o.getObject().isURIResource() ? null : Outcome.ofIri(o.getResource().getURI());
            if (outcome == null) continue;
            Resource c = r.getPropertyResourceValue(m.createProperty(FOR_COMMUNITY));
            own.add(new OwnFiles(literal(r, OWN_FILES_TEXT), literal(r, REPINFO_NAME),
                    literal(r, REPINFO),
                    c == null ? null : communityLabels.getOrDefault(c, literal(c, "http://www.w3.org/2000/01/rdf-schema#label")),
                    outcome, literals(r, COVERED_BY_TEXT), literal(r, GAP_TEXT)));
        }
        String judged = literal(aip, JUDGED_ON);
        // Sorting on read narrows dates to the day, so a proof read back compares equal to the one
        // written.
        return new CompletenessProof(judged != null ? judged : literal(proof, JUDGED_ON),
                communities, objectives, formats, own).sorted();
    }

    /** The judged-community parts of every proof linked from the AIP. Empty when the AIP holds
     *  no proof. */
    public static List<Resource> judgedCommunities(Model m, Resource aip) {
        return individuals(m, aip, JUDGED_AGAINST);
    }

    /** The objective-in-force parts of every proof linked from the AIP. */
    public static List<Resource> objectivesInForce(Model m, Resource aip) {
        return individuals(m, aip, OBJECTIVE_IN_FORCE);
    }

    private static List<Resource> individuals(Model m, Resource aip, String link) {
        List<Resource> out = new ArrayList<>();
        if (m == null || aip == null) return out;
        for (Statement s : aip.listProperties(m.createProperty(PROOF)).toList()) {
            if (s.getObject().isResource()) out.addAll(parts(m, s.getResource(), link));
        }
        return out;
    }

    /** The named IRI of a proof part: its community IRI, or else its objective IRI. */
    public static String namedIri(Resource part) {
        // Community IRI wins when a part carries both.
        String c = literal(part, COMMUNITY);
        return c != null ? c : literal(part, OBJECTIVE);
    }

    private static List<Resource> parts(Model m, Resource proof, String link) {
        List<Resource> out = new ArrayList<>();
        proof.listProperties(m.createProperty(link)).forEachRemaining(s -> {
            if (s.getObject().isResource()) out.add(s.getResource());
        });
        return out;
    }

    private static String literal(Resource r, String property) {
        Statement s = r.getProperty(r.getModel().createProperty(property));
        if (s == null) return null;
        // Both literal and resource values are accepted, the latter as their URI. Blank values
        // count as absent.
        String v = s.getObject().isLiteral() ? s.getLiteral().getLexicalForm()
                : s.getObject().isURIResource() ? s.getResource().getURI() : null;
        return v == null || v.isBlank() ? null : v.strip();
    }

    private static List<String> literals(Resource r, String property) {
        TreeSet<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        r.listProperties(r.getModel().createProperty(property)).forEachRemaining(s -> {
            // Only literal values are read, stripped and deduplicated case-insensitively.
            if (s.getObject().isLiteral() && !s.getString().isBlank()) out.add(s.getString().strip());
        });
        return List.copyOf(out);
    }

    /** The day part of a date-time text; shorter text as found. */
    private static String day(String text) {
        // For example, "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD". The text is not checked to be a
        // date.
        return text == null || text.length() < 10 ? text : text.substring(0, 10);
    }
}
