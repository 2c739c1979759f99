/*
 * Opens packages that carry an XFDU manifest through a real Library and checks what OpenAip
 * reports. A zip whose only description is the manifest opens as a mapped package, with its files,
 * its identifier and the objects it could not take. A bag that also carries a manifest stays a bag
 * and keeps the manifest beside it.
 */
package info.evvizo.aip.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.evvizo.aip.Bags;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryXfduTest {

    // One data object whose file is there, one escaping the package, one that is simply missing.
    private static final String MANIFEST = """
            <xfdu:XFDU xmlns:xfdu="urn:ccsds:schema:xfdu:1" objID="pkg-1">
              <informationPackageMap packageType="AIP">
                <xfdu:contentUnit ID="cu1" unitType="Content Information" textInfo="Letters">
                  <dataObjectPointer dataObjectID="do1"/><dataObjectPointer dataObjectID="do2"/>
                  <dataObjectPointer dataObjectID="do3"/>
                </xfdu:contentUnit>
              </informationPackageMap>
              <dataObjectSection>
                <dataObject ID="do1"><byteStream><fileLocation href="data/a.txt"/></byteStream></dataObject>
                <dataObject ID="do2"><byteStream><fileLocation href="../../outside.bin"/></byteStream></dataObject>
                <dataObject ID="do3"><byteStream><fileLocation href="data/missing.txt"/></byteStream></dataObject>
              </dataObjectSection>
            </xfdu:XFDU>
            """;

    @TempDir
    Path tmp;

    @Test
    void aZipWithAnXfduManifestOpensAsAMappedPackage() throws Exception {
        // Zip entries carry this folder's name, which is why the expected paths begin with pkg/.
        Path folder = tmp.resolve("pkg");
        // An XML entry that sorts first but is no manifest: the sniff passes over it.
        Bags.write(folder, "a.xml", "<notes/>");
        Bags.write(folder, "manifest.safe", MANIFEST);
        Bags.write(folder, "data/a.txt", "A.\n");
        Path zip = Bags.zip(folder, tmp.resolve("pkg.zip"));
        try (Library library = new Library(AipViewer.limits(), "test")) {
            List<OpenAip> opened = library.open(zip);
            // The escaping href is not recorded as a problem of the open.
            assertEquals(List.of(), library.problems());
            OpenAip a = opened.get(0);
            assertTrue(a.xfduOnly());
            assertEquals("pkg/manifest.safe", a.xfduPath());
            // The manifest's objID stands in the package info under External-Identifier.
            assertEquals("pkg-1", a.info().get("External-Identifier"));
            assertTrue(a.filesByIri().containsValue("pkg/data/a.txt"));
            assertFalse(a.filesByIri().containsValue("pkg/data/missing.txt"));
            // Only the escaping href is listed, in the form "Data Object id: href". The missing
            // file appears neither here nor among the mapped files.
            assertEquals(List.of("Data Object do2: ../../outside.bin"), a.notReceived());
            // No checklist report is made for a package that is only an XFDU manifest.
            assertNull(a.report());
        }
    }

    @Test
    void aBagCarryingAnXfduManifestKeepsItAsAnAnnex() throws Exception {
        Path bag = Bags.aip(tmp, "bag", "http://example.org/aip-1");
        // Written at the bag's root, beside the bag's own files.
        Bags.write(bag, "xfdu-manifest.xml", MANIFEST);
        try (Library library = new Library(AipViewer.limits(), "test")) {
            OpenAip a = library.open(bag).get(0);
            assertFalse(a.xfduOnly());
            // The AIP IRI still comes from the bag, not from the manifest.
            assertEquals("http://example.org/aip-1", a.aip());
            assertEquals("xfdu-manifest.xml", a.xfduPath());
            assertEquals("pkg-1", a.xfdu().objId());
        }
    }
}
