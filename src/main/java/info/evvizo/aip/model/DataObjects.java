/*
 * Collects data objects from a Jena model in two directions: files walks down from a Content
 * Information through im:hasDataObject and then am:hasDataObjectPart, and holdersOf walks up from
 * a data object through the same two properties. Both are breadth-first walks over a queue, with a
 * set that keeps each resource once, so repeated or cyclic links end the walk. Only resource
 * objects are followed.
 */
package info.evvizo.aip.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;

/**
 * The data objects a Content Information holds: those it names by {@code im:hasDataObject},
 * and through {@code am:hasDataObjectPart} the parts of the composite ones among them.
 */
public final class DataObjects {

    private static final String HAS_DATA_OBJECT = "http://ontology.oais.info/im/hasDataObject";
    private static final String PART = "https://evvizo.info/am#hasDataObjectPart";

    private DataObjects() {}

    /** Every data object the holder holds, directly or as a part, each once, in the order found. */
    public static List<Resource> files(Resource holder) {
        Model m = holder.getModel();
        Set<Resource> out = new LinkedHashSet<>();
        // The queue starts with the direct data objects; pop takes from the front and addAll
        // appends, so a holder naming A and B, where A has part A1, yields A, B, A1.
        Deque<Resource> todo = new ArrayDeque<>(objects(holder, m.createProperty(HAS_DATA_OBJECT)));
        while (!todo.isEmpty()) {
            Resource d = todo.pop();
            // A part seen twice, or a cycle of parts, is taken once.
            if (out.add(d)) todo.addAll(objects(d, m.createProperty(PART)));
        }
        return List.copyOf(out);
    }

    /** The resources that hold the data object, directly or through the composites it is part of. */
    public static List<Resource> holdersOf(Resource dataObject) {
        Model m = dataObject.getModel();
        Set<Resource> seen = new LinkedHashSet<>();
        Set<Resource> out = new LinkedHashSet<>();
        Deque<Resource> todo = new ArrayDeque<>(List.of(dataObject));
        while (!todo.isEmpty()) {
            Resource d = todo.pop();
            // A resource reached twice, through two composites or through a cycle, is expanded
            // once.
            if (!seen.add(d)) continue;
            out.addAll(m.listSubjectsWithProperty(m.createProperty(HAS_DATA_OBJECT), d).toList());
            todo.addAll(m.listSubjectsWithProperty(m.createProperty(PART), d).toList());
        }
        return List.copyOf(out);
    }

    private static List<Resource> objects(Resource r, Property p) {
        List<Resource> out = new ArrayList<>();
        // Literal objects of the property are dropped.
        for (RDFNode n : r.getModel().listObjectsOfProperty(r, p).toList())
            if (n.isResource()) out.add(n.asResource());
        return out;
    }
}
