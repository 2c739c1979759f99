/*
 * Constants and immutable record types that model an XFDU packaging manifest for archival
 * packages. A Manifest owns flat lists of metadata objects and data objects, plus a tree of
 * content units. Units refer to those objects by id strings, and the manifest's lookup methods
 * turn an id back into the first matching entry. Compact constructors replace every list with
 * List.copyOf, so the model cannot be modified once built, and a null list or null element throws
 * NullPointerException.
 */
package info.evvizo.aip.xfdu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves only as a namespace; the private constructor prevents instances.
 */
public final class Xfdu {
    private Xfdu() {}

    public static final String NS = "urn:ccsds:schema:xfdu:1";
    public static final String SPECIFICATION_VERSION = "1.0";
    public static final String MANIFEST_FILE = "xfdu-manifest.xml";
    public static final String SCHEMA = "/xfdu/xfdu-1.0.xsd";
    public static final String AM = "https://evvizo.info/am#";

    public static final List<String> PACKAGE_TYPES = List.of("AIC", "AIP", "DIP", "SIP");
    public static final List<String> UNIT_TYPES = List.of(
            "Archival Information Collection", "Content Information", "Data Object", "Representation Information");

    /**
     * These are the same strings as the entries of UNIT_TYPES, so a unit type can be checked
     * against either form.
     */
    public static final String CONTENT_INFORMATION = "Content Information";
    public static final String DATA_OBJECT = "Data Object";
    public static final String COLLECTION = "Archival Information Collection";
    public static final String REPRESENTATION_INFORMATION = "Representation Information";

    public static final String REP = "REP";
    public static final String PDI = "PDI";
    public static final String DMD = "DMD";
    public static final String ACCESS_RIGHTS = "ACCESS RIGHTS";
    public static final String NONE_HELD = "NONE HELD";

    public static final String SHA256 = "SHA-256";
    /**
     * Set.of returns an unmodifiable set, and membership checks on it are exact and
     * case-sensitive, so "sha-1" would not match.
     */
    public static final Set<String> ALSO_ACCEPTED = Set.of("MD5", "SHA-1");

    /** The recognised PDI sub-classes. */
    public static final List<String> PDI_CLASSES = List.of(
            "PROVENANCE", "FIXITY", "REFERENCE", "CONTEXT", "ACCESS RIGHTS");

    // ---- manifest -----------------------------------------------------------------------

    /** The XFDU manifest root. */
    public record Manifest(
            String objId,
            String textInfo,
            String packageType,
            String specificationVersion,
            List<ContentUnit> units,
            List<MetadataObject> metadata,
            List<DataObject> dataObjects) {

        /**
         * Later changes to the caller's lists do not reach the record, because it keeps its own
         * unmodifiable copies.
         */
        public Manifest {
            units = List.copyOf(units);
            metadata = List.copyOf(metadata);
            dataObjects = List.copyOf(dataObjects);
        }

        /**
         * Scans the list in order and returns the first object whose id equals the argument, or
         * null if none match; with duplicate ids, the later entries can never be returned.
         */
        public MetadataObject metadata(String id) {
            return metadata.stream().filter(o -> o.id().equals(id)).findFirst().orElse(null);
        }

        /**
         * Uses the same first-match linear scan as metadata(id), but over the data objects.
         */
        public DataObject dataObject(String id) {
            return dataObjects.stream().filter(o -> o.id().equals(id)).findFirst().orElse(null);
        }

        /** Every ContentUnit in the tree (depth-first), top-level included. */
        public List<ContentUnit> allUnits() {
            var out = new ArrayList<ContentUnit>();
            // Pre-order walk, where each unit is added before its children: top-level units [A
            // with children B and C, D] give A, B, C, D.
            for (var u : units) u.collect(out);
            return out;
        }
    }

    /**
     * A content unit, which may hold nested child content units.
     */
    public record ContentUnit(
            String id,
            String unitType,
            String textInfo,
            List<String> repIds,            // -> MetadataObject.id
            List<String> pdiIds,            // -> MetadataObject.id
            List<String> dmdIds,            // -> MetadataObject.id
            List<String> anyMdIds,          // -> MetadataObject.id
            List<String> dataObjectIds,     // -> DataObject.id
            List<Reference> xfduPointers,
            List<ContentUnit> children) {

        public ContentUnit {
            repIds = List.copyOf(repIds);
            pdiIds = List.copyOf(pdiIds);
            dmdIds = List.copyOf(dmdIds);
            anyMdIds = List.copyOf(anyMdIds);
            dataObjectIds = List.copyOf(dataObjectIds);
            xfduPointers = List.copyOf(xfduPointers);
            children = List.copyOf(children);
        }

        /**
         * Recursion depth equals the nesting depth of the unit tree.
         */
        private void collect(List<ContentUnit> out) {
            out.add(this);
            for (var c : children) c.collect(out);
        }
    }

    /** A pointer with its href, text info and locator. */
    public record Reference(String href, String textInfo, String locator) {}

    // ---- metadata -----------------------------------------------------------------------

    /**
     * A {@code metadataObject}. For {@code category="PDI"}, {@code classification} is one of the
     * PDI sub-classes, or "OTHER" with {@code otherClass} set.
     */
    public record MetadataObject(
            String id,
            String category,
            String classification,
            String otherClass,
            String otherCategory,
            Reference reference,
            String referenceMimeType,
            String referenceVocabulary,
            Wrap wrap,
            String dataObjectId) {

        /** Display label: reference or wrap text info if set, else the lower-cased class, classification or id. */
        public String label() {
            // Blank text info counts as unset and falls through. For example, reference text "  ",
            // no wrap, no otherClass and classification "FIXITY" give "fixity".
            if (reference != null && reference.textInfo() != null && !reference.textInfo().isBlank())
                return reference.textInfo();
            if (wrap != null && wrap.textInfo() != null && !wrap.textInfo().isBlank())
                return wrap.textInfo();
            // otherClass takes priority over classification, and the id is used only when both are
            // null.
            var t = otherClass != null ? otherClass : (classification == null ? id : classification);
            return t.toLowerCase(Locale.ROOT);
        }

        public boolean accessRights() {
            // True only for classification "OTHER" whose otherClass matches ignoring case and
            // surrounding whitespace, so " access rights " qualifies. A classification that is
            // literally "ACCESS RIGHTS" does not.
            return "OTHER".equals(classification) && otherClass != null
                    && ACCESS_RIGHTS.equalsIgnoreCase(otherClass.strip());
        }

        /** The PDI sub-class ({@code OTHER}/access-rights mapped to ACCESS RIGHTS), else null. */
        public String pdiClass() {
            // The category must equal "PDI" exactly, so "pdi" yields null.
            if (!PDI.equals(category)) return null;
            // This check comes before the list lookup because access rights are stored as "OTHER",
            // which is not in PDI_CLASSES and would otherwise map to null.
            if (accessRights()) return ACCESS_RIGHTS;
            return PDI_CLASSES.contains(classification) ? classification : null;
        }
    }

    /**
     * Inline metadata payload: plain {@code text}, an {@code xml} document, or {@code binary} content.
     */
    public record Wrap(String mimeType, String textInfo, String vocabularyName, String text, String xml, byte[] binary) {

        /**
         * Sets the plain-text MIME type and fills only the text payload; vocabulary, xml and
         * binary stay null.
         */
        public static Wrap text(String textInfo, String text) {
            return new Wrap("text/plain", textInfo, null, text, null, null);
        }

        /**
         * Fills only the xml payload with the application/xml MIME type; text and binary stay
         * null.
         */
        public static Wrap xml(String textInfo, String vocabularyName, String xml) {
            return new Wrap("application/xml", textInfo, vocabularyName, null, xml, null);
        }
    }

    // ---- data objects -------------------------------------------------------------------

    public record DataObject(
            String id,
            List<String> repIds,
            String mimeType,
            Long size,
            Checksum checksum,
            List<ByteStream> byteStreams,
            List<Encoding> encodings) {
        /**
         * Copies repIds, byteStreams and encodings; the scalar fields and the checksum are stored
         * as given.
         */
        public DataObject {
            repIds = List.copyOf(repIds);
            byteStreams = List.copyOf(byteStreams);
            encodings = List.copyOf(encodings);
        }
    }

    /**
     * Only hrefs is copied; the content array is kept as the same reference that was passed in.
     */
    public record ByteStream(String id, List<String> hrefs, String mimeType, Long size, Checksum checksum, byte[] content) {
        public ByteStream {
            hrefs = List.copyOf(hrefs);
        }
    }

    public record Checksum(String name, String value) {}

    public record Encoding(String type, String algorithm, String order) {}
}
