package info.evvizo.aip.bagit;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Parsing of BagIt tag files, and the path and digest rules a bag is read by.
 */
public final class BagFiles {

    private BagFiles() {
    }

    /** The algorithms a manifest can carry, strongest first. */
    public static final List<String> ALGORITHMS = List.of("sha512", "sha256", "sha1", "md5");

    /** One line of <code>fetch.txt</code>. */
    public record Fetch(String url, long length, String path) {
    }

    /**
     * Where the bag is, given the file names a source offers.
     * @return the directory that holds <code>bagit.txt</code>, with a
     *         trailing slash, or "" when the bag is at the top of the tree;
     *         empty when handed a non-bag
     */
    public static Optional<String> root(Collection<String> names) {
        // The root may be "" (no slash) or "a/" (one slash); "a/b/" has two slashes and gives
        // empty.
        String best = null;
        for (String name : names) {
            if (!name.equals("bagit.txt") && !name.endsWith("/bagit.txt")) continue;
            // best is the folder prefix, so best.length() + 9 is the length of the kept name. The
            // shortest bagit.txt path wins, and the first one wins a tie.
            if (best == null || name.length() < best.length() + "bagit.txt".length()) {
                best = name.substring(0, name.length() - "bagit.txt".length());
            }
        }
        // The bag may sit at the top or one folder down, no deeper.
        return best == null || best.indexOf('/') != best.lastIndexOf('/')
                ? Optional.empty() : Optional.of(best);
    }

    /** <code>bag-info.txt</code> — the first value of each label. */
    public static Map<String, String> info(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        // get(0) is safe, because fields() creates a list only when it adds a value to it.
        for (Map.Entry<String, List<String>> e : fields(text).entrySet()) result.put(e.getKey(), e.getValue().get(0));
        return result;
    }

    /**
     * <code>bag-info.txt</code> as it is written: every occurrence of every
     * label, in order, with continuation lines folded in.
     */
    public static Map<String, List<String>> fields(String text) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        String key = null;
        // A line ends at CRLF, LF or a lone CR.
        for (String line : stripBom(text).split("\\r?\\n|\\r")) {
            // An indented line continues the last value of the current label, joined by one space:
            // "L: a" then "  b" gives "a b". Indented lines before any label, and unindented lines
            // with no colon, are dropped.
            if (!line.isEmpty() && Character.isWhitespace(line.charAt(0)) && key != null) {
                List<String> values = out.get(key);
                values.set(values.size() - 1, values.get(values.size() - 1) + " " + line.strip());
            } else if (line.contains(":")) {
                // The label ends at the first colon, so a value may itself contain colons.
                key = line.substring(0, line.indexOf(':')).strip();
                out.computeIfAbsent(key, k -> new ArrayList<>()).add(line.substring(line.indexOf(':') + 1).strip());
            }
        }
        return out;
    }

    /** A manifest: each line a digest, then a path; mapped from path to lower-case digest. */
    public static Map<String, String> manifest(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        // Lines split at LF or CRLF only.
        for (String line : stripBom(text).split("\\r?\\n")) {
            // The line is split in two so the path may hold spaces. A leading "*" is the
            // binary-mode marker of sha*sum output. A repeated path keeps its last digest, and
            // digests are lower-cased to match HexFormat's lower-case output.
            String[] parts = line.strip().split("\\s+", 2);
            if (parts.length == 2) {
                out.put(decode(parts[1].strip().replaceFirst("^\\*", "")), parts[0].toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /**
     * <code>fetch.txt</code>: url, length, path on each line. A length of
     * "-" is unknown and read as -1.
     */
    public static List<Fetch> fetch(String text) {
        List<Fetch> out = new ArrayList<>();
        for (String line : stripBom(text).split("\\r?\\n")) {
            // The line is split in three so the path may hold spaces; lines with fewer fields are
            // skipped.
            String[] parts = line.strip().split("\\s+", 3);
            if (parts.length == 3) {
                // A length that is not a number is read as unknown; the line is kept.
                long length;
                try {
                    length = "-".equals(parts[1]) ? -1L : Long.parseLong(parts[1]);
                } catch (NumberFormatException malformed) {
                    length = -1L;
                }
                out.add(new Fetch(parts[0], length, decode(parts[2])));
            }
        }
        return out;
    }

    /**
     * Undoes the percent-escapes of LF, CR and % in a path. <code>%25</code>
     * is undone last, so the percent it yields is not read as part of another
     * escape.
     */
    public static String decode(String path) {
        // For example, "%250A" contains no "%0A", so it becomes the literal text "%0A".
        return path.replaceAll("(?i)%0A", "\n").replaceAll("(?i)%0D", "\r").replaceAll("(?i)%25", "%");
    }

    /**
     * Whether a path stays inside the bag: not empty, not absolute, no
     * backslash or drive letter, no "." or ".." segment, and no control
     * characters.
     */
    public static boolean safe(String path) {
        if (path == null || path.isEmpty()) return false;
        // A drive-letter form such as "C:x" is refused.
        if (path.startsWith("/") || path.contains("\\") || path.matches("^[A-Za-z]:.*")) return false;
        // A control character has no place in a file name.
        for (int i = 0; i < path.length(); i++) {
            // Only ASCII control characters and DEL are refused; characters from 0x80 up pass.
            if (path.charAt(i) < 0x20 || path.charAt(i) == 0x7F) return false;
        }
        for (String segment : path.split("/", -1)) {
            if (segment.equals("..") || segment.equals(".")) return false;
        }
        return true;
    }

    /** The digest for a manifest algorithm name. */
    public static MessageDigest digest(String algorithm) {
        // The name is matched ignoring case, so "SHA256" works too.
        String standardName = switch (algorithm.toLowerCase(Locale.ROOT)) {
            case "sha512" -> "SHA-512";
            case "sha256" -> "SHA-256";
            case "sha1" -> "SHA-1";
            case "md5" -> "MD5";
            default -> throw new IllegalArgumentException("Not a BagIt manifest algorithm: " + algorithm);
        };
        try {
            return MessageDigest.getInstance(standardName);
        } catch (NoSuchAlgorithmException e) {
            // The runtime lacks a standard algorithm; nothing the bag did.
            throw new IllegalStateException(e);
        }
    }

    /** The hex digest of a stream and its length in bytes. */
    public record Digested(String hex, long length) {
    }

    /** Digests the stream once, counting its bytes as it goes. */
    public static Digested digest(InputStream in, String algorithm) throws IOException {
        MessageDigest digest = digest(algorithm);
        byte[] buffer = new byte[64 * 1024];
        long length = 0;
        // read returns 0 only for an empty buffer, so the loop ends at end of stream. The stream
        // is left open for the caller.
        for (int n; (n = in.read(buffer)) > 0; length += n) {
            digest.update(buffer, 0, n);
        }
        return new Digested(HexFormat.of().formatHex(digest.digest()), length);
    }

    private static String stripBom(String text) {
        // Without this, a leading byte order mark would stick to the first label, digest or URL.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }
}
