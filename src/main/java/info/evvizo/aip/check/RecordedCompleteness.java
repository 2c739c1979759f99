package info.evvizo.aip.check;

import info.evvizo.aip.model.AipParts;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.RDF;

/**
 * What the AIP records about its completeness, read out of its RDF.
 * <p>
 * It keeps two things apart: what the record <i>says</i> (the {@link #state()}, the {@link #reasons()}, the recorded
 * {@link #gapsIn() gaps} and their {@link #when() date}), taken as recorded; and where the recorded reasons differ from
 * the reasons found in the AIP's parts, the {@link #disagreements()}, shown rather than reconciled.
 *
 * @param state the recorded {@code oais:completeness}
 * @param reasons the recorded {@code oais:incompleteBecause} phrases, stripped, de-duplicated and sorted
 * @param when the day the judgement was made: the proof's date, else the latest completeness change, else the bagging
 * date; {@code null} if none says
 * @param gapsIn each {@code oais:repInfoGapIn} the record names, with a readable label each, sorted by label
 * @param disagreements how the recorded reasons and the found ones differ, by direction; found reasons missing from the
 * record are not compared when the record ends in a "And N more reasons" trailer
 * @param proof the AIP's {@link CompletenessProof}, when it has one, or {@code null}
 */
public record RecordedCompleteness(
		State state,
		List<String> reasons,
		LocalDate when,
		List<GapIn> gapsIn,
		List<Disagreement> disagreements,
		CompletenessProof proof) {

	/** The {@code oais:completeness} predicate. */
	public static final String COMPLETENESS = "https://evvizo.info/am#completeness";

	/** The {@code oais:incompleteBecause} predicate, a plain string each. */
	public static final String BECAUSE = "https://evvizo.info/am#incompleteBecause";

	/** The {@code oais:repInfoGapIn} predicate, naming a data object. */
	public static final String GAP_IN = "https://evvizo.info/am#repInfoGapIn";

	/** The class of the events that changed the recorded completeness. */
	public static final String CHANGE = "https://evvizo.info/am#CompletenessChange";

	/** A trailer standing for reasons that were left out of the record. */
	private static final Pattern MORE = Pattern.compile("And \\d+ more reasons");

	/**
	 * The four states a completeness record can be in.
	 */
	public enum State {
		COMPLETE("complete", "https://evvizo.info/am#complete"),
		COMPLETE_WITH_ACCEPTED_GAPS("complete-with-accepted-gaps",
				"https://evvizo.info/am#completeWithAcceptedGaps"),
		INCOMPLETE("incomplete", "https://evvizo.info/am#incomplete"),
		NOT_JUDGED("not-judged", "https://evvizo.info/am#notJudged");

		private final String key;
		private final String iri;

		State(String key, String iri) {
			this.key = key;
			this.iri = iri;
		}

		/** The tag a page shows for this state. */
		public String key() {
			return key;
		}

		/** The state's IRI. */
		public String iri() {
			return iri;
		}

		/**
		 * The state with this IRI, or {@code null} for any other.
		 */
		public static State ofIri(String iri) {
			for (State s : values()) {
				if (s.iri.equals(iri)) {
					return s;
				}
			}

			return null;
		}
	}

	/**
	 * One recorded gap, with the name it is shown by.
	 *
	 * @param iri the data object the record names
	 * @param label its readable name: its label, else its file's name, else "a Data Object"
	 */
	public record GapIn(String iri, String label) {
	}

	/** Which way one disagreement runs. */
	public enum Direction {
		/** Found in the AIP's parts but not recorded. */
		NOT_RECORDED,
		/** Recorded as a component reason but no longer found. */
		NO_LONGER_FOUND
	}

	/**
	 * One disagreement: one phrase, on the side that has it alone.
	 *
	 * @param direction which side has the phrase alone
	 * @param problem the phrase itself, quoted unchanged
	 */
	public record Disagreement(Direction direction, String problem) {
	}

	/**
	 * Whether the proof is marked as provisional.
	 */
	public boolean provisional() {
		return proof != null && proof.provisional();
	}

	/**
	 * Whether the record and what was found agree.
	 */
	public boolean agrees() {
		return disagreements.isEmpty();
	}

	/**
	 * Reads the completeness record out of the AIP's RDF, or {@code null} without a model, without an AIP resource, or
	 * without an {@code oais:completeness} naming a known state.
	 */
	public static RecordedCompleteness read(Model m, Resource aip, String baggingDate, List<AipParts.Part> parts) {
		if (m == null || aip == null) {
			return null;
		}

		Statement s = aip.getProperty(m.createProperty(COMPLETENESS));
		// A literal or an unknown state IRI yields no state, and then no record at all.
		State state = s == null || !s.getObject().isURIResource() ? null :
				State.ofIri(s.getResource().getURI());

		if (state == null) {
			return null;
		}

		List<String> reasons = new ArrayList<>();

		for (Statement b : aip.listProperties(m.createProperty(BECAUSE)).toList()) {
			// Duplicates are judged on the stripped phrase, so " x" and "x" count once.
			// Non-literal objects are skipped.
			if (b.getObject().isLiteral() && !b.getString().isBlank()
					&& !reasons.contains(b.getString().strip())) {
				reasons.add(b.getString().strip());
			}
		}

		// The sort is stable, so phrases that differ only in case keep their reading order.
		reasons.sort(String.CASE_INSENSITIVE_ORDER);

		List<GapIn> gapsIn = new ArrayList<>();

		for (Statement g : aip.listProperties(m.createProperty(GAP_IN)).toList()) {
			if (g.getObject().isURIResource()) {
				gapsIn.add(new GapIn(g.getResource().getURI(), labelOf(g.getResource())));
			}
		}

		gapsIn.sort(Comparator.comparing(GapIn::label, String.CASE_INSENSITIVE_ORDER));

		CompletenessProof proof = CompletenessProof.read(m, aip);
		// The proof's date wins only if its first ten characters parse; otherwise the change
		// events and then the bagging date are tried.
		LocalDate when = proof == null ? null : date(proof.judgedOn());

		// Without parts, nothing is found, so every recorded component reason is reported as no
		// longer found.
		return new RecordedCompleteness(state, List.copyOf(reasons),
				when != null ? when : when(m, aip, baggingDate), List.copyOf(gapsIn),
				compare(reasons, parts == null ? List.of() : AipParts.reasons(parts)), proof);
	}

	/**
	 * The disagreements between the recorded and the found reasons: found ones not recorded, in found order, unless the
	 * record was cut short; then recorded component reasons no longer found, in record order.
	 */
	public static List<Disagreement> compare(List<String> recorded, List<String> found) {
		List<Disagreement> out = new ArrayList<>();
		// The trailer must be the whole phrase with this exact case, e.g. "And 3 more reasons";
		// "and 3 more reasons" or "And 1 more reason" does not count.
		boolean cutShort = recorded.stream().anyMatch(r -> MORE.matcher(r).matches());

		// A cut-short record may hold a found reason among the left-out ones, so a reason's
		// absence proves nothing there.
		if (!cutShort) {
			for (String f : found) {
				// The comparison is exact and case-sensitive; found reasons are not stripped.
				if (!recorded.contains(f)) {
					out.add(new Disagreement(Direction.NOT_RECORDED, f));
				}
			}
		}

		for (String r : recorded) {
			// Only phrases that AipParts counts as component reasons are checked; any other
			// recorded phrase is never reported.
			if (AipParts.componentReason(r) && !found.contains(r)) {
				out.add(new Disagreement(Direction.NO_LONGER_FOUND, r));
			}
		}

		return List.copyOf(out);
	}

	/**
	 * The date of the latest {@code oais:CompletenessChange} that used the AIP, else the bagging date, else
	 * {@code null}.
	 */
	private static LocalDate when(Model m, Resource aip, String baggingDate) {
		// The set keeps each change once, even if it is listed under several matches.
		Set<Resource> changes = new LinkedHashSet<>();
		m.listSubjectsWithProperty(RDF.type, m.createResource(CHANGE)).forEachRemaining(change -> {
			if (change.hasProperty(m.createProperty("http://www.w3.org/ns/prov#used"), aip)) {
				changes.add(change);
			}
		});

		LocalDate latest = null;

		for (Resource e : changes) {
			LocalDate d = date(AipChecklist.when(e));

			// Only a strictly later date replaces the latest; a change without a readable date is
			// skipped.
			if (d != null && (latest == null || d.isAfter(latest))) {
				latest = d;
			}
		}

		// The bagging date is used only when no matching change has a readable date.
		return latest != null ? latest : date(baggingDate);
	}

	/** A date time reduced to its date, or {@code null} where its first ten characters are no date. */
	private static LocalDate date(String text) {
		if (text == null || text.strip().length() < 10) {
			return null;
		}

		try {
			// A date-time such as yyyy-MM-ddTHH:mm:ssZ keeps its yyyy-MM-dd part; any time and
			// zone are dropped.
			return LocalDate.parse(text.strip().substring(0, 10));
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * What a data object is called: its label where there is one, else its file's name, else a noun.
	 */
	private static String labelOf(Resource d) {
		String label = AipChecklist.label(d);

		if (label != null && !label.isBlank()) {
			return label.strip();
		}

		String file = AipChecklist.fileOf(d);

		if (file != null) {
			// Keeps the part after the last '/', e.g. "a/b/c.pdf" gives "c.pdf". A path without
			// '/' is kept whole, since lastIndexOf gives -1.
			return file.substring(file.lastIndexOf('/') + 1);
		}

		return "a Data Object";
	}

}
