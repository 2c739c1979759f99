package info.evvizo.aip.bagit;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/// Caps on what an IP is allowed to expand into.
public class ExpansionLimits {

    /// Expanded sizes up to this many bytes are exempt from the ratio cap;
    /// past it, the ratio cap applies.
    public static final long RATIO_FLOOR = 1024 * 1024;

    private final int maxEntries;
    private final long maxExpandedBytes;
    private final int maxRatio;
    private final String prefix;

    public ExpansionLimits(int maxEntries, long maxExpandedBytes, int maxRatio, String prefix)
    {
        this.maxEntries = maxEntries;
        this.maxExpandedBytes = maxExpandedBytes;
        this.maxRatio = maxRatio;
        this.prefix = prefix;
    }

    public int maxEntries()
    {
        return maxEntries;
    }

    public long maxExpandedBytes()
    {
        return maxExpandedBytes;
    }

    public int maxRatio()
    {
        return maxRatio;
    }

    /// Thrown when expansion exceeds a limit.
    public static class LimitReached extends IOException {
        public LimitReached(String message)
        {
            super(message);
        }
    }

    /// Starts a bounded scan, named `name` in error messages.
    /// `containerBytes` is the size of the compressed data behind `name`
    /// (the archive's length); 0 when unknown.
    public Scan scan(String name, long containerBytes)
    {
        return new Scan(name, containerBytes);
    }

    /// Opens a zip whose entries are counted against a fresh scan named after
    /// the file, its compressed size taken from the file; the caller closes the zip.
    public ZipFile open(Path file) throws IOException
    {
        return open(file, scan(String.valueOf(file.getFileName()), Files.size(file)));
    }

    /// Opens a zip whose entries are walked under the caller's bounded scan,
    /// each entry's declared size added; the caller closes the zip.
    public ZipFile open(Path file, Scan scan) throws IOException
    {
        LimitedZip zip = new LimitedZip(file, scan);
        try {
            var e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                // The whole directory is walked before the zip is returned, so entry-count and
                // declared-size limits fail before any entry stream is opened. Unknown sizes come
                // back as -1 and add nothing.
                scan.entry(entry.getName(), entry.getSize(), entry.getCompressedSize());
            }
            return zip;
        }
        catch (IOException | RuntimeException e) {
            // On failure the caller never receives the zip, so it is closed here before
            // rethrowing.
            zip.close();
            throw e;
        }
    }

    /// Accounts expansion for one scan: entry counts and declared sizes when
    /// walking the directory, bytes actually read as the streams are consumed.
    /// Streams tied to an entry are held to that entry's declared size; streams
    /// not tied to an entry are held to the [#maxRatio ratio cap] against
    /// the container's size.
    public final class Scan {

        private final String name;
        private final long containerBytes;
        /**
         * Declared and read totals are kept apart, and each is held to maxExpandedBytes on its
         * own.
         */
        private long entries;
        private long declared;
        private long read;

        private Scan(String name, long containerBytes)
        {
            this.name = name;
            this.containerBytes = containerBytes;
        }

        /// Counts one entry of the directory against the bounds.
        public void entry(String entryName, long size, long compressed) throws LimitReached
        {
            // Incremented before comparing, so entry number maxEntries + 1 is the first refused.
            if (++entries > maxEntries)
                throw new LimitReached("\"" + name + "\" holds more than " + maxEntries + " entries (" + prefix + ".max-entries)");
            // Sizes of zero or less are skipped, so an unknown size cannot lower the declared
            // total. `compressed > 0` keeps the ratio from dividing by zero.
            if (size > 0) {
                declared += size;
                if (declared > maxExpandedBytes)
                    throw tooLarge();
                // Declared inflation past the floor is held to the ratio cap.
                if (compressed > 0 && size > RATIO_FLOOR && size / compressed > maxRatio)
                    throw tooCompressed(entryName, size, compressed);
            }
        }

        /// The wrapped stream counts bytes against the bounds plus the
        /// container-wide ratio cap.
        public InputStream count(InputStream in)
        {
            return counted(in, -1, null);
        }

        /// [#count] plus a per-entry cap: a stream yielding more bytes than
        /// `cap` is refused the moment it happens, naming `entry`; a negative
        /// `cap` sets no per-entry limit.
        ///
        /// When `entry` is null the wrapped stream also counts against the
        /// container-wide ratio cap.
        InputStream counted(InputStream in, long cap, ZipEntry entry)
        {
            return new FilterInputStream(in) {

                private long here;

                public int read() throws IOException
                {
                    int b = super.read();
                    if (b >= 0)
                        add(1);
                    return b;
                }

                public int read(byte[] b, int off, int len) throws IOException
                {
                    int n = super.read(b, off, len);
                    if (n > 0)
                        add(n);
                    return n;
                }

                private void add(long n) throws LimitReached
                {
                    here += n;
                    // `read` is pooled across every stream of this scan, while `here` covers this
                    // stream only.
                    read += n;
                    if (read > maxExpandedBytes)
                        throw tooLarge();
                    // The total is checked first, so a stream breaking both limits reports the
                    // total.
                    if (cap >= 0 && here > cap)
                        throw new LimitReached("\"" + entry.getName() + "\" in \"" + name + "\" expands to more than the " + cap + " bytes it declares");
                    // Streams not tied to an entry are held to the container's
                    // ratio cap, past the floor.
                    if (entry == null && containerBytes > 0 && read > RATIO_FLOOR && read / containerBytes > maxRatio)
                        throw tooCompressed(name, read, containerBytes);
                }
            };
        }

        private LimitReached tooLarge()
        {
            // Whole megabytes, truncated: a limit of 1,572,864 bytes reads as 1 MB.
            return new LimitReached("\"" + name + "\" expands to more than " + (maxExpandedBytes / (1024 * 1024)) + " MB (" + prefix + ".max-expanded-bytes)");
        }

        private LimitReached tooCompressed(String what, long size, long compressed)
        {
            return new LimitReached("\"" + what + "\"" +
                    (what.equals(name) ? "" : (" in \"" + name + "\""))  +
                    " expands " + (size / compressed) + " times (" + compressed + " bytes to " + size + "), more than " + maxRatio +
                    " (" + prefix + ".max-ratio)");
        }
    }

    /// A [ZipFile] whose every entry stream counts against the scan, capped
    /// at the entry's declared size.
    private static final class LimitedZip extends ZipFile {

        private final Scan scan;

        LimitedZip(Path file, Scan scan) throws IOException
        {
            super(file.toFile());
            this.scan = scan;
        }

        @Override
        public InputStream getInputStream(ZipEntry entry) throws IOException
        {
            InputStream in = super.getInputStream(entry);
            return in == null
                    ? null
                    : scan.counted(in, entry.getSize(), entry);
        }
    }
}
