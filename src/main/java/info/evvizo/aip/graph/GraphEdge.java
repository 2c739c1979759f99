package info.evvizo.aip.graph;

/**
 * One statement between two nodes, labelled with its property's local name; {@code cross}
 * when it joins a RiC-O node to an OAIS one.
 */
public record GraphEdge(String from, String to, String label, boolean cross) {
}
