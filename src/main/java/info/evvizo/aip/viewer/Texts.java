package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;

import java.util.List;

import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;

/**
 * Descriptive text out of the AIP's own RDF.
 *
 * <p>Resources are described by their own titles ({@code rdfs:label}, RiC title and
 * name, {@code dc:title}, {@code skos:prefLabel}) and descriptions, shown verbatim.
 */
final class Texts {

    private Texts() {}

    /**
     * Order is priority: first() takes the first property in this list that has a non-blank value.
     */
    static final List<String> TITLES = List.of(
            "http://www.w3.org/2000/01/rdf-schema#label",
            "https://www.ica.org/standards/RiC/ontology#title",
            "https://www.ica.org/standards/RiC/ontology#name",
            "http://purl.org/dc/elements/1.1/title",
            "http://www.w3.org/2004/02/skos/core#prefLabel");

    static final List<String> DESCRIPTIONS = List.of(
            "http://www.w3.org/2000/01/rdf-schema#comment",
            "http://ontology.oais.info/im/statement",
            "http://purl.org/dc/elements/1.1/description",
            "https://www.ica.org/standards/RiC/ontology#scopeAndContent",
            "http://ontology.oais.info/im/specificationText");

    /**
     * The resource's title in {@code language}, or {@code null}.
     *
     * <p>There is no fallback to the IRI's local name here.
     */
    static String label(Resource r, String language) {
        return first(r, TITLES, language);
    }

    /** {@link #label} with the local name as the floor, for places that cannot show nothing. */
    static String name(Resource r, String language) {
        String l = label(r, language);
        // A blank node without a title yields an empty string, never null.
        return l != null ? l : (r.isURIResource() ? Vocabulary.localName(r.getURI()) : "");
    }

    static String description(Resource r, String language) {
        return first(r, DESCRIPTIONS, language);
    }

    static String first(Resource r, List<String> properties, String language) {
        for (String p : properties) {
            String t = text(r, p, language);
            // Blank values are skipped, so a whitespace-only rdfs:label lets a later property
            // supply the title.
            if (t != null && !t.isBlank()) return t;
        }
        return null;
    }

    /**
     * The value of {@code p}, preferring the literal in {@code language},
     * then English, then whatever is there.
     */
    static String text(Resource r, String p, String language) {
        String english = null, any = null;
        for (Statement s : r.listProperties(r.getModel().createProperty(p)).toList()) {
            if (!s.getObject().isLiteral()) continue;
            Literal l = s.getLiteral();
            String tag = l.getLanguage();
            // Only the literal's primary subtag is compared, case-insensitively, with the whole
            // language argument. So en-GB matches "en", but a language of "pt-BR" matches nothing.
            if (!tag.isEmpty() && tag.split("-")[0].equalsIgnoreCase(language)) return l.getLexicalForm();
            // Untagged literals count as English, and only the first candidate of each kind is
            // kept.
            if (english == null && (tag.isEmpty() || tag.startsWith("en"))) english = l.getLexicalForm();
            if (any == null) any = l.getLexicalForm();
        }
        return english != null ? english : any;
    }
}
