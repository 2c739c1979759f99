package info.evvizo.aip.graph;

import java.util.List;

/**
 * One entity in the graph.
 *
 * @param iri the entity
 * @param label what it is called, shortened
 * @param group "rico", "oais" or "other", by its types
 * @param types the local names of its types
 * @param properties the local names of the properties it has
 * @param tooltip its IRI and types, as the node's title
 * @param detail the viewer page that shows it, or null when no open AIP describes it
 * @param links the web addresses among its values
 * @param image a picture the node may be drawn with, or null
 */
public record GraphNode(String iri, String label, String group, List<String> types,
                        List<String> properties, String tooltip, String detail,
                        List<GraphLink> links, String image) {
}
