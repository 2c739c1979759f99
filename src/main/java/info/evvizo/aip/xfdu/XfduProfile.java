package info.evvizo.aip.xfdu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The OAIS profile of XFDU, checked over a parsed {@link Xfdu.Manifest}.
 *
 * <p>Checks the structure and checksums against what the profile requires.
 * SHA-256 is the checksum it gives; the names in {@link Xfdu#ALSO_ACCEPTED}
 * are accepted too, and any other checksum is reported.</p>
 */
public final class XfduProfile {

    /**
     * Only static checks; never instantiated.
     */
    private XfduProfile() {
    }

    private static final Pattern LOWER_HEX = Pattern.compile("[0-9a-f]+");

    /**
     * Whether a checksum algorithm is one we act on: the profile's (SHA-256)
     * or one of the others we accept.
     */
    public static boolean accepted(final String checksumName) {
        // A null name normalises to null, which never equals "SHA-256".
        final var n = normalised(checksumName);
        return Xfdu.SHA256.equals(n) || Xfdu.ALSO_ACCEPTED.contains(n);
    }

    /**
     * Normalise a checksum algorithm name to its canonical spelling, so
     * that "SHA256", "sha_256" and "SHA-256" all compare equal; comparing
     * the raw strings would call a correct SHA-256 a wrong one.
     */
    public static String normalised(final String checksumName) {
        if (checksumName == null) return null;
        // Locale.ROOT keeps upper-casing independent of the default locale. Underscores become
        // hyphens first, so "sha_256" reaches "SHA-256" without the switch, while "sha256" becomes
        // "SHA256" and is mapped below.
        final var n = checksumName.strip().toUpperCase(Locale.ROOT).replace('_', '-');
        return switch (n) {
            case "SHA256" -> "SHA-256";
            case "SHA1" -> "SHA-1";
            case "SHA512" -> "SHA-512";
            default -> n;
        };
    }

    /**
     * Every way {@code m} falls short of what this profile requires, one line
     * each; an empty list means it conforms.
     */
    public static List<String> differences(final Xfdu.Manifest m) {
        // A set, so a problem found twice (say two units with the same wrong type) is reported
        // once, and lines keep the order they were found in.
        final Set<String> out = new LinkedHashSet<String>();

        // Version and packageType: both required in the profile.
        if (m.specificationVersion() == null) {
            out.add("It has no package header giving the specification version (the profile's is 1.0).");
        } else if (!Xfdu.SPECIFICATION_VERSION.equals(m.specificationVersion())) {
            out.add("Its specification version is " + m.specificationVersion() + ", not 1.0.");
        }
        if (m.packageType() == null) {
            out.add("Its Information Package Map gives no packageType.");
        } else if (!Xfdu.PACKAGE_TYPES.contains(m.packageType())) {
            out.add("Its packageType is \"" + m.packageType() + "\", not one of "
                    + String.join(", ", Xfdu.PACKAGE_TYPES) + ".");
        }

        // Content Unit types: the profile's enumeration and nothing else.
        // A unit without a type isn't reported.
        for (final var u : m.allUnits()) {
            if (u.unitType() != null && !Xfdu.UNIT_TYPES.contains(u.unitType())) {
                out.add("A Content Unit's type is \"" + u.unitType() + "\", not one of "
                        + String.join(", ", Xfdu.UNIT_TYPES) + ".");
            }
        }

        // Checksums and repIDs, per Data Object.
        for (final var d : m.dataObjects()) {
            // The object's own checksum and those of its byte streams.
            final var sums = new ArrayList<Xfdu.Checksum>();
            if (d.checksum() != null) sums.add(d.checksum());
            d.byteStreams().forEach(b -> { if (b.checksum() != null) sums.add(b.checksum()); });

            for (final var c : sums) {
                final var n = normalised(c.name());
                // Anything but SHA-256 is reported: an accepted sum says what
                // it is recorded as, any other says that the profile doesn't
                // name it.
                if (!Xfdu.SHA256.equals(n)) {
                    // Here n is never SHA-256, so accepted is true only for a name in
                    // Xfdu.ALSO_ACCEPTED.
                    out.add(accepted(c.name())
                            ? "Data Object " + d.id() + " has an " + n + " checksum, "
                              + "accepted and recorded as " + n + ", where the profile gives SHA-256."
                            : "Data Object " + d.id() + " has a checksum named \"" + c.name()
                              + "\", which the profile doesn't name (it gives SHA-256; "
                              + "MD5 and SHA-1 are accepted).");
                }
                // The value is checked separately from the name.
                if (c.value() != null && !LOWER_HEX.matcher(c.value()).matches()) {
                    out.add("Data Object " + d.id() + "'s checksum isn't in lower-case hex.");
                }
            }
            if (d.repIds().isEmpty()) {
                out.add("Data Object " + d.id() + " has no repID: its Representation Information "
                        + "isn't given, nor why not.");
            }
        }

        // PDI categories: an AIP has to give every one of them.
        if ("AIP".equals(m.packageType())) {
            // Metadata objects without a PDI class count towards no category.
            final var given = new LinkedHashSet<String>();
            for (final var o : m.metadata()) {
                final var c = o.pdiClass();
                if (c != null) given.add(c);
            }
            // Missing categories are listed in the order of Xfdu.PDI_CLASSES.
            final var missing = Xfdu.PDI_CLASSES.stream().filter(c -> !given.contains(c)).toList();
            if (!missing.isEmpty()) {
                out.add("Its PDI doesn't give "
                        + String.join(", ", missing.stream()
                                .map(c -> c.toLowerCase(Locale.ROOT)).toList())
                        + " information, nor say why not.");
            }
        }

        // The caller gets an unmodifiable list in the order the problems were found.
        return List.copyOf(out);
    }
}
