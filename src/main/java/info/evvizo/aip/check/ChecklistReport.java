/*
 * Renders an already-computed AIP checklist report as JSON, plain text, HTML or PDF, and does no
 * checking of its own. Each public renderer reads the same AipChecklist.Report and pulls every
 * visible phrase from ChecklistText, so the language of the output follows the text object passed
 * in. All four forms show identification first, then the checklist part (verdict, its reasons,
 * items grouped by section), then the recorded-completeness part. The plain and PDF forms share
 * recordedLines and proofLines, while HTML has its own recordedHtml and proofHtml, and every
 * dynamic HTML string passes through esc or withHashes. The PDF form writes lines through the
 * inner Pdf helper, which holds the page and vertical position between calls.
 */
package info.evvizo.aip.check;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import info.evvizo.aip.Hashes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The checklist report in every form it takes: plain text, HTML, JSON, PDF.
 * Pure presentation over {@link AipChecklist.Report} — no checking happens here.
 *
 * The report has two parts. The checklist part, item by item, comes first;
 * the recorded-completeness part sits second. Each part is prefaced with
 * what it measures, and the two are never merged into one line.
 */
public final class ChecklistReport {

    /** The moment a checking was carried out, in universal time. */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    /**
     * Only static renderers exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private ChecklistReport() {
    }

    // --- JSON --------------------------------------------------------------------

    public static String json(AipChecklist.Report report, ChecklistText text) {
        // INDENT_OUTPUT makes writeValueAsString produce pretty-printed, multi-line JSON rather
        // than a single line.
        ObjectMapper m = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        ObjectNode root = m.createObjectNode();
        root.put("checklist", text.get("checklist.title"));
        root.put("language", text.language());
        root.put("checkedAt", report.checkedAt().toString());
        root.put("checkedBy", report.checkedBy());
        root.put("bag", report.bag());
        root.put("aip", report.aip());
        root.put("title", report.label());
        // The package type is written as a fixed English phrase whatever the report language, so
        // consumers can match on it; the localised phrasing is only in the text fields.
        root.put("packageType", report.collection()
                ? "Archival Information Collection" : "Archival Information Unit");
        // The overall verdict leads, with the items it rests on as reasons.
        root.put("verdict", report.verdict().name());
        root.put("verdictText", text.verdict(report.verdict()));
        // The exit code comes from the verdict itself, so a caller can read the JSON and exit with
        // the same status the verdict implies.
        root.put("exitCode", report.verdict().exitCode());
        ArrayNode reasons = root.putArray("reasons");
        // Reasons are written as item ids only; the full item, with its title and explanation,
        // appears once under "items" below.
        report.reasons().forEach(r -> reasons.add(r.id()));

        // The checklist reading is section one.
        ObjectNode checklistPart = root.putObject("checklistPart");
        checklistPart.put("title", text.checklistPart());
        checklistPart.put("explanation", text.checklistPartHelp());
        checklistPart.put("verdict", report.verdict().name());
        checklistPart.put("verdictText", text.verdict(report.verdict()));
        ArrayNode warnings = checklistPart.putArray("warnings");
        // Every item whose result is anything other than PASS is listed here with its localised
        // title and explanation; a report in which all items pass gets an empty warnings array.
        for (AipChecklist.Item i : report.items())
            if (i.result() != AipChecklist.Result.PASS)
                warnings.addObject().put("id", i.id()).put("result", i.result().name())
                        .put("title", text.title(i)).put("explanation", text.explanation(i));

        // The recorded completeness is section two, and never merged with the first.
        ObjectNode completenessPart = root.putObject("completenessPart");
        completenessPart.put("title", text.completenessPart());
        completenessPart.put("explanation", text.completenessPartHelp());

        RecordedCompleteness rc = report.recorded();
        if (rc == null) {
            // An absent recorded statement is written as an explicit JSON null, so the key is
            // always present and consumers can tell "none recorded" from a missing field.
            root.putNull("recordedCompleteness");
        } else {
            ObjectNode n = root.putObject("recordedCompleteness");
            n.put("state", rc.state().key());
            n.put("stateText", text.recordedState(rc));
            n.put("title", text.recordedTitle(rc));
            if (rc.when() != null) n.put("when", rc.when().toString());
            ArrayNode because = n.putArray("reasons");
            rc.reasons().forEach(because::add);
            ArrayNode gaps = n.putArray("repInfoGapIn");
            for (RecordedCompleteness.GapIn g : rc.gapsIn())
                gaps.addObject().put("iri", g.iri()).put("label", g.label());
            // The proof is nested inside the recordedCompleteness object; proofJson writes an
            // explicit null plus a proofText note when the statement carries no proof.
            proofJson(n, rc.proof(), text);
            // Whether the recorded reading agrees with the checklist, and on
            // what: the disagreement is reported, never settled.
            n.put("agreesWithChecklist", rc.agrees());
            ArrayNode disagreements = n.putArray("disagreements");
            for (RecordedCompleteness.Disagreement d : rc.disagreements())
                disagreements.addObject().put("direction", d.direction().name())
                        .put("problem", d.problem()).put("text", text.disagreement(d));
        }
        // The recorded-completeness title, written also when nothing is recorded.
        root.put("recordedCompletenessText", text.recordedTitle(rc));

        // Every item is written in full here, including PASS items, in the order report.items()
        // returns them, whereas the warnings array above holds only non-PASS items.
        ArrayNode items = root.putArray("items");
        for (AipChecklist.Item i : report.items()) {
            ObjectNode n = items.addObject();
            n.put("id", i.id());
            n.put("section", i.section().name());
            n.put("sectionText", text.section(i.section()));
            n.put("clause", text.clause(i));
            String requirement = text.requirement(i);
            // The requirement key is omitted, not written as null, when the text has no
            // requirement for this item.
            if (requirement != null) n.put("requirement", requirement);
            n.put("title", text.title(i));
            n.put("result", i.result().name());
            n.put("resultText", text.result(i.result()));
            n.put("explanation", text.explanation(i));
            ArrayNode evidence = n.putArray("evidence");
            i.evidence().forEach(evidence::add);
            ArrayNode details = n.putArray("details");
            i.details().forEach(details::add);
        }
        // writeValueAsString declares a checked exception; it is rethrown unchecked so json keeps
        // a signature without throws.
        try {
            return m.writeValueAsString(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The reasoning behind a recorded statement, as data: the communities
     * judged against, the objectives, and per format its outcome, coverage
     * and gap. A missing proof is written as an explicit null.
     */
    private static void proofJson(ObjectNode n, CompletenessProof proof, ChecklistText text) {
        // With no proof, both a null "proof" key and a readable "proofText" are written, and
        // nothing else, so the other proof keys never appear half-filled.
        if (proof == null) {
            n.putNull("proof");
            n.put("proofText", text.get("proof.none"));
            return;
        }
        ObjectNode p = n.putObject("proof");
        // Optional values such as judgedOn, the knowledge-base version and its date, and gap are
        // left out when null rather than written as null.
        if (proof.judgedOn() != null) p.put("judgedOn", proof.judgedOn());
        ArrayNode communities = p.putArray("judgedAgainst");
        for (CompletenessProof.Community c : proof.communities()) {
            ObjectNode o = communities.addObject()
                    .put("iri", c.iri()).put("name", c.label())
                    .put("definition", c.definition())
                    .put("knowledgeBase", c.knowledgeBase())
                    .put("text", text.judgedAgainst(c));
            // The version and version date are each checked separately, so a community may carry
            // one without the other.
            if (c.knowledgeBaseVersion() != null)
                o.put("knowledgeBaseVersion", c.knowledgeBaseVersion());
            if (c.versionDate() != null)
                o.put("knowledgeBaseVersionDate", c.versionDate());
            ArrayNode from = o.putArray("from");
            c.from().forEach(from::add);
        }
        ArrayNode objectives = p.putArray("objectives");
        for (CompletenessProof.Objective x : proof.objectives()) {
            ObjectNode o = objectives.addObject()
                    .put("iri", x.iri()).put("name", x.label())
                    .put("statement", x.statement());
            ArrayNode from = o.putArray("from");
            x.from().forEach(from::add);
        }
        ArrayNode formats = p.putArray("formats");
        for (CompletenessProof.Format f : proof.formats()) {
            ObjectNode o = formats.addObject()
                    .put("format", f.format())
                    .put("community", f.community())
                    .put("outcome", f.outcome().key())
                    .put("dataObjects", f.dataObjects())
                    .put("text", text.format(f));
            ArrayNode by = o.putArray("coveredBy");
            f.coveredBy().forEach(by::add);
            if (f.gap() != null) o.put("gap", f.gap());
            // An accepted gap records who accepted it, when, and why.
            if (f.outcome() == CompletenessProof.Outcome.ACCEPTED_GAP) {
                // These three keys are written only for ACCEPTED_GAP outcomes; for any other
                // outcome they are absent even if the format object holds values for them.
                o.put("acceptedBy", f.acceptedBy())
                        .put("acceptedOn", f.acceptedOn())
                        .put("acceptedBecause", f.acceptedBecause());
            }
        }
    }

    // --- plain text ----------------------------------------------------------------

    public static String plain(AipChecklist.Report report, ChecklistText text) {
        // Builds the plain form line by line with '\n' endings: a header, the checklist part, then
        // the recorded-completeness lines from recordedLines.
        StringBuilder sb = new StringBuilder();
        sb.append(text.get("checklist.title")).append(": ").append(report.bag()).append('\n');
        // The AIP identifier and title lines are each printed only when present; the bag name on
        // the first line always is.
        if (report.aip() != null)
            sb.append("  ").append(text.get("label.aip")).append(": ").append(report.aip()).append('\n');
        if (report.label() != null)
            sb.append("  ").append(text.get("label.title")).append(": ").append(report.label()).append('\n');
        sb.append("  ").append(text.get("label.checked", WHEN.format(report.checkedAt()), report.checkedBy()))
                .append("\n\n");

        sb.append(text.checklistPart()).append('\n');
        sb.append("  ").append(text.checklistPartHelp()).append("\n\n");
        sb.append(text.verdict(report.verdict())).append('\n');
        for (AipChecklist.Item i : report.reasons())
            sb.append("  - ").append(text.title(i)).append(": ").append(text.explanation(i)).append('\n');
        sb.append('\n');
        // Sections are walked in the enum's declared order, and a section with no items is skipped
        // entirely, heading included.
        for (AipChecklist.Section s : AipChecklist.Section.values()) {
            List<AipChecklist.Item> items = report.section(s);
            if (items.isEmpty()) continue;
            sb.append(text.section(s)).append('\n');
            for (AipChecklist.Item i : items) {
                // Each item line reads like "  [result] title (clause)", followed by its
                // explanation and any details on indented lines below.
                sb.append(String.format("  [%s] ", text.result(i.result()))).append(text.title(i));
                String clause = text.clause(i);
                // An empty clause leaves the parentheses out; this relies on text.clause returning
                // an empty string rather than null.
                if (!clause.isEmpty()) sb.append(" (").append(clause).append(')');
                sb.append('\n').append("      ").append(text.explanation(i)).append('\n');
                for (String d : i.details()) sb.append("      - ").append(d).append('\n');
            }
            sb.append('\n');
        }
        // Below the checklist reading: the recorded completeness, kept apart
        // from it. A disagreement is reported, never settled.
        sb.append(text.completenessPart()).append('\n');
        sb.append("  ").append(text.completenessPartHelp()).append("\n\n");
        // The same recordedLines output is reused by the PDF form, so both forms list the recorded
        // part in the same order.
        for (String line : recordedLines(report.recorded(), text)) sb.append(line).append('\n');
        return sb.toString();
    }

    // --- HTML ------------------------------------------------------------

    public static String html(AipChecklist.Report report, ChecklistText text) {
        StringBuilder sb = new StringBuilder();
        // The lang and dir attributes come from the text object, so a right-to-left language flips
        // the page direction, and the CSS uses text-align:start and padding-inline-start so tables
        // and lists follow it.
        sb.append("<!DOCTYPE html>\n<html lang=\"").append(text.language()).append("\" dir=\"")
                .append(text.rtl() ? "rtl" : "ltr").append("\"><head><meta charset=\"utf-8\">")
                // No scripts or external resources; only the inline style may apply.
                .append("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; style-src 'unsafe-inline'\">")
                .append("<title>").append(esc(text.get("checklist.title") + ": " + report.bag())).append("</title>")
                .append("<style>")
                .append("body{font-family:system-ui,-apple-system,'Segoe UI',sans-serif;font-size:1rem;line-height:1.5;")
                .append("max-width:60rem;margin:2rem auto;padding:0 1rem;color:#1f2430}")
                .append("h1{font-size:1.75rem}h2{font-size:1.375rem;margin-top:2rem}")
                .append("h3{font-size:1.125rem;margin-top:1.5rem}")
                .append("table{border-collapse:collapse;width:100%}td,th{border-bottom:1px solid #d8dbe0;")
                .append("padding:.5rem;vertical-align:top;text-align:start}th{font-size:.875rem}")
                .append(".PASS{color:#1d6b36}.WARNING{color:#8a5a00}.FAIL{color:#a1261b}.r{font-weight:700;white-space:nowrap}")
                .append(".muted,.clause{color:#596070;font-size:.875rem}ul{margin:.25rem 0;padding-inline-start:1.25rem}")
                .append("code{font-size:.875rem;overflow-wrap:anywhere}.verdict{font-size:1.375rem;font-weight:700}")
                // Full digests behind a short preview. CSS-only — details/
                // summary needs no script, so the Content-Security-Policy
                // above stands.
                .append("details.hash{display:inline-block;vertical-align:top;max-width:100%}")
                .append("details.hash>summary{cursor:pointer}")
                .append(".hash-full{display:block;overflow-wrap:anywhere}")
                .append(".visually-hidden{position:absolute;width:1px;height:1px;overflow:hidden;clip-path:inset(50%);white-space:nowrap}")
                .append("</style></head><body>");
        // The page heading is the checklist title alone, while the tab title above also carries
        // the bag name.
        sb.append("<h1>").append(esc(text.get("checklist.title"))).append("</h1>");
        // Identification first: which package, and the moment it was checked.
        sb.append("<p><strong>").append(esc(report.label() == null ? report.bag() : report.label())).append("</strong><br>")
                .append("<span class=\"muted\">").append(esc(text.get("label.bag"))).append(": ").append(esc(report.bag()));
        if (report.aip() != null)
            sb.append("<br>").append(esc(text.get("label.aip"))).append(": <code>")
                    .append(esc(report.aip())).append("</code>");
        // Whether the package is a collection or a unit picks one of two label keys, mirroring the
        // packageType field of the JSON form.
        sb.append("<br>").append(esc(text.get(report.collection() ? "label.collection" : "label.unit"))).append("<br>")
                .append(esc(text.get("label.checked", WHEN.format(report.checkedAt()), report.checkedBy())))
                .append("</span></p>");

        // The checklist reading is section one, opened with what it measures.
        sb.append("<section id=\"part-checklist\">")
                .append("<h2>").append(esc(text.checklistPart())).append("</h2>")
                .append("<p class=\"muted\">").append(esc(text.checklistPartHelp())).append("</p>");
        // The overall verdict, followed by the items it rests on.
        sb.append("<p class=\"verdict ").append(worst(report)).append("\">")
                .append(esc(text.verdict(report.verdict()))).append("</p>");
        // The reasons list is emitted only when there are reasons, so a report without any gets no
        // empty list element.
        if (!report.reasons().isEmpty()) {
            // Digests in explanations are shown as a short preview with the
            // full value behind it.
            sb.append("<ul>");
            for (AipChecklist.Item i : report.reasons())
                sb.append("<li>").append(esc(text.title(i))).append(": ")
                        .append(withHashes(text.explanation(i), text)).append("</li>");
            sb.append("</ul>");
        }
        // Each non-empty section becomes its own table with a three-column header: item, result
        // and why.
        for (AipChecklist.Section s : AipChecklist.Section.values()) {
            List<AipChecklist.Item> items = report.section(s);
            if (items.isEmpty()) continue;
            sb.append("<h3>").append(esc(text.section(s))).append("</h3><table><thead><tr><th>")
                    .append(esc(text.get("label.item"))).append("</th><th>").append(esc(text.get("label.result")))
                    .append("</th><th>").append(esc(text.get("label.why"))).append("</th></tr></thead><tbody>");
            for (AipChecklist.Item i : items) {
                sb.append("<tr><td>").append(esc(text.title(i)));
                String clause = text.clause(i);
                String requirement = text.requirement(i);
                // The requirement is shown only together with a non-empty clause, joined to it by
                // a colon; a requirement with an empty clause is not shown.
                if (!clause.isEmpty())
                    sb.append("<div class=\"clause\">").append(esc(clause))
                            .append(requirement == null ? "" : ": " + esc(requirement)).append("</div>");
                // The result's enum name becomes a CSS class, so names matching the PASS, WARNING
                // and FAIL rules in the style block pick up their colour.
                sb.append("</td><td class=\"r ").append(i.result().name()).append("\">")
                        .append(esc(text.result(i.result()))).append("</td><td>")
                        .append(withHashes(text.explanation(i), text));
                if (!i.details().isEmpty()) {
                    // Details are usually bare digests: the preview applies,
                    // otherwise the value is shown as code.
                    sb.append("<ul>");
                    // A detail that Hashes.hasHash recognises goes through withHashes for the
                    // preview; any other detail is escaped and wrapped in code.
                    i.details().forEach(d -> sb.append("<li>").append(
                            Hashes.hasHash(d) ? withHashes(d, text) : "<code>" + esc(d) + "</code>").append("</li>"));
                    sb.append("</ul>");
                }
                if (!i.evidence().isEmpty()) {
                    sb.append("<div class=\"muted\">").append(esc(text.get("label.evidence"))).append(":</div><ul>");
                    // At most the first 20 evidence entries are shown here; the JSON form writes
                    // every entry.
                    i.evidence().stream().limit(20).forEach(e -> sb.append("<li><code>").append(esc(e)).append("</code></li>"));
                    sb.append("</ul>");
                }
                sb.append("</td></tr>");
            }
            sb.append("</tbody></table>");
        }
        sb.append("</section>");
        // Below the checklist reading: the recorded completeness, held beside
        // the part above and never merged into it. Where the two differ, the
        // difference is shown, not settled.
        sb.append("<section id=\"part-completeness\">")
                .append("<h2>").append(esc(text.completenessPart())).append("</h2>")
                .append("<p class=\"muted\">").append(esc(text.completenessPartHelp())).append("</p>");
        // The recorded part is written by recordedHtml into the same builder, inside its own
        // section element.
        recordedHtml(sb, report.recorded(), text);
        sb.append("</section>");
        sb.append("</body></html>\n");  // closes what <html> opened above
        return sb.toString();
    }

    // --- recorded completeness: form by form ------------------------------------

    /**
     * The recorded-completeness part in the plain form: its title, reasons,
     * gaps, what it was judged against, and the agreement or disagreement
     * with the checklist part.
     */
    public static List<String> recordedLines(RecordedCompleteness rc, ChecklistText text) {
        // The first line is always the recorded title, which text.recordedTitle produces even when
        // rc is null.
        List<String> out = new ArrayList<>();
        out.add(text.recordedTitle(rc));
        // With nothing recorded, the output is exactly two lines: the title and the note
        // explaining why there is none.
        if (rc == null) {
            out.add("  " + text.get("recorded.none-why"));
            return out;
        }
        if (!rc.reasons().isEmpty()) {
            out.add("  " + text.get("recorded.reasons") + ":");
            rc.reasons().forEach(r -> out.add("    - " + r));
        }
        if (!rc.gapsIn().isEmpty()) {
            out.add("  " + text.get("recorded.gaps-in") + ":");
            rc.gapsIn().forEach(g -> out.add("    - " + g.label()));
        }
        // What it was judged against.
        out.addAll(proofLines(rc.proof(), text));
        // The note on representation information comes after the proof and before the agreement
        // line, matching the order in recordedHtml.
        out.add("  " + text.get("recorded.repinfo"));
        // Agreement with the checklist and, where they differ, each
        // disagreement on its own line.
        out.add("  " + text.get(rc.agrees() ? "recorded.agrees" : "recorded.disagrees"));
        // Disagreements are listed whether or not rc.agrees() is true; if the list is empty
        // nothing follows the agreement line.
        rc.disagreements().forEach(d -> out.add("    - " + text.disagreement(d)));
        return out;
    }

    /**
     * The reasoning trail of a recorded statement in plain lines: the
     * communities judged against, the objectives and the formats.
     */
    public static List<String> proofLines(CompletenessProof proof, ChecklistText text) {
        // Returns indented lines meant to sit under the recorded title; with no proof it returns
        // the single "proof.none" line.
        List<String> out = new ArrayList<>();
        if (proof == null) {
            out.add("  " + text.get("proof.none"));
            return out;
        }
        // Each community gets a line, plus an indented source line only when its "from" list is
        // non-empty.
        for (CompletenessProof.Community c : proof.communities()) {
            out.add("  " + text.judgedAgainst(c));
            if (!c.from().isEmpty())
                out.add("      " + text.from(c.from()));
        }
        if (!proof.objectives().isEmpty()) {
            out.add("  " + text.get("proof.objectives") + ":");
            proof.objectives().forEach(o -> out.add("    - " + text.objective(o)));
        }
        if (!proof.formats().isEmpty()) {
            out.add("  " + text.get("proof.formats") + ":");
            proof.formats().forEach(f -> out.add("    - " + text.format(f)));
        }
        return out;
    }

    /**
     * Writes the HTML counterpart of proofLines, adding per-community verdicts and a provisional
     * warning that the plain form does not show.
     */
    private static void proofHtml(StringBuilder sb, CompletenessProof proof,
                                  ChecklistText text) {
        if (proof == null) {
            sb.append("<p id=\"proof-none\" class=\"muted\">").append(esc(text.get("proof.none"))).append("</p>");
            return;
        }
        // Per-community verdicts, or a note that no community decided.
        if (proof.communities().isEmpty()) {
            // When no community is present, this note replaces the per-community list; the
            // judged-against list further down is then written as an empty list.
            sb.append("<p id=\"proof-none-decided\">").append(esc(text.get("proof.none-decided"))).append("</p>");
        } else {
            sb.append("<p>").append(esc(text.get("proof.per-community"))).append(":</p><ul id=\"per-community\">");
            // The list is filled from proof.verdicts(), not from communities(); the emptiness of
            // communities() only decides whether the list is shown at all.
            for (CompletenessProof.CommunityVerdict v : proof.verdicts()) {
                sb.append("<li>").append(esc(text.communityVerdict(v)));
                String decision = text.communityDecision(v.community());
                if (!decision.isEmpty())
                    sb.append("<br><span class=\"muted\">").append(esc(decision)).append("</span>");
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
        // A provisional proof gets a paragraph with the WARNING class, so it takes the same colour
        // as warning results.
        if (proof.provisional()) {
            sb.append("<p id=\"recorded-provisional\" class=\"WARNING\">")
                    .append(esc(text.get("recorded.provisional"))).append("</p>");
        }
        // The judged-against list is always opened and closed once a proof exists, even when it
        // ends up with no entries.
        sb.append("<ul id=\"judged-against\">");
        for (CompletenessProof.Community c : proof.communities()) {
            sb.append("<li>").append(esc(text.judgedAgainst(c)));
            if (!c.from().isEmpty())
                sb.append("<br><span class=\"muted\">").append(esc(text.from(c.from()))).append("</span>");
            sb.append("</li>");
        }
        sb.append("</ul>");
        if (!proof.objectives().isEmpty()) {
            sb.append("<p>").append(esc(text.get("proof.objectives"))).append(":</p><ul>");
            proof.objectives().forEach(o -> sb.append("<li>").append(esc(text.objective(o))).append("</li>"));
            sb.append("</ul>");
        }
        if (!proof.formats().isEmpty()) {
            sb.append("<p>").append(esc(text.get("proof.formats"))).append(":</p><ul id=\"proof-formats\">");
            proof.formats().forEach(f -> sb.append("<li>").append(esc(text.format(f))).append("</li>"));
            sb.append("</ul>");
        }
    }

    /**
     * Writes the recorded-completeness part into the caller's builder in the same order as
     * recordedLines: title, reasons, gaps, proof, repinfo note, agreement.
     */
    private static void recordedHtml(StringBuilder sb, RecordedCompleteness rc, ChecklistText text) {
        // The title is shown on every path, also when nothing is recorded,
        // equally here and in the plain form.
        sb.append("<h3 id=\"recorded-completeness\">").append(esc(text.recordedTitle(rc))).append("</h3>");
        // As in the plain form, nothing recorded means the title plus one explanatory paragraph
        // and nothing more.
        if (rc == null) {
            sb.append("<p class=\"muted\">").append(esc(text.get("recorded.none-why"))).append("</p>");
            return;
        }
        if (!rc.reasons().isEmpty()) {
            sb.append("<p>").append(esc(text.get("recorded.reasons"))).append(":</p><ul>");
            rc.reasons().forEach(r -> sb.append("<li>").append(esc(r)).append("</li>"));
            sb.append("</ul>");
        }
        if (!rc.gapsIn().isEmpty()) {
            sb.append("<p>").append(esc(text.get("recorded.gaps-in"))).append(":</p><ul>");
            rc.gapsIn().forEach(g -> sb.append("<li>").append(esc(g.label())).append("</li>"));
            sb.append("</ul>");
        }
        proofHtml(sb, rc.proof(), text);    // what it was judged against — before the agreement line
        sb.append("<p class=\"muted\">").append(esc(text.get("recorded.repinfo"))).append("</p>");
        // The agreement paragraph reuses the PASS and WARNING result colours: green when the two
        // parts agree, amber when they do not.
        sb.append("<p class=\"").append(rc.agrees() ? "PASS" : "WARNING").append("\">")
                .append(esc(text.get(rc.agrees() ? "recorded.agrees" : "recorded.disagrees"))).append("</p>");
        // Unlike the plain form, the disagreement list is written only when the parts disagree.
        if (!rc.agrees()) {
            sb.append("<ul>");
            rc.disagreements().forEach(d -> sb.append("<li>").append(esc(text.disagreement(d))).append("</li>"));
            sb.append("</ul>");
        }
    }

    /**
     * Maps the verdict to the CSS class used on the verdict paragraph; the switch expression must
     * cover every Verdict constant, so adding one fails compilation until it is mapped here.
     */
    private static String worst(AipChecklist.Report r) {
        return switch (r.verdict()) {
            case COMPLETE      -> "PASS";
            case WARNINGS      -> "WARNING";
            case NOT_VALID -> "FAIL";
        };
    }

    /**
     * Escapes the HTML special characters; null becomes the empty string.
     * Every dynamic string in the HTML form goes through here.
     */
    public static String esc(String s) {
        // Null maps to the empty string, so callers can pass optional values without checking them
        // first.
        if (s == null) return "";
        // Sized to the input length as a starting capacity; each escaped character grows the
        // output beyond it.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both kinds of quote are escaped, so the result may sit inside an attribute quoted
            // either way. Example: a"b<c becomes a&quot;b&lt;c.
            switch (c) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '&' -> out.append("&amp;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /** Renders the text as HTML with every digest shown as a labelled head…tail preview. */
    private static String withHashes(String s, ChecklistText text) {
        // Null explanations render as nothing, consistent with esc.
        if (s == null) return "";
        // Each digest found by Hashes.html is labelled through the text object: with its algorithm
        // name when one is known, otherwise with the bare head and tail only.
        return Hashes.html(s, h -> h.algorithmName() != null
                ? text.get("hash.label", h.algorithmName(), h.head(), h.tail())
                : text.get("hash.labelBare", h.head(), h.tail()));
    }

    // --- PDF -------------------------------------------------------------

    /**
     * The checklist as a PDF, with both parts. PDFBox's standard fonts only
     * cover Latin text, so for other report languages the PDF is written in
     * English; characters the encoding cannot hold become '?'.
     */
    public static byte[] pdf(AipChecklist.Report report, ChecklistText text) {
        // A language outside the latin list is swapped for an English ChecklistText, and t is used
        // for every phrase below, so the PDF never mixes languages.
        ChecklistText t = latin(text.language()) ? text : new ChecklistText(Locale.ENGLISH);
        // The windows-1252 encoder is what Pdf.clean checks each character against before a string
        // is handed to the standard Type 1 fonts.
        CharsetEncoder winAnsi = Charset.forName("windows-1252").newEncoder();
        // Both resources close when the block ends, after the bytes have been copied out, so the
        // returned array does not depend on the document afterwards.
        try (PDDocument doc = new PDDocument(); var out = new ByteArrayOutputStream()) {
            var pdf = new Pdf(doc, winAnsi);
            pdf.line(t.get("checklist.title"), 16, true);
            pdf.line(report.label() == null ? report.bag() : report.label(), 12, true);
            pdf.line(t.get("label.bag") + ": " + report.bag(), 9, false);
            if (report.aip() != null)
                pdf.line(t.get("label.aip") + ": " + report.aip(), 9, false);
            // The PDF carries the same identification lines as the HTML form, each on its own line
            // in 9-point regular text.
            pdf.line(t.get(report.collection() ? "label.collection" : "label.unit"), 9, false);
            pdf.line(t.get("label.checked", WHEN.format(report.checkedAt()), report.checkedBy()), 9, false);
            pdf.gap();

            pdf.line(t.checklistPart(), 14, true);
            pdf.line(t.checklistPartHelp(), 9, false);
            pdf.gap();
            pdf.line(t.verdict(report.verdict()), 13, true);
            for (AipChecklist.Item i : report.reasons())
                pdf.line("- " + t.title(i) + ": " + t.explanation(i), 10, false);
            for (AipChecklist.Section s : AipChecklist.Section.values()) {
                List<AipChecklist.Item> items = report.section(s);
                if (items.isEmpty()) continue;
                pdf.gap();
                pdf.line(t.section(s), 13, true);
                for (AipChecklist.Item i : items) {
                    String clause = t.clause(i);
                    pdf.line("[" + t.result(i.result()) + "] " + t.title(i)
                            + (clause.isEmpty() ? "" : " (" + clause + ")"), 10, true);
                    pdf.line(t.explanation(i), 10, false);
                    for (String d : i.details()) pdf.line("   - " + d, 8, false);
                }
            }

            pdf.gap();
            pdf.line(t.completenessPart(), 14, true);
            pdf.line(t.completenessPartHelp(), 9, false);
            pdf.gap();
            // The first recorded line is the recorded title, so it alone is set in 12-point bold;
            // the rest follow in 10-point regular.
            boolean first = true;
            for (String line : recordedLines(report.recorded(), t)) {
                // strip() removes the indentation that recordedLines adds for the plain form,
                // because Pdf.line always starts at the left margin.
                pdf.line(line.strip(), first ? 12 : 10, first);
                first = false;
            }
            // The last page's content stream has to be closed before doc.save, or its content is
            // not complete when the document is written.
            pdf.close();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the language can be rendered with PDFBox's standard Latin fonts. */
    private static boolean latin(String language) {
        // The match is an exact equals on the code, so a tag such as "de-AT" is not in the list
        // and takes the English fallback.
        return List.of("en", "de", "es", "fr", "it", "pt").contains(language);
    }

    /** A one-column writer with wrapping and paging. */
    private static final class Pdf {

        /**
         * The margin in PDF points, used on all four sides: it sets the start and end of each text
         * line and where a new page begins.
         */
        private static final float MARGIN = 50;

        private final PDDocument doc;
        private final CharsetEncoder encoder;
        /**
         * Standard 14 fonts need no embedding; the regular and bold faces are chosen per line by
         * the strong flag.
         */
        private final PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        /**
         * The content stream of the current page; it is replaced whenever page() starts a new one.
         */
        private PDPageContentStream stream;
        /**
         * The baseline of the next line, measured from the page bottom, decreasing as lines are
         * written.
         */
        private float y;

        /**
         * A first page is opened at once, so line and gap can be called right after construction.
         */
        Pdf(PDDocument doc, CharsetEncoder encoder) throws IOException {
            this.doc = doc;
            this.encoder = encoder;
            page();
        }

        /**
         * Closes the previous page's stream before opening the next, since each page gets its own
         * content stream.
         */
        private void page() throws IOException {
            if (stream != null) stream.close();
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            stream = new PDPageContentStream(doc, page);
            // The first baseline sits one margin below the top: an A4 height of about 841.9 points
            // gives about 791.9.
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        /**
         * Adds 8 points of vertical space without checking for a page end; the next line call
         * starts a new page if the space runs out.
         */
        void gap() {
            y -= 8;
        }

        /**
         * Cleans, wraps and writes the text, advancing y by 1.4 times the font size per wrapped
         * line, for example 14 points at size 10.
         */
        void line(String text, float size, boolean strong) throws IOException {
            PDType1Font font = strong ? bold : regular;
            // The usable width is the A4 width minus both margins, about 595.3 - 100 = 495.3
            // points.
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            for (String l : wrap(clean(text), font, size, width)) {
                // A new page starts when the baseline would come closer to the bottom than the
                // margin plus one font size, for example y below 60 at size 10.
                if (y < MARGIN + size) page();
                stream.beginText();
                stream.setFont(font, size);
                stream.newLineAtOffset(MARGIN, y);
                stream.showText(l);
                stream.endText();
                y -= size * 1.4f;
            }
        }

        private String clean(String s) {
            StringBuilder out = new StringBuilder();
            // Control characters, including tab and newline, and any character the encoder cannot
            // represent become '?', so showText only receives characters the font encoding can
            // draw.
            for (char c : s.toCharArray())
                out.append(c < 0x20 || !encoder.canEncode(c) ? '?' : c);
            return out.toString();
        }

        /**
         * Greedy word wrap on single spaces, measuring widths with the font's metrics in
         * thousandths of an em scaled by the size; for example, a width of 500 units at size 10 is
         * 5 points.
         */
        private static List<String> wrap(String text, PDType1Font font, float size, float width)
                throws IOException {
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            // Splitting on a single space means two spaces in a row yield an empty word, which is
            // kept as an extra space in the line.
            for (String word : text.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                // While the line plus the next word still fits, the word is appended and the next
                // one is tried.
                if (font.getStringWidth(candidate) / 1000 * size <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                // The line so far is flushed before the oversized or non-fitting word starts a
                // fresh one.
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A word longer than the line — a hash — is split rather
                // than running off the page.
                String rest = word;
                // The loop ends once the remaining piece fits or is down to one character, so a
                // single character too wide for the line is left as it is rather than looping
                // forever.
                while (font.getStringWidth(rest) / 1000 * size > width && rest.length() > 1) {
                    int cut = rest.length();
                    // Cut is shortened one character at a time to the longest prefix that fits,
                    // but never below one character, so every pass takes at least one character
                    // off rest.
                    while (cut > 1 && font.getStringWidth(rest.substring(0, cut)) / 1000 * size > width)
                        cut--;
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            // Empty text still yields one empty line, so line() advances y even when there is
            // nothing to draw.
            if (!line.isEmpty() || lines.isEmpty()) lines.add(line.toString());
            return lines;
        }

        /**
         * Closes only the current content stream; the caller still saves and closes the PDDocument
         * itself.
         */
        void close() throws IOException {
            stream.close();
        }
    }

}
