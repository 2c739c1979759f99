/*
 * Drives aip-viewer --check in process through AipViewer.check, on bags built by Bags in a
 * temporary folder. Standard output is captured as UTF-8 and error output is discarded. The saved
 * JSON report is read back with Jackson, and items are looked up by id for their result, details,
 * evidence or explanation. The tests expect exit 0 when everything passes, 1 where items only
 * warn, and 2 where an item fails or a bag cannot be opened. Between them the tests cover loose
 * folders, zips, folders of bags, collections with members beside them, METS and PREMIS metadata,
 * and checksum sidecars.
 */
package info.evvizo.aip.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.evvizo.aip.Bags;
import info.evvizo.aip.check.ChecklistText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code aip-viewer --check} on bags made by hand, one job a test. */
class AipViewerCheckTest {

    /**
     * Expected text comes from the English catalogue, matching the --lang en every run starts
     * with, so wording changes there do not break the assertions.
     */
    private static final ChecklistText EN = new ChecklistText(Locale.ENGLISH);

    @TempDir
    Path dir;

    /** What one run printed and exited with. */
    private record Run(int exit, String out) {}

    /**
     * The default arguments come first; a later --lang in more, as the German test passes, decides
     * the language.
     */
    private Run check(Path bag, String... more) {
        List<String> args = new ArrayList<>(List.of("--check", bag.toString(), "--lang", "en"));
        args.addAll(List.of(more));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Error output goes to a buffer that is never read, so only standard output and the exit
        // code are asserted.
        int exit = AipViewer.check(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        return new Run(exit, out.toString(StandardCharsets.UTF_8));
    }

    /** The run's saved JSON, checking that it exited as expected. */
    private JsonNode json(Path bag, int exit) throws IOException {
        // The report file is named after the bag, so running the same bag again overwrites it;
        // tests that change a bag and check it again rely on this.
        Path json = dir.resolve(bag.getFileName() + ".json");
        assertEquals(exit, check(bag, "--json", json.toString()).exit());
        return new ObjectMapper().readTree(json.toFile());
    }

    /** The items' results by id. */
    private static Map<String, String> results(JsonNode report) {
        // Insertion order follows the report's items; a repeated id would keep only its last
        // result.
        Map<String, String> out = new LinkedHashMap<>();
        report.get("items").forEach(i -> out.put(i.get("id").asText(), i.get("result").asText()));
        return out;
    }

    private static JsonNode item(JsonNode report, String id) {
        // The search is linear, and a missing id fails with that id named.
        for (JsonNode i : report.get("items")) if (i.get("id").asText().equals(id)) return i;
        throw new AssertionError("no item " + id);
    }

    @Test
    void aCompleteBagPassesAndEachFormIsSaved() throws IOException {
        Path bag = Bags.aip(dir, "letters", "http://example.org/archive/aip-1");
        Path json = dir.resolve("c.json"), html = dir.resolve("c.html"), pdf = dir.resolve("c.pdf");
        // One run writes all three report forms.
        Run run = check(bag, "--json", json.toString(), "--html", html.toString(), "--pdf", pdf.toString());
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains(EN.checklistPart()) && run.out().contains(EN.completenessPart()), run.out());
        JsonNode report = new ObjectMapper().readTree(json.toFile());
        assertEquals("COMPLETE", report.get("verdict").asText());
        assertEquals("complete", report.get("recordedCompleteness").get("state").asText());
        assertTrue(report.get("recordedCompleteness").get("agreesWithChecklist").asBoolean());
        assertTrue(results(report).values().stream().allMatch("PASS"::equals), results(report).toString());
        assertTrue(Files.readString(html).contains("id=\"part-completeness\""));
        // Only the first five bytes are checked, which is the PDF file header.
        assertTrue(new String(Files.readAllBytes(pdf), 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"));
    }

    @Test
    void langPrintsTheChecklistInThatLanguage() throws IOException {
        Run run = check(Bags.aip(dir, "letters", "http://example.org/archive/aip-1"), "--lang", "de");
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("Teil 1: die Checkliste") && run.out().contains("Inhaltsinformation")
                && run.out().contains("BESTANDEN"), run.out());
    }

    @Test
    void aFolderOfBagsChecksEachAndCountsOneThatDoesNotOpen() throws IOException {
        Path bags = Files.createDirectories(dir.resolve("bags"));
        Bags.aip(bags, "a", "http://example.org/archive/aip-a");
        // A file ending in .zip that is not a zip cannot be opened; the run still checks and
        // prints the other two bags but exits 2.
        Files.writeString(bags.resolve("b.zip"), "not a zip");
        Bags.aip(bags, "c", "http://example.org/archive/aip-c");
        Run run = check(bags);
        assertEquals(2, run.exit(), run.out());
        assertTrue(run.out().contains("aip-a") && run.out().contains("aip-c"), run.out());
    }

    @Test
    void aChangedPayloadByteFailsFixity() throws IOException {
        Path bag = Bags.aip(dir, "changed", "http://example.org/archive/aip-1");
        // Rewriting the payload after bagging changes its bytes without touching the manifest.
        Bags.write(bag, "data/letters/hello.txt", "Hallo.\n");
        JsonNode report = json(bag, 2);
        assertEquals("FAIL", item(report, "payload-fixity").get("result").asText());
        assertTrue(item(report, "payload-fixity").get("details").get(0).asText().startsWith("data/letters/hello.txt: "));
        assertEquals("PASS", item(report, "payload-oxum").get("result").asText());   // same size, same count
    }

    @Test
    void aBagLackingPdiKindsWarns() throws IOException {
        // The same two edits as the checklist test leave the PDI without fixity and access rights,
        // which only warns.
        String ttl = Bags.AIP.formatted("http://example.org/archive/aip-2")
                .replace("im:hasFixityInformation ex:f ;", "")
                .replace("im:hasAccessRightsInformation ex:a .", "im:hasContextInformation ex:c2 .");
        Path bag = Bags.folder(dir, "lacking", Map.of("data/aip.ttl", ttl, "data/letters/hello.txt", "Hello.\n"),
                "External-Identifier: http://example.org/archive/aip-2", "Bagging-Date: 2026-01-02");
        JsonNode report = json(bag, 1);
        // reasons is serialized as a JSON array of item ids.
        assertEquals("[\"pdi\"]", report.get("reasons").toString());
        assertEquals("[\"pdi-1 has no Fixity Information\",\"pdi-1 has no Access Rights Information\"]",
                item(report, "pdi").get("details").toString());
        // What was found and not recorded is set beside the record, not merged into the verdict.
        assertEquals(2, report.get("recordedCompleteness").get("disagreements").size());
    }

    @Test
    void aCollectionIsCheckedAgainstTheMembersBesideIt() throws IOException {
        // The collection has full PDI, packaging and a description, names one member AIP and holds
        // no content information of its own.
        String aic = """
                @prefix im: <http://ontology.oais.info/im/> .
                @prefix am: <https://evvizo.info/am#> .
                @prefix ex: <http://example.org/archive/> .
                ex:aic-1 a im:ArchivalInformationPackage, am:ArchivalInformationCollection ;
                  am:hasMemberAip ex:aip-1 ; im:hasPreservationDescriptiveInformation ex:pdi-1 ;
                  im:delimitedBy ex:packaging-1 ; im:describedBy ex:description-1 .
                ex:pdi-1 im:hasReferenceInformation ex:r ; im:hasProvenanceInformation ex:p ;
                  im:hasContextInformation ex:c ; im:hasFixityInformation ex:f ; im:hasAccessRightsInformation ex:a .
                """;
        Path folders = Files.createDirectories(dir.resolve("folders"));
        Path coll = Bags.folder(folders, "coll", Map.of("data/aip.ttl", aic),
                "External-Identifier: http://example.org/archive/aic-1", "Bagging-Date: 2026-01-02");
        Path member = Bags.aip(folders, "member", "http://example.org/archive/aip-1");

        // Zipped alone in its own folder, the member cannot be found. members-open therefore
        // warns, naming the member IRI, and the run exits 1. content-information still passes,
        // since a collection needs none of its own.
        Path alone = Bags.zip(coll, Files.createDirectories(dir.resolve("alone")).resolve("coll.zip"));
        JsonNode report = json(alone, 1);
        assertEquals("PASS", item(report, "content-information").get("result").asText());
        assertEquals("WARNING", item(report, "members-open").get("result").asText());
        assertEquals("http://example.org/archive/aip-1", item(report, "members-open").get("details").get(0).asText());

        Path with = Files.createDirectories(dir.resolve("with"));
        Bags.zip(member, with.resolve("member.zip"));
        // The expected count splits the output on the checklist title; the -1 limit keeps a
        // trailing empty piece, so the number of pieces minus one is the number of titles printed.
        Run run = check(Bags.zip(coll, with.resolve("coll.zip")));
        assertEquals(0, run.exit(), run.out());
        // The member is opened from beside the collection and checked too.
        assertEquals(2, run.out().split(EN.get("checklist.title") + ": ", -1).length - 1);
    }

    @Test
    void metsAndPremisAreReadAgainstTheBag() throws IOException {
        // The %s is filled with a checksum. The single file points at the payload file, and the
        // structMap refers to it by ID.
        String mets = """
                <mets xmlns="http://www.loc.gov/METS/" xmlns:xlink="http://www.w3.org/1999/xlink">
                  <fileSec><fileGrp><file ID="f1" CHECKSUM="%s" CHECKSUMTYPE="SHA-256">
                    <FLocat xlink:href="data/letters/hello.txt"/></file></fileGrp></fileSec>
                  <structMap><div><fptr FILEID="f1"/></div></structMap>
                </mets>""";
        // The event names its agent by identifier, and the agent's name is then joined into the
        // evidence line: date-time, type, outcome and agent name.
        String premis = """
                <premis xmlns="http://www.loc.gov/premis/v3" version="3.0">
                  <event><eventType>ingestion</eventType><eventDateTime>2026-01-02T10:00:00Z</eventDateTime>
                    <eventOutcomeInformation><eventOutcome>success</eventOutcome></eventOutcomeInformation>
                    <linkingAgentIdentifier><linkingAgentIdentifierValue>a1</linkingAgentIdentifierValue></linkingAgentIdentifier></event>
                  <agent><agentIdentifier><agentIdentifierValue>a1</agentIdentifierValue></agentIdentifier>
                    <agentName>Ingest</agentName></agent>
                </premis>""";
        Path bag = Bags.aip(dir, "meta", "http://example.org/archive/aip-1");
        // The checksum is taken from the same bytes as the payload, so METS agrees with the
        // manifest.
        Bags.write(bag, "metadata/mets.xml", mets.formatted(Bags.sha256("Hello.\n".getBytes(StandardCharsets.UTF_8))));
        Bags.write(bag, "metadata/provenance.premis.xml", premis);
        JsonNode report = json(bag, 0);
        assertEquals("PASS", item(report, "mets").get("result").asText());
        assertEquals("[\"2026-01-02T10:00:00Z ingestion: success (Ingest)\"]",
                item(report, "premis").get("evidence").toString());

        // A checksum other than the manifest's, and a PREMIS file that isn't XML, fail.
        Bags.write(bag, "metadata/mets.xml", mets.formatted(Bags.sha256(new byte[0])));
        Bags.write(bag, "metadata/provenance.premis.xml", "<premis");
        // Both metadata files now fail, so the run exits 2.
        report = json(bag, 2);
        assertEquals("[\"data/letters/hello.txt has a different SHA-256 checksum from the bag's\"]",
                item(report, "mets").get("details").toString());
        assertEquals("FAIL", item(report, "premis").get("result").asText());
    }

    @Test
    void aSidecarRecordsTheFileAsDisseminated() throws IOException {
        Path zip = Bags.zip(Bags.aip(dir, "letters", "http://example.org/archive/aip-1"), dir.resolve("letters.zip"));
        // With no sidecar, the report has no dissemination item at all.
        assertTrue(!results(json(zip, 0)).containsKey("dissemination"));   // no sidecar, no item

        String sha = Bags.sha256(Files.readAllBytes(zip));
        // The sidecar sits beside the zip as its name plus ".sha256", holding the digest, two
        // spaces and the file name.
        Files.writeString(dir.resolve("letters.zip.sha256"), sha + "  letters.zip\n");
        assertEquals("PASS", item(json(zip, 0), "dissemination").get("result").asText());

        // A wrong digest fails, and the explanation carries the zip's actual digest.
        Files.writeString(dir.resolve("letters.zip.sha256"), Bags.sha256(new byte[0]) + "  letters.zip\n");
        JsonNode report = json(zip, 2);
        assertEquals("FAIL", item(report, "dissemination").get("result").asText());
        assertTrue(item(report, "dissemination").get("explanation").asText().contains(sha));
    }
}
