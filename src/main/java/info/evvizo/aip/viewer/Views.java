/*
 * Turns RDF resources from the open AIPs in the Library into display data: links, property lists
 * grouped by predicate name, incoming references and preservation description groups. Each IRI
 * becomes a Link that points to an "email" or "object" page of the first open AIP describing it,
 * to the web address itself, or to nothing. Property names are the local names of predicates, kept
 * in case-insensitive order so the page lists them alphabetically.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;
import info.evvizo.aip.xfdu.XfduModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Views {

  private Views() {
  }

  /**
   * Note holds the full IRI for resource links, the language tag for tagged literals, and null
   * otherwise.
   */
  record Link(String text, String href, boolean external, String note) {
  }

  record Property(String name, List<Link> values) {
  }

  static Link link(Library library, String iri, String language) {
    List<OpenAip> where = library.describing(iri);
    if (where.isEmpty()) {
      // An IRI no open AIP describes gets an outbound href only if it is http or https and not
      // under the EX or RELATIVE prefixes. Otherwise it shows its local name with no href.
      boolean web = iri.startsWith("https://") || iri.startsWith("http://");
      boolean placeholder = iri.startsWith(Vocabulary.EX) || iri.startsWith(XfduModel.RELATIVE);
      return new Link(Vocabulary.localName(iri), web && !placeholder ? iri : null, web && !placeholder, iri);
    }
    OpenAip a = where.get(0);
    org.apache.jena.rdf.model.Resource r = a.model().getResource(iri);
    String page = Catalogue.isMessage(r) || Messages.dataObject(a.model(), iri) != null ? "email" : "object";
    return new Link(Texts.name(r, language), "/aip/" + a.id() + "/" + page + "?iri=" + Graphs.enc(iri), false, iri);
  }

  static List<Property> properties(Library library, org.apache.jena.rdf.model.Resource r, String language) {
    // With a case-insensitive key order, names differing only in case share one entry.
    Map<String, List<Link>> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (org.apache.jena.rdf.model.Statement s : r.listProperties().toList()) {
      if (s.getPredicate().equals(org.apache.jena.vocabulary.RDF.type))
        continue;
      String name = Vocabulary.localName(s.getPredicate().getURI());
      org.apache.jena.rdf.model.RDFNode o = s.getObject();
      Link value;
      if (o.isLiteral()) {
        String text = o.asLiteral().getLexicalForm();
        String tag = o.asLiteral().getLanguage();
        // A literal tagged in another language is hidden only when the same predicate also has a
        // literal in the page language. With "Hello"@en and "Bonjour"@fr, a French page shows only
        // Bonjour, while a German page shows both.
        if (!tag.isEmpty() && !tag.split("-")[0].equals(language) && hasLanguage(r, s, language))
          continue;
        value = new Link(text, null, false, tag.isEmpty() ? null : tag);
      } else if (o.isURIResource()) {
        value = link(library, o.asResource().getURI(), language);
      } else {
        // A blank node has no IRI to link to, so only its name is shown.
        value = new Link(Texts.name(o.asResource(), language), null, false, null);
      }
      out.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
    List<Property> list = new ArrayList<>();
    out.forEach((k, v) -> list.add(new Property(k, v)));
    return list;
  }

  private static boolean hasLanguage(org.apache.jena.rdf.model.Resource r, org.apache.jena.rdf.model.Statement s, String language) {
    for (org.apache.jena.rdf.model.Statement o : r.listProperties(s.getPredicate()).toList())
      if (o.getObject().isLiteral() && o.getLiteral().getLanguage().split("-")[0].equals(language))
        return true;
    return false;
  }

  static List<Property> incoming(Library library, String iri, String language) {
    Map<String, List<Link>> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // References are gathered from every open AIP, so the same subject can turn up more than once.
    // The check below keeps one link per subject IRI under each predicate name.
    for (OpenAip a : library.all()) {
      org.apache.jena.rdf.model.Model m = a.model();
      for (org.apache.jena.rdf.model.Statement s : m.listStatements(null, null, m.getResource(iri)).toList()) {
        // Subjects that are blank nodes are left out because they have no IRI to link to.
        if (!s.getSubject().isURIResource())
          continue;
        String name = Vocabulary.localName(s.getPredicate().getURI());
        Link l = link(library, s.getSubject().getURI(), language);
        List<Link> list = out.computeIfAbsent(name, k -> new ArrayList<>());
        if (list.stream().noneMatch(x -> x.note() != null && x.note().equals(l.note())))
          list.add(l);
      }
    }
    List<Property> list = new ArrayList<>();
    out.forEach((k, v) -> list.add(new Property(k, v)));
    return list;
  }

  /**
   * Objects that are literals or blank nodes are skipped.
   */
  static List<org.apache.jena.rdf.model.Resource> objects(org.apache.jena.rdf.model.Resource r, String property) {
    List<org.apache.jena.rdf.model.Resource> out = new ArrayList<>();
    r.listProperties(r.getModel().createProperty(property))
            .forEachRemaining(s -> {
              if (s.getObject().isURIResource())
                out.add(s.getResource());
            });
    return out;
  }

  record Described(Link link, String description) {
  }

  static Described described(Library library, org.apache.jena.rdf.model.Resource r, String language) {
    return new Described(link(library, r.getURI(), language), Texts.description(r, language));
  }

  static Map<String, List<Described>> pdi(Library library, org.apache.jena.rdf.model.Resource aip, String language) {
    Map<String, List<Described>> out = new java.util.LinkedHashMap<>();
    // Every one of the five kinds gets an entry, possibly empty, in this fixed order. The parts of
    // each kind are gathered from all the AIP's preservation description nodes.
    for (String kind : List.of("Reference", "Provenance", "Context", "Fixity", "AccessRights")) {
      List<Described> parts = new ArrayList<>();
      for (org.apache.jena.rdf.model.Resource pdi : objects(aip, "http://ontology.oais.info/im/hasPreservationDescriptiveInformation"))
        for (org.apache.jena.rdf.model.Resource part : objects(pdi, "http://ontology.oais.info/im/has" + kind + "Information"))
          parts.add(described(library, part, language));
      out.put(kind, parts);
    }
    return out;
  }
}
