package info.evvizo.aip.model;

import java.util.List;

import org.apache.jena.rdf.model.Model;

/** SKELETON: being written. */
public final class AipParts {

    private AipParts() {}

    public record Part(String iri, String label, List<String> lacks) {}

    public static List<Part> parts(Model m, String aip) {
        return List.of();
    }

    public static List<String> reasons(List<Part> parts) {
        return List.of();
    }

    public static boolean componentReason(String phrase) {
        return false;
    }
}
