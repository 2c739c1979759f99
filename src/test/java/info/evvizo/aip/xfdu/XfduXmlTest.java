/*
 * Tests XfduXml on manifests given as bytes. read turns them into Xfdu records, and isXfdu only
 * tells whether a stream looks like a manifest. The first test covers one manifest that uses
 * nearly every element, with prefixed and default-namespace names mixed. The second test covers
 * the inputs it must refuse: a DOCTYPE, the right name in no namespace, and input that is not XML
 * at all.
 */
package info.evvizo.aip.xfdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class XfduXmlTest {

    // Default-namespace and prefixed elements mixed, as manifests write them.
    private static final String MANIFEST = """
            <XFDU xmlns="urn:ccsds:schema:xfdu:1" xmlns:x="urn:ccsds:schema:xfdu:1"
                  xmlns:dc="http://purl.org/dc/elements/1.1/" objID="o1">
              <x:packageHeader><volumeInfo><specificationVersion> 1.0 </specificationVersion></volumeInfo></x:packageHeader>
              <informationPackageMap packageType="AIP" textInfo="The map">
                <x:contentUnit ID="top" unitType="Archival Information Collection" repID=" r1  r2 " pdiID="p1" dmdID="d1" anyMdID="b1">
                  <XFDUPointer href="other/manifest.xml" textInfo="next" locator="URL"/>
                  <contentUnit ID="inner" unitType="Data Object"><x:dataObjectPointer dataObjectID="do1"/></contentUnit>
                </x:contentUnit>
              </informationPackageMap>
              <x:metadataSection>
                <metadataObject ID="p1" category="PDI" classification="OTHER" otherClass="ACCESS RIGHTS">
                  <metadataReference href="rights.txt" textInfo="Rights" mimeType="text/plain" vocabularyName="free"/>
                  <dataObjectPointer dataObjectID="do1"/>
                </metadataObject>
                <metadataObject ID="d1" category="DMD">
                  <metadataWrap mimeType="text/xml" textInfo="DC" vocabularyName="DC">
                    <xmlData> <dc:title>Hello</dc:title> </xmlData>
                  </metadataWrap>
                </metadataObject>
                <metadataObject ID="b1" category="OTHER" otherCategory="NOTE">
                  <metadataWrap><binaryData>SGVs
                    bG8=</binaryData></metadataWrap>
                </metadataObject>
              </x:metadataSection>
              <dataObjectSection>
                <dataObject ID="do1" repID="r1" mimeType="text/plain" size="12x">
                  <checksum checksumName="SHA-256">abc1</checksum>
                  <byteStream ID="bs1" mimeType="text/plain" size="5">
                    <fileLocation href="a.txt"/><x:fileLocation href="b.txt"/>
                    <checksum checksumName="MD5">def2</checksum>
                    <fileContent><binaryData>SGVsbG8=</binaryData></fileContent>
                  </byteStream>
                  <byteStream ID="bs2"><fileContent><xmlData><dc:p>Hi</dc:p></xmlData></fileContent></byteStream>
                  <transformObject transformType="COMPRESSION" order="1"><transformAlgorithm algorithm="GZIP"/></transformObject>
                </dataObject>
              </dataObjectSection>
            </XFDU>
            """;

    @Test
    void readsTheWholeManifest() {
        // Elements match by namespace and local name, so prefixed and unprefixed ones are read
        // alike.
        Xfdu.Manifest m = XfduXml.read(bytes(MANIFEST));
        assertEquals("o1", m.objId());
        assertEquals("The map", m.textInfo());
        assertEquals("AIP", m.packageType());
        // Surrounding whitespace is trimmed from text values.
        assertEquals("1.0", m.specificationVersion());

        Xfdu.ContentUnit top = m.units().get(0);
        assertEquals(1, m.units().size());
        // An ID list attribute is split on runs of whitespace, with the leading and trailing
        // blanks dropped.
        assertEquals(List.of("r1", "r2"), top.repIds());
        assertEquals(List.of("p1"), top.pdiIds());
        assertEquals(List.of("d1"), top.dmdIds());
        assertEquals(List.of("b1"), top.anyMdIds());
        assertEquals(List.of(new Xfdu.Reference("other/manifest.xml", "next", "URL")), top.xfduPointers());
        // Only direct pointers count, so the top unit has none while its child has do1.
        assertEquals(List.of(), top.dataObjectIds());
        Xfdu.ContentUnit inner = top.children().get(0);
        assertEquals("Data Object", inner.unitType());
        assertEquals(List.of("do1"), inner.dataObjectIds());

        Xfdu.MetadataObject rights = m.metadata("p1");
        // With classification OTHER, the class is taken from otherClass.
        assertEquals("ACCESS RIGHTS", rights.pdiClass());
        // An attribute that is absent, here the locator, is read as null.
        assertEquals(new Xfdu.Reference("rights.txt", "Rights", null), rights.reference());
        assertEquals("text/plain", rights.referenceMimeType());
        assertEquals("free", rights.referenceVocabulary());
        assertEquals("do1", rights.dataObjectId());
        assertNull(rights.wrap());
        // The wrapped XML keeps the namespace its prefix was declared with on the root.
        Xfdu.Wrap dc = m.metadata("d1").wrap();
        assertEquals("DC", dc.vocabularyName());
        assertEquals("<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Hello</dc:title>", dc.xml());
        // The value in b1 is split across a line, yet it must yield the same bytes as the unbroken
        // value in bs1, so whitespace inside binaryData is ignored.
        assertArrayEquals(bytes("Hello"), m.metadata("b1").wrap().binary());
        assertEquals("NOTE", m.metadata("b1").otherCategory());

        Xfdu.DataObject d = m.dataObject("do1");
        assertEquals(List.of("r1"), d.repIds());
        // A size that is not a whole number, "12x" here, reads as null and does not fail the
        // parse.
        assertNull(d.size());
        assertEquals(new Xfdu.Checksum("SHA-256", "abc1"), d.checksum());
        Xfdu.ByteStream bs1 = d.byteStreams().get(0);
        // Both fileLocation hrefs are kept in document order, prefixed or not.
        assertEquals(List.of("a.txt", "b.txt"), bs1.hrefs());
        assertEquals(5L, bs1.size());
        assertEquals(new Xfdu.Checksum("MD5", "def2"), bs1.checksum());
        assertArrayEquals(bytes("Hello"), bs1.content());
        // Inline XML content is serialized with its namespace declaration and returned as UTF-8
        // bytes.
        assertEquals("<dc:p xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Hi</dc:p>",
                new String(d.byteStreams().get(1).content(), StandardCharsets.UTF_8));
        // The transform's order attribute is kept as a string.
        assertEquals(List.of(new Xfdu.Encoding("COMPRESSION", "GZIP", "1")), d.encodings());
    }

    @Test
    void refusesWhatIsNotAnXfduManifest() {
        String prefixed = "<x:XFDU xmlns:x=\"urn:ccsds:schema:xfdu:1\"/>";
        assertTrue(XfduXml.isXfdu(stream(prefixed)));
        // A root with no children still parses: no units, and no package type without an
        // informationPackageMap.
        Xfdu.Manifest empty = XfduXml.read(bytes(prefixed));
        assertEquals(List.of(), empty.units());
        assertNull(empty.packageType());

        // An XFDU with a DOCTYPE: the entity it declares is never read.
        String doctype = "<!DOCTYPE XFDU [<!ENTITY x SYSTEM \"file:///etc/hostname\">]>"
                + "<XFDU xmlns=\"urn:ccsds:schema:xfdu:1\" objID=\"&x;\"/>";
        // A document with a DOCTYPE is refused outright, so its declared external entity is never
        // resolved.
        assertThrows(IllegalArgumentException.class, () -> XfduXml.read(bytes(doctype)));
        assertFalse(XfduXml.isXfdu(stream(doctype)));

        // The right local name in no namespace, and an entry that is no XML at all.
        String plain = "<XFDU objID=\"o\"/>";
        assertFalse(XfduXml.isXfdu(stream(plain)));
        // In no namespace the name alone does not count: isXfdu answers false, and read names the
        // reason in its message.
        var e = assertThrows(IllegalArgumentException.class, () -> XfduXml.read(bytes(plain)));
        assertTrue(e.getMessage().startsWith("Not an XFDU manifest"), e.getMessage());
        // For binary bytes and plain text, isXfdu answers false rather than throwing, while read
        // throws IllegalArgumentException.
        assertFalse(XfduXml.isXfdu(new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1})));
        assertFalse(XfduXml.isXfdu(stream("not xml at all")));
        assertThrows(IllegalArgumentException.class, () -> XfduXml.read(bytes("not xml at all")));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(bytes(s));
    }
}
