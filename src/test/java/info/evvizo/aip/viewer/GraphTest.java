/*
 * Checks the graph page through a started server, and calls Graphs.around directly to test its
 * bounds. The first test opens the two mail AIPs, whose records share one creator, and reads the
 * JSON the page embeds. The second builds a chain and a hub in a one-AIP bag, to see the depth
 * clamped and the node count capped.
 */
package info.evvizo.aip.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.evvizo.aip.Bags;
import info.evvizo.aip.graph.GraphData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The graph page, and the bounds Graphs keeps. */
class GraphTest {

    /**
     * The ex: prefix is bound to this namespace in both Served.mail and the chain model below, so
     * EX plus a local name is a node's full IRI.
     */
    private static final String EX = "http://example.org/archive/";

    @TempDir
    Path dir;

    /** The graph page's data block, as JSON. */
    private static JsonNode data(String page) throws Exception {
        // The non-greedy group with DOTALL runs up to the first closing script tag, even across
        // lines. If the block is missing, the assertion fails with the whole page as its message.
        Matcher m = Pattern.compile("<script type=\"application/json\" id=\"graph-data\">(.*?)</script>", Pattern.DOTALL).matcher(page);
        assertTrue(m.find(), page);
        return new ObjectMapper().readTree(m.group(1));
    }

    private static List<String> iris(JsonNode g) {
        List<String> out = new ArrayList<>();
        g.get("nodes").forEach(n -> out.add(n.get("iri").asText()));
        return out;
    }

    @Test
    void graphPageHoldsTheNodesAndEdgesOfBothAips() throws Exception {
        try (Served s = new Served(Served.mail(dir))) {
            // Both AIP pages, and the shared entity's object page, link to the graph.
            assertTrue(s.get("/aip/" + s.id("urn:aip:one")).body().contains("href=\"/graph?iri=urn:aip:one\""));
            String shared = Graphs.enc(EX + "alice");
            assertTrue(s.get("/aip/" + s.id("urn:aip:one") + "/object?iri=" + shared).body().contains("href=\"/graph?iri=" + EX + "alice\""));
            // At depth 3 from the shared creator, the walk reaches its records at step 1 and their
            // content information at step 2. At step 3 it reaches both the AIPs and the data
            // objects, because links are also followed against their direction.
            JsonNode g = data(s.get("/graph?iri=" + shared + "&depth=3").body());
            List<String> nodes = iris(g);
            assertEquals(EX + "alice", nodes.get(0));
            assertTrue(nodes.containsAll(List.of("urn:aip:one", "urn:aip:two", EX + "rec-one", EX + "do-two")), nodes.toString());
            String edges = g.get("edges").toString();
            // An edge keeps the triple's direction, subject to object, even when the walk reached
            // it from the object. Its label is the predicate's local name.
            assertTrue(edges.contains("{\"from\":\"" + EX + "rec-one\",\"to\":\"" + EX + "alice\",\"label\":\"hasCreator\",\"cross\":false}"), edges);
            assertTrue(edges.contains("{\"from\":\"urn:aip:two\",\"to\":\"" + EX + "ci-two\",\"label\":\"hasContentInformation\",\"cross\":false}"), edges);
            assertTrue(g.get("nodes").get(0).get("detail").asText().endsWith("/object?iri=" + shared));
            assertEquals("rico", g.get("nodes").get(0).get("group").asText());
            // Without a depth that is a number, two steps: the records and their content, not the AIPs.
            List<String> two = iris(data(s.get("/graph?iri=" + shared + "&depth=x").body()));
            assertTrue(two.contains(EX + "ci-one") && !two.contains("urn:aip:one"), two.toString());
            assertEquals(400, s.get("/graph").statusCode());
        }
    }

    @Test
    void graphsClampsTheDepthAndCapsTheNodes() throws Exception {
        // A chain n0 - n1 - ... - n8, and a hub with more neighbours than the cap.
        StringBuilder model = new StringBuilder("@prefix ex: <" + EX + "> .\n");
        // Nine nodes in a line, n0 to n8, so the chain runs past the clamped depth.
        for (int i = 0; i < 8; i++) model.append("ex:n").append(i).append(" ex:next ex:n").append(i + 1).append(" .\n");
        for (int i = 0; i < Graphs.MAX_NODES + 20; i++) model.append("ex:hub ex:has ex:leaf").append(i).append(" .\n");
        Path bag = Bags.folder(dir, "chain", Map.of("data/aip.ttl", model.toString()), "External-Identifier: urn:aip:chain");
        try (Served s = new Served(bag)) {
            // Depth 0 is raised to 1, giving the start and n1.
            assertEquals(2, Graphs.around(s.library, EX + "n0", 0, "en").nodes().size());
            GraphData deep = Graphs.around(s.library, EX + "n0", 99, "en");
            // Depth 99 is lowered to MAX_DEPTH, and each step adds one chain node plus the start.
            // Stopping at the depth is not counted as truncation.
            assertEquals(Graphs.MAX_DEPTH + 1, deep.nodes().size());
            assertFalse(deep.truncated());
            GraphData hub = Graphs.around(s.library, EX + "hub", 1, "en");
            // The hub counts toward the cap, so MAX_NODES - 1 leaves are kept, each with the one
            // edge that reached it.
            assertEquals(Graphs.MAX_NODES, hub.nodes().size());
            assertTrue(hub.truncated());
            assertEquals(Graphs.MAX_NODES - 1, hub.edges().size());
            assertTrue(s.get("/graph?iri=" + Graphs.enc(EX + "hub")).body().contains("More than 300 entities are near it"));
        }
    }
}
