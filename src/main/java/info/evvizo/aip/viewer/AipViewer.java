package info.evvizo.aip.viewer;

import info.evvizo.aip.bagit.ExpansionLimits;
import info.evvizo.aip.check.AipChecklist;
import info.evvizo.aip.check.ChecklistReport;
import info.evvizo.aip.check.ChecklistText;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Command line entry point: {@code aip-viewer} with no arguments starts the viewer (and opens a
 * window and the default browser); {@code aip-viewer bag.zip ...} also opens the given bags;
 * {@code aip-viewer --check bag.zip} prints that bag's AIP checklist.
 */
public final class AipViewer
{
    private AipViewer()
    {
    }

    /**
     * The command line.
     * @param args the command line arguments
     * @throws Exception if the server or a bag can't be opened
     */
    public static void main(String[] args) throws Exception
    {
        // Only warnings and errors from the libraries' logging.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        // The flags below are looked for anywhere on the line, so help and version win over
        // --check and bag paths, wherever they stand.
        List<String> line = List.of(args);
        if (line.contains("--help") || line.contains("-h"))
        {
            usage(System.out);
            return;
        }
        if (line.contains("--version"))
        {
            System.out.println("AIP Viewer 0.1.0");
            return;
        }
        if (line.contains("--check"))
        {
            // System.exit doesn't return, so run is never reached after a check; the process exits
            // with check's worst code.
            System.exit(check(line, System.out, System.err));
        }
        run(line);
    }

    /**
     * Usage, on the given stream.
     * @param out where to write
     */
    static void usage(PrintStream out)
    {
        out.println("AIP Viewer: open and check BagIt AIPs from archive-manager, on this computer.\n"
                + "\n"
                + "  aip-viewer [bag ...]                 open the viewer, with these bags\n"
                + "      --port N                         on this port (default: a free one)\n"
                + "      --no-browser                     don't open the browser; print the address\n"
                + "      --no-window                      no window or tray icon\n"
                + "  aip-viewer --check bag [bag ...]     print each bag's AIP checklist and exit:\n"
                + "                                       0 complete, 1 with warnings, 2 not valid\n"
                + "      --json FILE, --html FILE, --pdf FILE   also save it (one bag)\n"
                + "      --lang xx                        in this language: "
                                 + String.join(" ", Templates.LANGUAGES) + "\n"
                + "\n"
                + "A bag is a .zip, a .tar or .tar.gz, or an unpacked folder.");
    }

    /**
     * Print the checklist reports on the two streams: stdout carries the checklist text only,
     * so {@code aip-viewer --check bag.zip > log} is a clean artifact; stderr carries problems.
     * @param args the arguments, including {@code --check}
     * @param stdout where the checklist text goes
     * @param stderr where problems go
     * @return the worst exit code, for {@code System.exit}
     */
    static int check(List<String> args, PrintStream stdout, PrintStream stderr)
    {
        List<Path> paths = new ArrayList<>();
        Path json = null;
        Path html = null;
        Path pdf = null;
        String lang = Locale.getDefault().getLanguage();
        for (int i = 0; i < args.size(); i++)
        {
            String arg = args.get(i);
            switch (arg)
            {
                // Taken here so that --check itself isn't read as a bag path.
                case "--check" ->
                {
                }
                // Each of these options uses the argument after it, and ++i makes the loop skip
                // that value.
                case "--json" -> json = Path.of(args.get(++i));
                case "--html" -> html = Path.of(args.get(++i));
                case "--pdf" -> pdf = Path.of(args.get(++i));
                case "--lang" -> lang = args.get(++i);
                default ->
                {
                    // Any other argument starting with -- is refused with code 2, the same code as
                    // a bag that is not valid.
                    if (arg.startsWith("--"))
                    {
                        stderr.println("Unknown option: " + arg);
                        usage(stderr);
                        return 2;
                    }
                    paths.add(Path.of(arg));
                }
            }
        }
        if (paths.isEmpty())
        {
            usage(stderr);
            return 2;
        }
        ChecklistText text = new ChecklistText(Locale.forLanguageTag(lang));
        int worst = 0;
        // The library is closed with the try, which closes every bag it opened.
        try (Library library = new Library(limits(), "AIP Viewer 0.1.0"))
        {
            for (Path path : paths)
            {
                int known = library.problems().size();
                List<OpenAip> added = library.open(path);
                // An empty result means the path didn't open as a bag, and a new problem that a bag
                // in it didn't; either way the library's problems are printed and the run counts as
                // not valid.
                if (added.isEmpty() || library.problems().size() > known)
                {
                    for (String problem : library.problems())
                    {
                        stderr.println(problem);
                    }
                    worst = 2;
                }
            }
            for (OpenAip open : library.all())
            {
                AipChecklist.Report report = open.report();
                if (report == null)
                {
                    stderr.println(open.bag().name() + ": the checklist couldn't be made");
                    worst = 2;
                    continue;
                }
                stdout.println(ChecklistReport.plain(report, text));
                // The highest code wins. For example, one complete bag (0) and one with warnings
                // (1) exit with 1.
                worst = Math.max(worst, report.verdict().exitCode());
            }
            // Files are saved only when exactly one bag is open. If that bag has no report,
            // nothing is saved, and its problem has already gone to stderr.
            if (library.all().size() == 1)
            {
                AipChecklist.Report report = library.all().get(0).report();
                if (report != null)
                {
                    if (json != null)
                    {
                        Files.writeString(json, ChecklistReport.json(report, text),
                                StandardCharsets.UTF_8);
                    }
                    if (html != null)
                    {
                        Files.writeString(html, ChecklistReport.html(report, text),
                                StandardCharsets.UTF_8);
                    }
                    if (pdf != null)
                    {
                        Files.write(pdf, ChecklistReport.pdf(report, text));
                    }
                }
            }
            else if (json != null || html != null || pdf != null)
            {
                stderr.println("--json, --html and --pdf save one bag's checklist; "
                        + library.all().size() + " were checked, so nothing was saved.");
            }
            return worst;
        }
        catch (IOException | RuntimeException e)
        {
            // Some exceptions have no message, so toString is used to print at least the exception
            // type.
            stderr.println(e.getMessage() == null ? e.toString() : e.getMessage());
            return 2;
        }
    }

    /**
     * Start the viewer and wait until it is told to quit.
     * @param args the command line arguments
     * @throws Exception if the server can't start
     */
    static void run(List<String> args) throws Exception
    {
        int port = 0;
        boolean browse = true;
        boolean window = true;
        // A set, so a path given twice is opened once, in the order first given.
        Set<Path> paths = new LinkedHashSet<>();
        for (int i = 0; i < args.size(); i++)
        {
            switch (args.get(i))
            {
                case "--port" -> port = Integer.parseInt(args.get(++i));
                case "--no-browser" -> browse = false;
                case "--no-window" -> window = false;
                // Here any argument that isn't one of the three options is taken as a bag path.
                default -> paths.add(Path.of(args.get(i)));
            }
        }
        // Counted down by Quit in the viewer or the window. The main thread waits on it below.
        CountDownLatch quit = new CountDownLatch(1);
        Library library = new Library(limits(), "AIP Viewer 0.1.0");
        Viewer viewer = new Viewer(library, quit::countDown);
        try (ViewerServer server = new ViewerServer(port, viewer))
        {
            // The server's key goes to the viewer before any bag is opened or the address is
            // printed.
            viewer.key(server.key());
            for (Path path : paths)
            {
                library.open(path);
            }
            URI address = server.address();
            System.out.println("AIP Viewer: " + address);
            System.out.println("Keep this address to yourself: it opens the viewer. "
                    + "Ctrl+C or Quit stops it.");
            if (window && !GraphicsEnvironment.isHeadless())
            {
                ViewerWindow.show(address, library, quit::countDown);
            }
            if (browse)
            {
                browse(address);
            }
            // Ctrl+C skips the finally block, so the hook closes the bags. On Quit, close can run
            // both from the hook and from the finally.
            Runtime.getRuntime().addShutdownHook(new Thread(library::close));
            quit.await();
        }
        finally
        {
            library.close();
        }
        // A window or tray icon keeps AWT threads running after main returns, so the exit is
        // explicit.
        System.exit(0);
    }

    /**
     * How far a bag may go: the default limits, raisable by system properties.
     * @return the limits
     */
    static ExpansionLimits limits()
    {
        // Defaults are 200,000 entries, 200 GiB expanded (214,748,364,800 bytes) and a ratio of
        // 200. A property that is missing or not a number leaves its default, e.g.
        // -Daipviewer.max-entries=500000 raises the first.
        return new ExpansionLimits(Integer.getInteger("aipviewer.max-entries", 200_000),
                Long.getLong("aipviewer.max-expanded-bytes", 200L * 1024 * 1024 * 1024),
                Integer.getInteger("aipviewer.max-ratio", 200), "aipviewer");
    }

    /**
     * Open the address in the default browser; if that fails, print it.
     * @param address the address of the viewer
     */
    static void browse(URI address)
    {
        try
        {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(address);
                return;
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Fall through to the system's own opener.
        }
        // Reached when Desktop can't browse or it threw. An unknown OS name falls to xdg-open.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> command;
        if (os.contains("win"))
        {
            command = List.of("rundll32", "url.dll,FileProtocolHandler", address.toString());
        }
        else if (os.contains("mac"))
        {
            command = List.of("open", address.toString());
        }
        else
        {
            command = List.of("xdg-open", address.toString());
        }
        try
        {
            // The opener is started, not waited for. Only a failure to start it prints the
            // address; a non-zero exit of the opener goes unseen.
            new ProcessBuilder(command).inheritIO().start();
        }
        catch (IOException e)
        {
            System.out.println("Open this address in your browser: " + address);
        }
    }
}
