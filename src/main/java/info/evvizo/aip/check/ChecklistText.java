package info.evvizo.aip.check;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every piece of the checks' text in whatever language a reader asks for.
 *
 * <p>The labels and explanations below come from the
 * <code>messages</code> bundle, and the conformance checklist's requirement
 * sentences from <code>conformance/text_&lt;language&gt;.json</code>.
 *
 * <p><b>Which languages.</b> {@link #LANGUAGES} is the list. Adding a language
 * is adding a file: <code>messages_&lt;language&gt;.properties</code> for these
 * lines, and <code>conformance/text_&lt;language&gt;.json</code> alongside the
 * checklist. Any other language is read as English.
 *
 * <p><b>Fallback is to English only.</b> Not to the default locale, which
 * would make the report's language depend on the machine that ran the tool.
 * A line missing in English too shows as its key.
 *
 * <p><b>Direction.</b> {@link #rtl()} tells the renderer which way the page
 * runs, because Arabic and Divehi read right-to-left and everything else does
 * not.
 */
public final class ChecklistText {
    /** The languages an archive can be offered, English first. */
    public static final List<String> LANGUAGES =
            List.of("en", "ar", "de", "dv", "es", "fr", "it", "ja", "pt", "zh");

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Per-language requirement text, read once and kept. */
    private static final Map<String, JsonNode> TEXTS = new ConcurrentHashMap<>();
    /** The checklist's structure, which carries the components and sections. */
    private static volatile JsonNode structure;

    private final Locale locale;
    private final ResourceBundle bundle;
    private final ResourceBundle english;

    public ChecklistText(Locale locale) {
        String language = locale == null ? "en" : locale.getLanguage();
        // Only the language is kept, so "pt-BR" is read as "pt". A language not listed becomes
        // English.
        this.locale = LANGUAGES.contains(language) ? Locale.forLanguageTag(language) : Locale.ENGLISH;
        // NO_FALLBACK stops the default locale being tried. The base messages.properties is still
        // a candidate behind any language file, so a language without its own file still loads the
        // base.
        this.bundle = ResourceBundle.getBundle("info.evvizo.aip.check.messages", this.locale, NO_FALLBACK);
        // Locale.ROOT loads the base messages.properties, so that file holds the English lines.
        // Without it the constructor throws MissingResourceException.
        this.english = ResourceBundle.getBundle("info.evvizo.aip.check.messages", Locale.ROOT, NO_FALLBACK);
    }

    /** Look a line up with no fallback to the default locale. */
    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    public Locale locale() {
        return locale;
    }

    /** The language of everything this reports, English by default. */
    public String language() {
        return locale.getLanguage();
    }

    /** Arabic and Divehi read right-to-left; everything else, left-to-right. */
    public boolean rtl() {
        return language().equals("ar") || language().equals("dv");
    }

    /** The line for a key, filling its {@code {0..n}} gaps, falling back to English. */
    public String get(String key, Object... args) {
        String pattern;
        try {
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            try {
                pattern = english.getString(key);
            } catch (MissingResourceException missing) {
                // Show the key rather than a stack trace: a bad key is a bug
                // to report, not something to crash a report over.
                return key;
            }
        }
        // MessageFormat treats a single apostrophe as a quote and drops it, so a line with no
        // arguments and no placeholder is returned as written. A line that takes arguments must
        // double its apostrophes ('') to show one.
        if (args.length == 0 && !pattern.contains("{0")) {
            return pattern;
        }
        // The locale also formats numeric arguments, so a count of 1234 reads "1,234" in English
        // and "1.234" in German.
        return new MessageFormat(pattern, locale).format(args);
    }

    public String word(String key) {
        return get(key);
    }

    public String checked(String when, String by) {
        return get("label.checked", when, by);
    }

    public String section(AipChecklist.Section s) {
        // Locale.ROOT keeps the key the same whatever the machine's locale. Renaming an enum
        // constant means renaming its key.
        return get("section." + s.name().toLowerCase(Locale.ROOT));
    }

    public String result(AipChecklist.Result r) {
        return get("result." + r.name().toLowerCase(Locale.ROOT));
    }

    public String verdict(AipChecklist.Verdict v) {
        // Underscores become hyphens: a constant FOO_BAR is looked up as "verdict.foo-bar".
        return get("verdict." + v.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    /* The recorded completeness claim. */

    public String recordedState(RecordedCompleteness recorded) {
        // recorded must not be null; recordedTitle checks that first.
        return get("recorded.state." + recorded.state().key());
    }

    /** The title in the result row, or a note that nothing was recorded. */
    public String recordedTitle(RecordedCompleteness recorded) {
        if (recorded == null) {
            return get("recorded.none");
        }
        return recordedLabel(recorded) + ": " + recordedState(recorded);
    }

    /** The label of the recorded claim, dated when it has a date. */
    public String recordedLabel(RecordedCompleteness recorded) {
        return recorded.when() == null
                ? get("recorded.label-undated")
                : get("recorded.label", date(recorded.when()));
    }

    /** A date, written in full in the report's language. */
    public String date(LocalDate day) {
        // English dates are written the British way; the other languages
        // use their language alone, with no country.
        Locale l = language().equals("en") ? Locale.UK : locale;
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                .withLocale(l)
                .format(day);
    }

    /** One disagreement, said the way the archive reads. */
    public String disagreement(RecordedCompleteness.Disagreement d) {
        return get(d.direction() == RecordedCompleteness.Direction.NOT_RECORDED
                ? "recorded.not-recorded"
                : "recorded.no-longer-found", d.problem());
    }

    /* Part one (the checklist) and part two (the completeness report). */

    public String checklistPart() {
        return get("part.checklist.title");
    }

    public String checklistPartHelp() {
        return get("part.checklist.help");
    }

    public String completenessPart() {
        return get("part.completeness.title");
    }

    public String completenessPartHelp() {
        return get("part.completeness.help");
    }

    /** The community's name, with its knowledge base version and that version's date when known. */
    public String community(CompletenessProof.Community c) {
        String name = c.label() == null ? c.iri() : c.label();
        if (c.knowledgeBaseVersion() == null) {
            return get("proof.community-no-kb", name);
        }
        return c.versionDate() == null
                ? get("proof.community-version-undated", name, c.knowledgeBaseVersion())
                : get("proof.community-version", name, c.knowledgeBaseVersion(), c.versionDate());
    }

    /** One community's verdict, in a sentence a person reads aloud. */
    public String communityVerdict(CompletenessProof.CommunityVerdict v) {
        CompletenessProof.Community c = v.community();
        String name = c.label() == null ? c.iri() : c.label();
        // Only "incomplete" carries reasons, joined with "; ". Any other verdict string is its own
        // key suffix, and an unknown one shows as its key.
        return "incomplete".equals(v.verdict())
                ? get("verdict.community.incomplete", name, String.join("; ", v.because()))
                : get("verdict.community." + v.verdict(), name);
    }

    /**
     * Who confirmed a community, and when.
     *
     * <p>Blank when there is no decision; a proposed community is named as a
     * proposal, not as confirmed.
     */
    public String communityDecision(CompletenessProof.Community c) {
        if (c.decision() == null) {
            return "";
        }
        // A proposal is reported as such even when it also has a confirmer or a date.
        if (c.proposed()) {
            return get("decision.proposed");
        }
        LocalDate on = null;
        try {
            // decidedOn is shown only when it is an ISO date of the form yyyy-MM-dd.
            on = c.decidedOn() == null ? null : LocalDate.parse(c.decidedOn());
        } catch (DateTimeParseException ignored) {
            // An unreadable date is left out.
        }
        if (c.decidedBy() != null && on != null) {
            return get("decision.confirmed-by-on", c.decidedBy(), date(on));
        }
        if (c.decidedBy() != null) {
            return get("decision.confirmed-by", c.decidedBy());
        }
        return on != null ? get("decision.confirmed-on", date(on))
                : get("decision.confirmed"); // no date, or one that could not be read
    }

    /** "Judged against" followed by the community. */
    public String judgedAgainst(CompletenessProof.Community c) {
        return get("proof.judged-against") + ": " + community(c);
    }

    /** The sources, joined; blank when there are none. */
    public String from(List<String> from) {
        return from.isEmpty() ? "" : get("proof.from", String.join("; ", from));
    }

    /** "A.1: statement". */
    public String objective(CompletenessProof.Objective o) {
        String name = o.label() == null ? o.iri() : o.label();
        // A statement equal to the name is not repeated.
        return o.statement() == null || o.statement().equals(name) ? name : name + ": " + o.statement();
    }

    /** One format, the way it was judged: covered, a gap, or an accepted gap. */
    public String format(CompletenessProof.Format f) {
        String community = f.community() == null ? get("proof.no-community") : f.community();
        String format = f.format() == null ? get("proof.unidentified") : f.format();
        // The count is shown only for two or more objects.
        if (f.dataObjects() > 1) {
            format = format + " " + get("proof.objects", f.dataObjects());
        }
        // The switch covers every outcome, so adding one fails to compile until it has a line
        // here.
        return switch (f.outcome()) {
            case COVERED -> get("proof.covered", format, community, String.join("; ", f.coveredBy()));
            case GAP -> get("proof.gap", format, community, f.gap() == null ? "" : f.gap());
            // Missing acceptance details show as "-" so the sentence keeps its shape.
            case ACCEPTED_GAP -> get("proof.accepted",
                    format, community, f.gap() == null ? "" : f.gap(),
                    f.acceptedBy() == null ? "-" : f.acceptedBy(),
                    f.acceptedOn() == null ? "-" : f.acceptedOn(),
                    f.acceptedBecause() == null ? "-" : f.acceptedBecause());
        };
    }

    /* The rules' text, by id. */

    /** The rule's title. */
    public String title(AipChecklist.Item i) {
        return get("item." + i.id());
    }

    /** What the rule found, and why it applies. */
    public String explanation(AipChecklist.Item i) {
        // The item's args fill {0}, {1} and so on, in list order.
        return get("check." + i.why(), i.args().toArray());
    }

    /**
     * The conformance clause a rule answers to.
     *
     * <p>For a rule with no conformance id: "RFC 8493" for a BagIt check,
     * blank otherwise.
     */
    public String clause(AipChecklist.Item i) {
        if (i.conformance() == null) {
            return i.section() == AipChecklist.Section.BAGIT ? "RFC 8493" : "";
        }
        // Read on first use. Two threads may both read the file, and either result holds the same
        // content. A missing or malformed checklist.json throws here, unlike the per-language
        // texts.
        if (structure == null) {
            structure = read("conformance/checklist.json");
        }
        // A component's entry is its clause; otherwise look the item up in the sections.
        JsonNode component = structure.path("components").path(i.conformance());
        if (!component.isMissingNode()) {
            // A component's entry is expected to be the clause string itself; a non-text node
            // reads as blank.
            return component.asText("");
        }
        JsonNode item = conformanceItem(i.conformance());
        return item == null ? "" : item.path("clause").asText("");
    }

    /**
     * The standard's requirement, in its own words and in this report's language.
     * A missing translation reads in English; null when neither has it.
     */
    public String requirement(AipChecklist.Item i) {
        if (i.conformance() == null) {
            return null;
        }
        // Components are searched before items, and for each the report's language before English.
        // An English component text therefore wins over a translated item with the same id.
        for (String group : List.of("components", "items")) {
            for (String l : List.of(language(), "en")) {
                JsonNode text = texts(l).path(group).path(i.conformance()).path("requirement");
                // A blank translation counts as missing and falls through to English.
                if (!text.isMissingNode() && !text.asText().isBlank()) {
                    return text.asText();
                }
            }
        }
        return null;
    }

    /** Find one requirement anywhere in the checklist's structure file. */
    private static JsonNode conformanceItem(String id) {
        if (structure == null) {
            structure = read("conformance/checklist.json");
        }
        for (JsonNode section : structure.path("sections")) {
            for (JsonNode item : section.path("items")) {
                if (id.equals(item.path("id").asText())) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Requirement texts for one language, read once. */
    private static JsonNode texts(String language) {
        return TEXTS.computeIfAbsent(language, l -> {
            try {
                // Malformed JSON also ends here, because read() wraps its IOException the same
                // way. A broken language file therefore reads as empty rather than failing. The
                // empty node is cached, so the file is not read again.
                return read("conformance/text_" + l + ".json");
            } catch (UncheckedIOException missing) {
                // A language without requirement texts reads as empty.
                return JSON.createObjectNode();
            }
        });
    }

    /** One bundled resource, read in full, or a clear failure. */
    private static JsonNode read(String resource) {
        try (InputStream in = ChecklistText.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                // A missing resource is raised as UncheckedIOException, the same type as a parse
                // failure, so texts() can turn either into an empty language.
                throw new UncheckedIOException(new IOException(resource + " is missing"));
            }
            return JSON.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
