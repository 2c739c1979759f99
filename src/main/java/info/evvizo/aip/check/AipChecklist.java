package info.evvizo.aip.check;

import info.evvizo.aip.bagit.Bag;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Resource;

/** SKELETON: being written. */
public final class AipChecklist {

    private AipChecklist() {
    }

    public enum Section { BAGIT, PACKAGE, OAIS, METADATA, COLLECTION }

    public enum Result { PASS, WARNING, FAIL }

    public enum Verdict {
        COMPLETE, WARNINGS, NOT_VALID;

        public int exitCode() {
            return ordinal();
        }
    }

    public record Item(String id, Section section, String conformance, Result result, String why,
                       List<Object> args, List<String> evidence, List<String> details) {
    }

    public record Report(String bag, String aip, String label, boolean collection, Instant checkedAt,
                         String checkedBy, List<Item> items, RecordedCompleteness recorded) {

        public Verdict verdict() {
            throw new UnsupportedOperationException();
        }

        public List<Item> reasons() {
            throw new UnsupportedOperationException();
        }

        public List<Item> section(Section s) {
            throw new UnsupportedOperationException();
        }
    }

    public record Options(String checkedBy, Set<String> others, Dissemination dissemination) {
    }

    public record Dissemination(String aip, String sidecar, String sha256) {
    }

    public static Dissemination disseminationFor(Path bagFile, String aip) {
        return null;
    }

    public static Report check(Bag bag, Options options) throws IOException {
        throw new IOException("not yet");
    }

    public static String when(Resource event) {
        return null;
    }

    public static String label(Resource r) {
        return null;
    }

    public static String fileOf(Resource dataObject) {
        return null;
    }
}
