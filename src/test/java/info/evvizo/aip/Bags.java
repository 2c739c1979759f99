/*
 * Builds BagIt folders and zips on disk for tests. folder writes bagit.txt, the given payload and
 * tag files, a SHA-256 manifest of the data/ files, and a bag-info.txt ending in Payload-Oxum. aip
 * fills a folder with the AIP Turtle text and its one letter, and zip packs any folder. File
 * contents may be byte arrays or any other object; the latter is written as the UTF-8 of its
 * toString.
 */
package info.evvizo.aip;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Bags made by hand for the tests, the way an archive writes them. */
public final class Bags {

    private Bags() {}

    /**
     * A whole AIP, as the code's queries read it; {@code %s} is the AIP's IRI. Its one data
     * object is {@code data/letters/hello.txt}.
     */
    public static final String AIP = """
            @prefix im: <http://ontology.oais.info/im/> .
            @prefix am: <https://evvizo.info/am#> .
            @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
            @prefix ex: <http://example.org/archive/> .
            <%1$s> a im:ArchivalInformationPackage ; rdfs:label "Letters of A. Writer" ;
              im:hasContentInformation ex:ci-1 ; im:hasPreservationDescriptiveInformation ex:pdi-1 ;
              im:delimitedBy ex:packaging-1 ; im:describedBy ex:description-1 ;
              am:completeness am:complete .
            ex:ci-1 a im:ContentInformation ; rdfs:label "The letters" ;
              im:hasDataObject ex:do-1 ; im:hasRepresentationInformation ex:ri-1 .
            ex:do-1 a im:DigitalObject ; rdfs:label "hello.txt" ; im:mediaType "text/plain" ;
              im:hasStorageLocation <letters/hello.txt> .
            ex:pdi-1 a im:PreservationDescriptionInformation ;
              im:hasReferenceInformation ex:r ; im:hasProvenanceInformation ex:p ;
              im:hasContextInformation ex:c ; im:hasFixityInformation ex:f ;
              im:hasAccessRightsInformation ex:a .
            """;

    /**
     * Writes a bag folder {@code dir/name}: bagit.txt, the given files (paths from the bag's
     * root, e.g. {@code data/aip.ttl}), a SHA-256 payload manifest of every file under data/,
     * and bag-info.txt with the given lines plus Payload-Oxum.
     */
    public static Path folder(Path dir, String name, Map<String, ?> files, String... bagInfo)
            throws IOException {
        Path bag = dir.resolve(name);
        Files.createDirectories(bag);
        write(bag, "bagit.txt", "BagIt-Version: 1.0\nTag-File-Character-Encoding: UTF-8\n");
        StringBuilder manifest = new StringBuilder();
        long bytes = 0;
        int count = 0;
        // Files are written in the map's iteration order, so a LinkedHashMap gives the manifest a
        // fixed order; files outside data/ are written but neither listed nor counted.
        for (Map.Entry<String, ?> f : files.entrySet()) {
            byte[] content = bytes(f.getValue());
            write(bag, f.getKey(), content);
            if (f.getKey().startsWith("data/")) {
                // Each manifest line is the hex digest, two spaces, then the path.
                manifest.append(sha256(content)).append("  ").append(f.getKey()).append('\n');
                bytes += content.length;
                count++;
            }
        }
        write(bag, "manifest-sha256.txt", manifest.toString());
        StringBuilder info = new StringBuilder();
        for (String line : bagInfo) info.append(line).append('\n');
        // Payload-Oxum is the payload's byte total, a dot, then its file count: for aip that is
        // the Turtle's length plus 7 for "Hello.\n", then 2.
        info.append("Payload-Oxum: ").append(bytes).append('.').append(count).append('\n');
        write(bag, "bag-info.txt", info.toString());
        return bag;
    }

    /** A complete AIP bag folder for {@code aip}, with its one letter. */
    public static Path aip(Path dir, String name, String aip) throws IOException {
        Map<String, Object> files = new LinkedHashMap<>();
        // %1$s takes the one argument as the AIP's IRI wherever it appears.
        files.put("data/aip.ttl", AIP.formatted(aip));
        files.put("data/letters/hello.txt", "Hello.\n");
        return folder(dir, name, files, "External-Identifier: " + aip, "Bagging-Date: 2026-01-02");
    }

    /** Zips a folder into {@code zip}, its files under a folder of the folder's own name. */
    public static Path zip(Path folder, Path zip) throws IOException {
        try (OutputStream out = Files.newOutputStream(zip);
             ZipOutputStream z = new ZipOutputStream(out);
             Stream<Path> walk = Files.walk(folder)) {
            // Only regular files are zipped, sorted, so the entry order is the same on every run;
            // folders get no entries of their own.
            for (Path p : walk.filter(Files::isRegularFile).sorted().toList()) {
                // Entry names use forward slashes on any platform and start with the folder's
                // name, so folder bag1's data/aip.ttl becomes "bag1/data/aip.ttl".
                z.putNextEntry(new ZipEntry(folder.getFileName() + "/" + folder.relativize(p).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(p));
                z.closeEntry();
            }
        }
        return zip;
    }

    /** Writes one file of a bag, making its folders. */
    public static void write(Path bag, String path, Object content) throws IOException {
        Path to = bag.resolve(path);
        // A top-level path such as "bagit.txt" has the bag itself as its parent, which already
        // exists.
        Files.createDirectories(to.getParent());
        Files.write(to, bytes(content));
    }

    public static String sha256(byte[] content) {
        try {
            // The digest is written as lowercase hex, the form manifest-sha256.txt carries.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(Object content) {
        return content instanceof byte[] b ? b : content.toString().getBytes(StandardCharsets.UTF_8);
    }

}
