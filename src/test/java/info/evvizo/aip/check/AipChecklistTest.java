/*
 * Builds bags on disk with Bags, opens each with Bag under expansion limits and runs
 * AipChecklist.check over it. The tests then pick items out of the report by id and look at their
 * results and details, the overall verdict, the reasons behind it and the completeness the AIP
 * records about itself. Each test starts from the sample AIP and breaks one thing, either in the
 * payload or in its Turtle description.
 */
package info.evvizo.aip.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.evvizo.aip.Bags;
import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.bagit.ExpansionLimits;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the checklist that a bag can break. */
class AipChecklistTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * The bag is closed before the report is returned, so everything asserted must already be held
     * in the report.
     */
    private static AipChecklist.Report check(Path folder) throws IOException {
        try (Bag bag = Bag.open(folder, new ExpansionLimits(1000, 1L << 30, 200, "test"))) {
            return AipChecklist.check(bag, new AipChecklist.Options("test", Set.of(), null));
        }
    }

    /**
     * orElseThrow fails the test if the report has no item with that id.
     */
    private static AipChecklist.Item item(AipChecklist.Report r, String id) {
        return r.items().stream().filter(i -> i.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void thePayloadMustBeHeldAsListed() throws IOException {
        Path bag = Bags.aip(dir, "letters", "http://example.org/archive/aip-1");
        // One file listed but gone, one held but never listed: the count stays, the bytes differ.
        Files.delete(bag.resolve("data/letters/hello.txt"));
        Bags.write(bag, "data/letters/late.txt", "Late.\n");
        AipChecklist.Report r = check(bag);
        // The missing listed file is reported before the unlisted extra one.
        assertEquals(List.of("data/letters/hello.txt: listed in manifest-sha256.txt but not in the bag",
                "data/letters/late.txt: not listed in manifest-sha256.txt"), item(r, "payload-fixity").details());
        assertEquals(AipChecklist.Result.FAIL, item(r, "payload-oxum").result());
        assertEquals(AipChecklist.Verdict.NOT_VALID, r.verdict());
        // The verdict's reasons are the three failing items, in the order given here; payload-oxum
        // appears beside payload-fixity.
        assertEquals(List.of("payload-fixity", "payload-oxum", "data-objects-held"),
                r.reasons().stream().map(AipChecklist.Item::id).toList());
    }

    @Test
    void recordedReasonsAreComparedWithTheFoundOnes() throws IOException {
        // The edits drop the fixity link and swap access rights for a second context entry, so the
        // PDI lacks both. They also record the AIP as incomplete with three reasons.
        String ttl = Bags.AIP.formatted("http://example.org/archive/aip-1")
                .replace("im:hasFixityInformation ex:f ;", "")
                .replace("im:hasAccessRightsInformation ex:a .", "im:hasContextInformation ex:c2 .")
                .replace("am:completeness am:complete .", """
                        am:completeness am:incomplete ; am:incompleteBecause "pdi-1 has no Fixity Information",
                          "The letters has no Representation Information", "Awaiting a review" .""");
        Path bag = Bags.folder(dir, "letters", Map.of("data/aip.ttl", ttl, "data/letters/hello.txt", "Hello.\n"),
                "External-Identifier: http://example.org/archive/aip-1", "Bagging-Date: 2026-01-02");
        // A reason the checklist finds but the record lacks (access rights) comes back as
        // NOT_RECORDED. A recorded reason the checklist no longer finds (representation
        // information) comes back as NO_LONGER_FOUND.
        RecordedCompleteness recorded = check(bag).recorded();
        assertEquals(RecordedCompleteness.State.INCOMPLETE, recorded.state());
        // The fixity reason agrees; the phrase about no component is never compared.
        assertEquals(List.of(
                new RecordedCompleteness.Disagreement(RecordedCompleteness.Direction.NOT_RECORDED,
                        "pdi-1 has no Access Rights Information"),
                new RecordedCompleteness.Disagreement(RecordedCompleteness.Direction.NO_LONGER_FOUND,
                        "The letters has no Representation Information")), recorded.disagreements());
    }
}
