package info.evvizo.aip.viewer;

import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.bagit.BagFiles;
import info.evvizo.aip.bagit.ExpansionLimits;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.jena.rdf.model.Resource;

/**
 * The open AIPs, and the operations the UI makes on them &mdash; open (with collection
 * members beside a collection), recheck, close.
 *
 * <p>Opening a folder or a zip that holds AIPs opens each of them, and opening an AIC finds
 * its members in the same place. A folder is searched for bags only if it is not a bag
 * itself, so a BagIt bag opens whole rather than being taken apart. A zip is searched for
 * inner bags (zips and tarballs) only if it is not a bag itself.
 */
public final class Library implements AutoCloseable {

    private final ExpansionLimits limits;
    private final String checkedBy;
    /**
     * Copy-on-write lists let all(), get() and describing() read without the lock the synchronized
     * methods take.
     */
    private final List<OpenAip> open = new CopyOnWriteArrayList<>();
    private final List<String> problems = new CopyOnWriteArrayList<>();
    private final List<Path> temporary = new CopyOnWriteArrayList<>();
    /**
     * Ids run a1, a2 and so on, and are never reused. This holds even for an AIP closed straight
     * after opening.
     */
    private final AtomicInteger next = new AtomicInteger(1);

    public Library(ExpansionLimits limits, String checkedBy) {
        this.limits = limits;
        this.checkedBy = checkedBy;
    }

    public List<OpenAip> all() {
        return List.copyOf(open);
    }

    /** Why things that were named did not open. */
    public List<String> problems() {
        return List.copyOf(problems);
    }

    public Optional<OpenAip> get(String id) {
        return open.stream().filter(a -> a.id().equals(id)).findFirst();
    }

    public Optional<OpenAip> byAip(String iri) {
        return open.stream().filter(a -> iri.equals(a.aip())).findFirst();
    }

    /** Which open AIPs have anything to say about this entity. */
    public List<OpenAip> describing(String iri) {
        List<OpenAip> out = new ArrayList<>();
        for (OpenAip a : open) {
            Resource r = a.model().getResource(iri);
            // The AIP whose own IRI this is comes first.
            if (iri.equals(a.aip())) out.add(0, a);
            else if (r.listProperties().hasNext()) out.add(a);
        }
        return out;
    }

    /**
     * Open whatever was named &mdash; an AIP, a folder of them, or a zip of them.
     * Collections open their members too, from beside them. What fails to open is
     * recorded in {@link #problems()}.
     */
    public synchronized List<OpenAip> open(Path file) {
        List<OpenAip> opened = new ArrayList<>();
        // Normalised, so the same file named two ways is found as already open.
        Path f = file.toAbsolutePath().normalize();
        for (OpenAip a : open) {
            // An AIP that is already open is returned as it is, without a recheck.
            if (a.file().equals(f)) return List.of(a);
        }
        try {
            // Symbolic links are refused, including one that points nowhere.
            if (Files.isSymbolicLink(f) || !Files.exists(f, LinkOption.NOFOLLOW_LINKS))
                throw new IOException(f.getFileName() + " isn't there, or is a symbolic link");
            // A folder that is a bag, or that wraps one, opens whole instead of being searched.
            if (Files.isDirectory(f) && !isBagFolder(f)) {
                for (Path p : bagsIn(f)) opened.addAll(openEach(f, p));
            } else if (isZip(f) && !zipHoldsBag(f)) {
                for (Path p : extractBags(f)) opened.addAll(openEach(f, p));
            } else {
                opened.addAll(openOne(f));
            }
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so the exception's own text is recorded instead.
            problems.add(f.getFileName() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        // Collection members beside a collection.
        for (OpenAip a : List.copyOf(opened))
            if (a.collection() && Files.isRegularFile(a.file())) opened.addAll(membersBeside(a));
        // Runs even when nothing opened, so collections are rechecked against whatever is open
        // now.
        recheck(opened);
        return opened;
    }

    /** Open one bag, if it is not open already. */
    private List<OpenAip> openOne(Path f) throws IOException {
        for (OpenAip a : open) {
            // Returns empty rather than the open one, so a bag reached twice in one open is listed
            // once.
            if (a.file().equals(f)) return List.of();
        }
        OpenAip a = OpenAip.open("a" + next.getAndIncrement(), f, limits);
        // The same AIP twice is the same entity; opening it again has nothing to show.
        if (a.aip() != null && byAip(a.aip()).isPresent()) {
            a.close();
            return List.of();
        }
        open.add(a);
        return List.of(a);
    }

    /** Open one bag of a folder or zip; one that fails is recorded, and the rest still open. */
    private List<OpenAip> openEach(Path from, Path p) {
        try {
            return openOne(p);
        } catch (IOException | RuntimeException e) {
            problems.add(from.getFileName() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return List.of();
        }
    }

    /** The bags beside a collection that are its members, and the members of any collection among them. */
    private List<OpenAip> membersBeside(OpenAip aic) {
        Set<String> wanted = new LinkedHashSet<>(aic.members());
        // Members that are already open are not looked for.
        wanted.removeIf(m -> byAip(m).isPresent());
        List<OpenAip> out = new ArrayList<>();
        Path dir = aic.file().getParent();
        if (wanted.isEmpty() || dir == null) return out;
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir)) {
            int seen = 0;
            for (Path p : s) {
                // At most 500 directory entries are examined. The scan stops early once every
                // member is found.
                if (wanted.isEmpty() || ++seen > 500) break;
                if (p.equals(aic.file()) || !Bag.openable(p) || Files.isDirectory(p)) continue;
                // A bag is matched to a member by its External-Identifier.
                String id = externalIdentifier(p);
                // Removing the identifier means only the first bag carrying it is opened.
                if (id == null || !wanted.remove(id)) continue;
                try {
                    for (OpenAip m : openOne(p.toAbsolutePath().normalize())) {
                        out.add(m);
                        // A nested collection's members are found only among the entries not yet
                        // scanned.
                        if (m.collection()) wanted.addAll(m.members());
                    }
                } catch (IOException | RuntimeException e) {
                    problems.add(p.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            problems.add(dir + ": " + e.getMessage());
        }
        return out;
    }

    private String externalIdentifier(Path p) {
        try (Bag b = Bag.open(p, limits)) {
            // bag-info.txt is read up to 1 MiB (1048576 bytes). A bag that cannot be read gives no
            // identifier and is passed over.
            return b.text("bag-info.txt", 1048576L).map(BagFiles::info)
                    .map(i -> i.get("External-Identifier")).orElse(null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Recheck every report that needs it &mdash; the AIPs just opened, every collection,
     * and any AIP not yet checked. The rest keep theirs.
     */
    private void recheck(List<OpenAip> opened) {
        Set<String> aips = new LinkedHashSet<>();
        open.forEach(a -> { if (a.aip() != null) aips.add(a.aip()); });
        for (OpenAip a : open) {
            // Collections are rechecked every time, since they are checked against the set of open
            // AIPs.
            if (opened.contains(a) || a.collection() || a.report() == null) {
                Set<String> others = new LinkedHashSet<>(aips);
                // Each AIP is checked against every other open AIP IRI, never its own.
                others.remove(a.aip());
                a.check(others, checkedBy);
            }
        }
    }

    public synchronized void close(String id) {
        get(id).ifPresent(a -> {
            open.remove(a);
            try {
                a.close();
            } catch (IOException e) {
                problems.add(a.bag().name() + ": " + e.getMessage());
            }
        });
    }

    private static boolean isZip(Path f) {
        return f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    private static boolean isBagFolder(Path dir) {
        // A bag folder holds bagit.txt, or has exactly one subfolder that does. Plain files beside
        // that subfolder don't count.
        if (Files.isRegularFile(dir.resolve("bagit.txt"))) return true;
        try (Stream<Path> s = Files.list(dir)) {
            List<Path> subs = s.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).toList();
            return subs.size() == 1 && Files.isRegularFile(subs.get(0).resolve("bagit.txt"));
        } catch (IOException e) {
            return false;
        }
    }

    private boolean zipHoldsBag(Path f) throws IOException {
        try (ZipFile zip = limits.open(f)) {
            List<String> names = new ArrayList<>();
            zip.stream().forEach(e -> names.add(e.getName()));
            // A zip with a bag root, or with no inner bag archives at all, is opened as one bag. A
            // zip of unrelated files then fails in openOne with its own message.
            return BagFiles.root(names).isPresent() || names.stream().noneMatch(Library::innerBag);
        }
    }

    private static boolean innerBag(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return BagFiles.safe(name) && (n.endsWith(".zip") || n.endsWith(".tar")
                || n.endsWith(".tgz") || n.endsWith(".tar.gz"));
    }

    private static List<Path> bagsIn(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted by path so bags open in a fixed order. At most 500 are taken.
            for (Path p : s.sorted(Comparator.comparing(Path::toString)).toList()) {
                if (Files.isSymbolicLink(p)) continue;
                if (Files.isDirectory(p) ? isBagFolder(p) : Bag.openable(p))
                    out.add(p.toAbsolutePath().normalize());
                if (out.size() >= 500) break;
            }
        }
        if (out.isEmpty()) throw new IOException(dir.getFileName() + " holds no BagIt bag");
        return out;
    }

    private List<Path> extractBags(Path f) throws IOException {
        // Registered before extraction, so close() deletes the directory even when extraction
        // fails part-way.
        Path dir = Files.createTempDirectory("aip-viewer-");
        temporary.add(dir);
        List<Path> out = new ArrayList<>();
        try (ZipFile zip = limits.open(f)) {
            for (ZipEntry e : zip.stream()
                    .filter(e -> !e.isDirectory() && innerBag(e.getName())).toList()) {
                String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                // The index prefix keeps entries with the same base name apart, e.g. "0-b.zip" and
                // "1-b.zip". The startsWith check keeps the result inside the directory.
                Path to = dir.resolve(out.size() + "-" + name).normalize();
                if (!to.startsWith(dir)) continue;
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, to);
                }
                out.add(to);
            }
        }
        if (out.isEmpty())
            throw new IOException(f.getFileName() + " is neither a BagIt bag nor a zip of bags");
        return out;
    }

    /** Close everything and delete what was extracted. */
    @Override
    public synchronized void close() {
        for (OpenAip a : open) try {
            a.close();
        } catch (IOException ignored) {}
        open.clear();
        for (Path dir : temporary) try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes files before the folders that hold them.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException ignored) {}
    }
}
