package info.evvizo.aip.graph;

/** A web address a node names, under the property that names it. */
public record GraphLink(String property, String url) {
}
