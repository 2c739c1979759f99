package info.evvizo.aip.bagit;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * A bag on disk. It can arrive as a .zip, a .tar or .tgz, or as a folder, and
 * the same operations follow whichever form it came in. Entry paths are
 * relative to the root of the bag, always with forward slashes.
 */
public final class Bag implements Closeable {

    /**
     * TAR covers .tgz and .tar.gz as well; a tar is unpacked into a temporary folder and then read
     * the way FOLDER is.
     */
    public enum Form { ZIP, TAR, FOLDER }

    /** One file the bag carries, at a path relative to its root. */
    public record Entry(String path, long size) {}

    /**
     * An entry that was not taken into the bag, and why. See {@link #unsafe()}.
     */
    public record Unsafe(String name, Why why) {}

    /**
     * PATH: the name fails BagFiles.safe or resolves outside. LINK: a symbolic or hard link.
     * SPECIAL: neither a regular file nor a link. DUPLICATE: a name already seen in the same
     * archive.
     */
    public enum Why { PATH, LINK, SPECIAL, DUPLICATE }

    private final Form form;
    private final Path source;
    private final String name;

    // Where the bag's root is: inside a zip, or a folder on disk.
    private final ZipFile zip;
    /**
     * The bag root inside the zip, with a trailing slash, or "" at the top. It is set only for
     * ZIP, and open(String) puts it back in front of a path.
     */
    private final String zipRoot;
    /**
     * For FOLDER and TAR, the real path of the bag root folder; null for ZIP.
     */
    private final Path folder;
    /**
     * The folder the tar was unpacked into. It belongs to this bag and close() deletes it; null
     * for other forms.
     */
    private final Path temporary;
    private final Map<String, Entry> entries;
    private final List<Unsafe> unsafe;
    private final List<String> outside;

    private Bag(Form form, Path source, ZipFile zip, String zipRoot, Path folder, Path temporary,
                Map<String, Entry> entries, List<Unsafe> unsafe, List<String> outside) {
        this.form = form;
        this.source = source;
        this.name = bagName(source);
        this.zip = zip;
        this.zipRoot = zipRoot;
        this.folder = folder;
        this.temporary = temporary;
        this.entries = Collections.unmodifiableMap(entries);
        this.unsafe = List.copyOf(unsafe);
        this.outside = List.copyOf(outside);
    }

    /**
     * Whether <code>file</code> is one this reads — a zip, a tar or gzipped
     * tar, or a folder — by what it is named and whether it is a directory,
     * without opening it.
     */
    public static boolean openable(Path file) {
        // NOFOLLOW_LINKS means a link to a folder is judged by its name only, as open() refuses
        // links anyway.
        if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) return true;
        String n = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".zip") || n.endsWith(".tar") || n.endsWith(".tgz") || n.endsWith(".tar.gz");
    }

    /**
     * Open a zip or tar file, or a folder. A source that isn't a bag at all is
     * refused as {@link NotABag}.
     *
     * @throws NotABag when <code>file</code> is not a bag this can read
     * @throws ExpansionLimits.LimitReached when the source is over a bound
     */
    public static Bag open(Path file, ExpansionLimits limits) throws IOException {
        // This is checked before isDirectory, which follows links, so a link to a folder is
        // refused rather than walked.
        if (Files.isSymbolicLink(file)) {
            throw new NotABag(file.getFileName() + " is a symbolic link; open what it points to instead");
        }
        if (Files.isDirectory(file)) {
            return folder(file, file, null, Form.FOLDER, limits, new ArrayList<>());
        }
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".tar") || n.endsWith(".tgz") || n.endsWith(".tar.gz")) {
            // Any tar name other than a plain ".tar" is gzipped.
            return tar(file, !n.endsWith(".tar"), limits);
        }
        // Every other name, whatever its extension, goes to the zip reader.
        return zip(file, limits);
    }

    // Set while openPackage() runs: a source without bagit.txt is then rooted at its top.
    private static final ThreadLocal<Boolean> ANY_PACKAGE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Open <code>file</code> as {@link #open(Path, ExpansionLimits)} does, but
     * take a source that has no bagit.txt as a bag rooted at its top instead
     * of refusing it.
     */
    public static Bag openPackage(Path file, ExpansionLimits limits) throws IOException {
        // The flag is removed in finally so a pooled thread does not carry it into a later open().
        ANY_PACKAGE.set(Boolean.TRUE);
        try { return open(file, limits); } finally { ANY_PACKAGE.remove(); }
    }

    /** The file is not a bag this can read. */
    public static final class NotABag extends IOException {
        public NotABag(String message) { super(message); }
    }

    private static Bag zip(Path file, ExpansionLimits limits) throws IOException {
        ZipFile zip = limits.open(file);
        try {
            List<String> names = new ArrayList<>();
            // The first pass only gathers names, because the root must be known before any entry
            // can be placed.
            for (var e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) names.add(entry.getName());
            }
            // Where the bag is is decided over the safe names only.
            List<String> safeNames = names.stream().filter(BagFiles::safe).toList();
            Optional<String> root = BagFiles.root(safeNames);
            // With root "", the startsWith test below always holds, so every safe file that is not
            // a duplicate is inside.
            if (root.isEmpty() && ANY_PACKAGE.get()) root = Optional.of("");
            if (root.isEmpty()) {
                throw new NotABag(file.getFileName()
                        + " isn't a BagIt bag: it has no bagit.txt at its top or one folder down");
            }
            Map<String, Entry> entries = new LinkedHashMap<>();
            List<Unsafe> unsafe = new ArrayList<>();
            List<String> outside = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (var e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) continue;
                String full = entry.getName();
                // An unsafe name never enters seen, and a repeated name is reported as DUPLICATE
                // even when it lies outside the root.
                if (!BagFiles.safe(full)) { unsafe.add(new Unsafe(full, Why.PATH)); continue; }
                if (!seen.add(full)) { unsafe.add(new Unsafe(full, Why.DUPLICATE)); continue; }
                if (!full.startsWith(root.get())) {
                    // A file beside the bag folder is not part of the bag.
                    outside.add(full);
                    continue;
                }
                String path = full.substring(root.get().length());
                // ZipEntry.getSize() is -1 when the zip records no size; read() then relies on its
                // byte count alone.
                entries.put(path, new Entry(path, entry.getSize()));
            }
            return new Bag(Form.ZIP, file, zip, root.get(), null, null, entries, unsafe, outside);
        } catch (IOException | RuntimeException e) {
            zip.close();
            throw e;
        }
    }

    private static Bag tar(Path file, boolean gzip, ExpansionLimits limits) throws IOException {
        // The tar is unpacked here. The folder is deleted on failure below, or by close() once the
        // Bag exists.
        Path work = Files.createTempDirectory("aip-bag-");
        List<Unsafe> unsafe = new ArrayList<>();
        try {
            ExpansionLimits.Scan scan = limits.scan(file.getFileName().toString(), Files.size(file));
            // The count wraps the stream after gunzip, so it sees the unpacked tar bytes, not the
            // compressed file.
            try (InputStream raw = new BufferedInputStream(Files.newInputStream(file));
                 InputStream unzipped = gzip ? scan.count(new GzipCompressorInputStream(raw)) : scan.count(raw);
                 TarArchiveInputStream tar = new TarArchiveInputStream(unzipped, StandardCharsets.UTF_8.name())) {
                Set<String> seen = new HashSet<>();
                for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    // Links are tested before isFile so they are reported as LINK, not SPECIAL.
                    if (entry.isSymbolicLink() || entry.isLink()) {
                        unsafe.add(new Unsafe(name, Why.LINK)); continue;
                    }
                    if (!entry.isFile()) { unsafe.add(new Unsafe(name, Why.SPECIAL)); continue; }
                    if (!BagFiles.safe(name)) { unsafe.add(new Unsafe(name, Why.PATH)); continue; }
                    // The first copy of a repeated name is the one written; later copies are not
                    // extracted.
                    if (!seen.add(name)) { unsafe.add(new Unsafe(name, Why.DUPLICATE)); continue; }
                    // Only entries that are about to be written are passed to the scan.
                    scan.entry(name, entry.getSize(), -1);
                    // BagFiles.safe already rules out names that reach outside
                    // the work folder; the resolved path is checked as well.
                    Path to = work.resolve(name).normalize();
                    if (!to.startsWith(work)) { unsafe.add(new Unsafe(name, Why.PATH)); continue; }
                    Files.createDirectories(to.getParent());
                    // transferTo copies only the current entry's bytes, since the tar stream ends
                    // each entry at its recorded size.
                    try (OutputStream out = Files.newOutputStream(to)) { tar.transferTo(out); }
                }
            }
            // The tar's unsafe list is carried into folder(), where the walk adds to it.
            return folder(work, file, work, Form.TAR, limits, unsafe);
        } catch (IOException | RuntimeException e) {
            // folder() may already have deleted work before throwing NotABag; deleteAll returns at
            // once when the folder is gone.
            deleteAll(work);
            throw e;
        }
    }

    private static Bag folder(Path dir, Path source, Path temporary, Form form, ExpansionLimits limits,
                              List<Unsafe> unsafe) throws IOException {
        // A real path, so the bag folder built from it compares like with like against
        // toRealPath() in open(String).
        Path top = dir.toRealPath();
        Map<String, Entry> all = new LinkedHashMap<>();
        int[] count = {0};
        Files.walkFileTree(top, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path p, BasicFileAttributes attrs)
                    throws IOException {
                String rel = relative(top, p);
                // The walk is where a folder's size becomes known, so the limit
                // is checked here, before the listing outgrows it.
                if (++count[0] > limits.maxEntries()) {
                    throw new ExpansionLimits.LimitReached("\"" + source.getFileName()
                            + "\" holds more than " + limits.maxEntries() + " files");
                }
                // Symbolic links and special files are reported, not read.
                if (attrs.isSymbolicLink()) unsafe.add(new Unsafe(rel, Why.LINK));
                else if (!attrs.isRegularFile()) unsafe.add(new Unsafe(rel, Why.SPECIAL));
                else if (!BagFiles.safe(rel)) unsafe.add(new Unsafe(rel, Why.PATH));
                else all.put(rel, new Entry(rel, attrs.size()));
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                if (attrs.isSymbolicLink()) {
                    unsafe.add(new Unsafe(relative(top, d), Why.LINK));
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // The map all holds only safe regular files, so unsafe names cannot decide the root.
        Optional<String> root = BagFiles.root(all.keySet());
        if (root.isEmpty() && ANY_PACKAGE.get()) root = Optional.of("");
        if (root.isEmpty()) {
            // For a FOLDER source, temporary is null, so the source folder itself is never
            // deleted.
            if (temporary != null) deleteAll(temporary);
            throw new NotABag(source.getFileName()
                    + " isn't a BagIt bag: it has no bagit.txt at its top or one folder down");
        }
        Map<String, Entry> entries = new LinkedHashMap<>();
        List<String> outside = new ArrayList<>();
        for (Entry e : all.values()) {
            if (e.path().startsWith(root.get())) {
                String p = e.path().substring(root.get().length());
                entries.put(p, new Entry(p, e.size()));
            } else {
                outside.add(e.path());
            }
        }
        // For a folder, unsafe names under the bag root are reported relative to that root.
        List<Unsafe> inside = new ArrayList<>();
        for (Unsafe u : unsafe) {
            // Names outside the root, and every tar name, keep their full path from the top.
            inside.add(form == Form.FOLDER && u.name().startsWith(root.get())
                    ? new Unsafe(u.name().substring(root.get().length()), u.why()) : u);
        }
        // The root holds at most one slash, as its last character: "bag/" resolves to top/bag.
        Path bagFolder = root.get().isEmpty() ? top : top.resolve(root.get().substring(0, root.get().length() - 1));
        return new Bag(form, source, null, null, bagFolder, temporary, entries, inside, outside);
    }

    private static String relative(Path top, Path p) {
        // Forward slashes on every platform, matching zip and tar entry names.
        return top.relativize(p).toString().replace(File.separatorChar, '/');
    }

    private static String bagName(Path source) {
        // getFileName() is null for a file-system root, so the whole path is used. The match
        // ignores case: "Bag.TAR.GZ" gives "Bag".
        String n = source.getFileName() == null ? source.toString() : source.getFileName().toString();
        for (String ext : List.of(".tar.gz", ".tgz", ".tar", ".zip")) {
            if (n.toLowerCase(Locale.ROOT).endsWith(ext)) return n.substring(0, n.length() - ext.length());
        }
        return n;
    }

    // ---- the path of the bag ----------------------------------------------

    public Form form() { return form; }

    public Path source() { return source; }

    /** The name of the bag before any extension. */
    public String name() { return name; }

    // ---- what it carries --------------------------------------------------

    public Map<String, Entry> entries() { return entries; }

    /**
     * Files under data/, sorted by path, in a new list on each call.
     */
    public List<Entry> payload() {
        return entries.values().stream()
                .filter(e -> e.path().startsWith("data/"))
                .sorted(Comparator.comparing(Entry::path))
                .toList();
    }

    public List<Unsafe> unsafe() { return unsafe; }

    /**
     * Files the source carries outside the bag's root folder. They are not
     * part of the bag.
     */
    public List<String> outside() { return outside; }

    /**
     * An exact match on a root-relative path with forward slashes.
     */
    public boolean has(String path) { return entries.containsKey(path); }

    /** The file's own bytes. */
    public InputStream open(String path) throws IOException {
        // Only files listed when the bag was opened can be read, even if more appear on disk
        // later.
        if (!entries.containsKey(path)) throw new FileNotFoundException(path + " isn't in the bag");
        if (zip != null) {
            ZipEntry entry = zip.getEntry(zipRoot + path);
            if (entry == null) throw new FileNotFoundException(path + " isn't in the bag");
            return zip.getInputStream(entry);
        }
        // Refuse paths that resolve, directly or through links, outside the bag folder.
        Path p = folder.resolve(path).normalize();
        // Three tests: a lexical escape through "..", a link as the last part, and a link anywhere
        // along the way. toRealPath throws if the file has gone since the listing.
        if (!p.startsWith(folder) || Files.isSymbolicLink(p) || !p.toRealPath().startsWith(folder)) {
            throw new FileNotFoundException(path + " leads outside the bag");
        }
        return Files.newInputStream(p, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * The bytes of a small metadata file, refused when it is larger than
     * <code>maxBytes</code>, by its recorded size or by what is read.
     */
    public byte[] read(String path, long maxBytes) throws IOException {
        Entry e = entries.get(path);
        // The recorded size refuses a large file without opening it. An unknown size of -1 passes
        // here and is caught by the read below.
        if (e != null && e.size() > maxBytes) {
            throw new ExpansionLimits.LimitReached(path + " is " + e.size()
                    + " bytes, more than the " + maxBytes + " that can be read at once");
        }
        try (InputStream in = open(path)) {
            // One byte more than allowed is requested, so a longer file shows as over: with
            // maxBytes 1024, up to 1025 bytes are read, and 1025 means refused. The cap keeps the
            // request within the array size limit.
            byte[] bytes = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8L, maxBytes + 1));
            if (bytes.length > maxBytes) {
                throw new ExpansionLimits.LimitReached(path + " is more than the "
                        + maxBytes + " bytes that can be read at once");
            }
            return bytes;
        }
    }

    /** The file as UTF-8 text, or nothing when the bag has no such file. */
    public Optional<String> text(String path, long maxBytes) throws IOException {
        // A missing file gives empty rather than FileNotFoundException. Malformed UTF-8 becomes
        // U+FFFD.
        if (!has(path)) return Optional.empty();
        return Optional.of(new String(read(path, maxBytes), StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        // The temporary folder is deleted even when closing the zip throws.
        try {
            if (zip != null) zip.close();
        } finally {
            if (temporary != null) deleteAll(temporary);
        }
    }

    private static void deleteAll(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var paths = Files.walk(dir)) {
            // Reverse order puts children before their parent, so each folder is empty when it is
            // deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
