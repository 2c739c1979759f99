/*
 * Builds a display graph by walking outward from one IRI through the statements of every open
 * AIP's model, breadth first, up to a depth limit and a node cap. `around` records each reached
 * IRI with its hop distance and each distinct triple joining two IRIs. `node` then describes each
 * reached IRI from all AIPs at once, adding its property names to a shared sorted set. Edges are
 * labelled by predicate local name and flagged when they join two different known groups.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;
import info.evvizo.aip.graph.GraphData;
import info.evvizo.aip.graph.GraphEdge;
import info.evvizo.aip.graph.GraphLink;
import info.evvizo.aip.graph.GraphNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.RDF;

/** Builds the neighbourhood graph around a single entity, across the whole loaded library. */
final class Graphs {

    private Graphs() {}

    /**
     * Cap on distinct IRIs, focus included; once it is reached, statements leading to new IRIs are
     * skipped entirely and the result is marked truncated, while statements between
     * already-reached IRIs still become edges.
     */
    static final int MAX_NODES = 300;
    static final int MAX_DEPTH = 5;

    static GraphData around(Library library, String focus, int depth, String language) {
        // Clamps the requested depth into 1..5, so 0 becomes 1 and 9 becomes 5.
        int d = Math.max(1, Math.min(MAX_DEPTH, depth));
        List<Model> models = library.all().stream().map(OpenAip::model).toList();

        Map<String, Integer> distance = new LinkedHashMap<>();
        // Arrays compare by identity, so duplicate triples are kept out through the string keys in
        // edgeKeys instead.
        Set<String[]> triples = new LinkedHashSet<>();
        Set<String> edgeKeys = new LinkedHashSet<>();
        // Used first in, first out (add appends, pop takes the head), so the walk is breadth first
        // and each recorded distance is the shortest hop count.
        Deque<String> todo = new ArrayDeque<>();
        distance.put(focus, 0);
        todo.add(focus);
        boolean truncated = false;

        while (!todo.isEmpty()) {
            String iri = todo.pop();
            int here = distance.get(iri);
            // IRIs at the limit are kept as nodes but not expanded; with d = 2, the focus and its
            // neighbours are expanded, and the neighbours' neighbours only appear.
            if (here >= d) continue;
            for (Model m : models) {
                Resource r = m.getResource(iri);
                // Outgoing and incoming statements together, so links are followed in both
                // directions.
                List<Statement> links = new ArrayList<>(r.listProperties().toList());
                links.addAll(m.listStatements(null, null, r).toList());
                for (Statement s : links) {
                    if (s.getPredicate().equals(RDF.type)) continue;
                    // Literals and blank nodes on either end are skipped, so only IRI-to-IRI
                    // statements make edges.
                    if (!s.getObject().isURIResource() || !s.getSubject().isURIResource()) continue;
                    String from = s.getSubject().getURI();
                    String to = s.getResource().getURI();
                    String other = from.equals(iri) ? to : from;
                    if (!distance.containsKey(other)) {
                        if (distance.size() >= MAX_NODES) {
                            truncated = true;
                            continue;
                        }
                        distance.put(other, here + 1);
                        todo.add(other);
                    }
                    // The space-joined key stops the same triple found in several AIPs from being
                    // added twice.
                    if (edgeKeys.add(from + " " + s.getPredicate().getURI() + " " + to)) {
                        triples.add(new String[] { from, s.getPredicate().getURI(), to });
                    }
                }
            }
        }

        Map<String, GraphNode> nodes = new LinkedHashMap<>();
        Set<String> propertyNames = new TreeSet<>();
        for (String iri : distance.keySet()) nodes.put(iri, node(library, models, iri, language, propertyNames));

        List<GraphEdge> edges = new ArrayList<>();
        for (String[] t : triples) {
            GraphNode a = nodes.get(t[0]), b = nodes.get(t[2]);
            if (a == null || b == null) continue;
            // An edge is cross only between two known groups; rico to oais is cross, while rico to
            // other is not.
            boolean cross = !a.group().equals(b.group())
                    && !a.group().equals("other") && !b.group().equals("other");
            edges.add(new GraphEdge(t[0], t[2], Vocabulary.localName(t[1]), cross));
        }
        return new GraphData(List.copyOf(nodes.values()), edges, truncated, List.copyOf(propertyNames));
    }

    /**
     * Merges what every AIP states about the IRI as subject; AIPs with no such statements are
     * skipped.
     */
    private static GraphNode node(Library library, List<Model> models, String iri, String language,
                                  Set<String> propertyNames) {
        Set<String> types = new TreeSet<>();
        Set<String> typeIris = new LinkedHashSet<>();
        Set<String> properties = new TreeSet<>();
        List<GraphLink> links = new ArrayList<>();
        String label = null, where = null;
        for (OpenAip a : library.all()) {
            Resource r = a.model().getResource(iri);
            if (!r.listProperties().hasNext()) continue;
            // The first describing AIP is kept unless the IRI is some AIP's own IRI, in which case
            // that AIP wins and the detail link points into it.
            if (where == null || iri.equals(a.aip())) where = a.id();
            if (label == null) label = Texts.label(r, language);
            for (Statement s : r.listProperties().toList()) {
                if (s.getPredicate().equals(RDF.type)) {
                    if (s.getObject().isURIResource()) {
                        typeIris.add(s.getResource().getURI());
                        types.add(Vocabulary.localName(s.getResource().getURI()));
                    }
                } else {
                    String p = Vocabulary.localName(s.getPredicate().getURI());
                    properties.add(p);
                    RDFNode o = s.getObject();
                    // External links are literal values that look like http(s) URLs, or IRI
                    // objects that no open AIP describes and that do not fall under example.org.
                    if (o.isLiteral() && o.asLiteral().getLexicalForm().matches("https?://\\S+"))
                        links.add(new GraphLink(p, o.asLiteral().getLexicalForm()));
                    else if (o.isURIResource()
                            && o.asResource().getURI().matches("https?://\\S+")
                            && library.describing(o.asResource().getURI()).isEmpty()
                            && !o.asResource().getURI().startsWith("http://example.org/"))
                        links.add(new GraphLink(p, o.asResource().getURI()));
                }
            }
        }
        propertyNames.addAll(properties);
        String group = "other";
        // A RiC-O, DC or NAM type settles the group as rico and stops the scan. An IM or AM type
        // gives oais unless a rico type comes later. No matching type leaves other.
        for (String t : typeIris) {
            if (t.startsWith(Vocabulary.RICO)
                    || t.startsWith(Vocabulary.DC)
                    || t.startsWith(Vocabulary.NAM)) { group = "rico"; break; }
            if (t.startsWith(Vocabulary.IM) || t.startsWith(Vocabulary.AM))
                group = "oais";
        }
        String detail = where == null ? null : "/aip/" + where + "/object?iri=" + enc(iri);
        String shown = label != null ? label : Vocabulary.localName(iri);
        // Labels longer than 60 characters are cut to 57 plus "...", giving 60. The tooltip is the
        // IRI, with the sorted type names on a second line.
        return new GraphNode(iri, shown.length() > 60 ? shown.substring(0, 57) + "..." : shown,
                group, List.copyOf(types), List.copyOf(properties),
                iri + (types.isEmpty() ? "" : "\n" + String.join(", ", types)),
                detail, links, null);
    }

    /**
     * Form-encodes in UTF-8, so spaces become + and characters such as ':' and '/' are
     * percent-escaped.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
