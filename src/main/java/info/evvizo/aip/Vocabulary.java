package info.evvizo.aip;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Model;

/**
 * The ontology vocabularies, their IRI spaces, and the resource kinds that
 * mark an archival information package, with helpers that split IRIs and
 * tell which IRIs an archive has minted itself.
 */
public final class Vocabulary {

	/** The Records in Contexts ontology (RiC-O). */
	public static final String RICO = "https://www.ica.org/standards/RiC/ontology#";

	/** The archive information model. */
	public static final String IM = "http://ontology.oais.info/im/";

	/** The bridge ontology namespace. */
	public static final String BRIDGE = "https://evvizo.info/bridge#";

	/** The default base of archive-minted identifiers. */
	public static final String EX = "http://example.org/archive/";

	/** SKOS. */
	public static final String SKOS = "http://www.w3.org/2004/02/skos/core#";

	/** RDFS. */
	public static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";

	/** RDF. */
	public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	/** The Dublin Core elements. */
	public static final String DC = "http://purl.org/dc/elements/1.1/";

	/** The NAM ontology namespace. */
	public static final String NAM = "https://evvizo.info/nam#";

	/** The AM ontology namespace: collections, units and membership. */
	public static final String AM = "https://evvizo.info/am#";

	/** PROV-O. */
	public static final String PROV = "http://www.w3.org/ns/prov#";

	// The resource kinds and relations used here.
	/** AIP instance class (IRI). */
	public static final String AIP = IM + "ArchivalInformationPackage";

	/** AIC (IRI). */
	public static final String AIC = AM + "ArchivalInformationCollection";

	/** AIU (IRI). */
	public static final String AIU = AM + "ArchivalInformationUnit";

	/** hasMemberAip (IRI). */
	public static final String MEMBER = AM + "hasMemberAip";

	/** awaitsReview (IRI). */
	public static final String REVIEW = AM + "awaitsReview";

	private static final Set<String> AIP_KINDS = Set.of(AIP, AIC, AIU,
			IM + "AIPVersion", IM + "AIPEdition", IM + "DerivedAIP");

	/**
	 * The IRI prefixes an archive <em>owns</em>: {@link #EX}, the model's
	 * {@code ex:} prefix when it is an {@code http(s)} IRI, and the namespace
	 * of every IRI typed in the model as one of the AIP kinds.
	 * @param m the authored model
	 * @return the prefixes this archive owns
	 */
	public static Set<String> archiveBases(Model m) {
		// EX is always present and comes first. The set keeps insertion order and drops repeated
		// prefixes.
		var out = new LinkedHashSet<String>(List.of(EX));
		if (m == null) return out;
		var ex = m.getNsPrefixURI("ex");
		// Only an http(s) ex: prefix is taken, so a blank or non-web prefix never widens
		// ownership.
		if (ex != null && !ex.isBlank()
				&& (ex.startsWith("http://") || ex.startsWith("https://")))
			out.add(ex);
		var type = m.createProperty(RDF + "type");
		for (var kind : AIP_KINDS)
			m.listSubjectsWithProperty(type, m.createResource(kind))
					.forEachRemaining(r -> {
						// Blank nodes typed as an AIP kind have no IRI and add nothing.
						var ns = namespace(r.isURIResource() ? r.getURI() : null);
						if (ns != null) out.add(ns);
					});
		return out;
	}

	/**
	 * Whether an IRI is under a prefix the archive owns.
	 * @param bases the owned prefixes ({@link #archiveBases(Model)})
	 * @param iri the IRI asked about
	 * @return true for an identifier of this archive's own minting
	 */
	public static boolean archiveOwn(Set<String> bases, String iri) {
		if (iri == null) return false;
		// This is a plain prefix test with no separator check, so a base without a trailing '/' or
		// '#' also claims longer sibling paths.
		for (var b : bases)
			if (iri.startsWith(b)) return true;
		return false;
	}

	/**
	 * The namespace of an IRI — everything up to and including its last
	 * '#' or '/' — or null when it is not an {@code http(s)} IRI with such a
	 * split after the host and a non-empty local name.
	 * @param iri the IRI
	 * @return the namespace IRI, or null
	 */
	public static String namespace(String iri) {
		if (iri == null
				|| !(iri.startsWith("http://") || iri.startsWith("https://")))
			return null;
		var hostEnd = iri.indexOf('/', iri.indexOf("//") + 2);
		var cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
		return hostEnd < 0 || cut < hostEnd || cut == iri.length() - 1
				? null : iri.substring(0, cut + 1);
	}

	/**
	 * The local name of an IRI — everything after its last '#' or '/' — or
	 * the IRI itself when it has no such split or nothing follows it.
	 * @param iri the IRI
	 * @return its local name, or an empty string for null
	 */
	public static String localName(String iri) {
		if (iri == null) return "";
		var i = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
		return i < 0 || i >= iri.length() - 1 ? iri : iri.substring(i + 1);
	}

	private Vocabulary() {}
}
