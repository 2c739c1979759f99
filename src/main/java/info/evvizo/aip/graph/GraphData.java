package info.evvizo.aip.graph;

import java.util.List;

/**
 * The neighbourhood of one entity, as the graph page draws it: its nodes, the edges between
 * them, whether the node cap cut it short, and every property name its nodes carry.
 */
public record GraphData(List<GraphNode> nodes, List<GraphEdge> edges, boolean truncated,
                        List<String> propertyNames) {
}
