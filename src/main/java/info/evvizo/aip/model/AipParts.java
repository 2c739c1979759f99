/*
 * Works out from an RDF model which OAIS components an AIP and its parts lack, and words each lack
 * as a reason. parts starts at the AIP IRI and follows its PDIs and CIs, collecting each part's
 * lacks in a fixed order. reasons turns those lacks into "label has no component" phrases, and
 * componentReason tests whether a phrase has that shape. The AIP's own part is always first, which
 * AipChecklist relies on when it reads parts.get(0) as the AIP's own lacks.
 */
package info.evvizo.aip.model;

import info.evvizo.aip.Vocabulary;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

/**
 * The parts an AIP is made of, as OAIS names them, and what each of them lacks: the AIP itself,
 * its Preservation Description Information and its Content Information. A lack reads as
 * "&lt;label&gt; has no &lt;component&gt;", the phrase an archive records as am:incompleteBecause.
 */
public final class AipParts {

    /**
     * Must match the namespace AipChecklist uses, or the two would judge different properties.
     */
    private static final String IM = "http://ontology.oais.info/im/";
    private static final String AM = "https://evvizo.info/am#";

    /** The kinds of Preservation Description Information; each is linked by im:has&lt;Kind&gt;Information. */
    private static final List<String> PDI_KINDS =
            List.of("Reference", "Provenance", "Context", "Fixity", "Access Rights");

    /** Every component a part can lack, as its reason names it. */
    private static final List<String> COMPONENTS = List.of("Content Information",
            "Preservation Description Information", "Packaging Information", "Package Description",
            "Reference Information", "Provenance Information", "Context Information", "Fixity Information",
            "Access Rights Information", "Data Object", "Representation Information");

    private AipParts() {}

    /** One part: its IRI, the name its reasons give it, and the components it lacks, in order. */
    public record Part(String iri, String label, List<String> lacks) {}

    /** The AIP, then each of its PDIs, then each of its Content Informations; empty without an AIP. */
    public static List<Part> parts(Model m, String aip) {
        // Fresh and mutable on every call; empty for a null model or null aip.
        List<Part> out = new ArrayList<>();
        if (m == null || aip == null) return out;
        // getResource always yields a resource, so an IRI the model does not describe still gives
        // one part, lacking Content, Preservation Description, Packaging Information and Package
        // Description.
        Resource a = m.getResource(aip);
        boolean collection = a.hasProperty(RDF.type, m.createResource(AM + "ArchivalInformationCollection"));
        // Only URI objects count, so a CI or PDI given as a blank node reads as absent.
        List<Resource> cis = objects(a, IM + "hasContentInformation");
        List<Resource> pdis = objects(a, IM + "hasPreservationDescriptiveInformation");
        List<String> lacks = new ArrayList<>();
        // A collection holds member AIPs instead of Content Information of its own.
        if (!collection && cis.isEmpty()) lacks.add("Content Information");
        if (pdis.isEmpty()) lacks.add("Preservation Description Information");
        // im:delimitedBy stands for Packaging Information and im:describedBy for Package
        // Description.
        if (objects(a, IM + "delimitedBy").isEmpty()) lacks.add("Packaging Information");
        if (objects(a, IM + "describedBy").isEmpty()) lacks.add("Package Description");
        // Added before any PDI or CI part, keeping the AIP first.
        out.add(part(a, lacks));
        for (Resource pdi : pdis) {
            List<String> missing = new ArrayList<>();
            // Builds the property from the kind by dropping spaces, so "Access Rights" checks
            // im:hasAccessRightsInformation.
            for (String kind : PDI_KINDS)
                if (objects(pdi, IM + "has" + kind.replace(" ", "") + "Information").isEmpty())
                    missing.add(kind + " Information");
            out.add(part(pdi, missing));
        }
        for (Resource ci : cis) {
            List<String> missing = new ArrayList<>();
            // The data objects come from DataObjects.files; none at all counts as lacking a Data
            // Object.
            List<Resource> files = DataObjects.files(ci);
            if (files.isEmpty()) missing.add("Data Object");
            // Representation Information counts when the CI names some, or when any of its data
            // objects is interpreted using some or says why it has none.
            boolean repInfo = !objects(ci, IM + "hasRepresentationInformation").isEmpty()
                    || files.stream().anyMatch(d -> d.hasProperty(m.createProperty(IM + "interpretedUsing"))
                            || d.hasProperty(m.createProperty(AM + "noRepresentationInformationBecause")));
            // Checked even when there are no files, so a CI with neither files nor its own
            // representation information lacks both.
            if (!repInfo) missing.add("Representation Information");
            out.add(part(ci, missing));
        }
        return out;
    }

    /** One phrase a lack, part by part: "&lt;label&gt; has no &lt;component&gt;". */
    public static List<String> reasons(List<Part> parts) {
        List<String> out = new ArrayList<>();
        // A part labelled Report lacking Data Object gives "Report has no Data Object"; parts with
        // no lacks give nothing.
        for (Part p : parts)
            for (String lack : p.lacks()) out.add(p.label() + " has no " + lack);
        return out;
    }

    /** Whether a phrase has the shape of a reason {@link #reasons} gives, naming a known component. */
    public static boolean componentReason(String phrase) {
        if (phrase == null) return false;
        for (String c : COMPONENTS) {
            String tail = " has no " + c;
            // The length test demands something before the tail: " has no Fixity Information"
            // alone is false, while "X has no Fixity Information" is true.
            if (phrase.endsWith(tail) && phrase.length() > tail.length()) return true;
        }
        return false;
    }

    private static Part part(Resource r, List<String> lacks) {
        return new Part(r.getURI(), name(r), List.copyOf(lacks));
    }

    /** Its rdfs:label, else its IRI's local name. */
    private static String name(Resource r) {
        // With several rdfs:label statements, getProperty picks one arbitrarily; a blank or
        // non-literal label falls back to the local name.
        Statement label = r.getProperty(RDFS.label);
        if (label != null && label.getObject().isLiteral() && !label.getString().isBlank())
            return label.getString().strip();
        // The local name is used as given by Vocabulary.localName.
        return Vocabulary.localName(r.getURI());
    }

    /** The IRIs a property links the resource to; literals and blank nodes are not parts. */
    private static List<Resource> objects(Resource r, String property) {
        List<Resource> out = new ArrayList<>();
        // Keeps only URI objects, in the order Jena lists them.
        for (Statement s : r.listProperties(r.getModel().createProperty(property)).toList())
            if (s.getObject().isURIResource()) out.add(s.getResource());
        return out;
    }
}
