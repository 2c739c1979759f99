package info.evvizo.aip.check;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The events recorded about an AIP, read from its {@code metadata/provenance.premis.xml}.
 */
public final class PremisEvents {

	/** Where the PREMIS XML is kept in an AIP. */
	public static final String FILE = "metadata/provenance.premis.xml";

	/** The PREMIS 3 namespace. */
	public static final String NS = "http://www.loc.gov/premis/v3";

	private PremisEvents() {
		// not instantiable
	}

	/**
	 * One event, as much as the record says, never interpreted beyond that.
	 *
	 * @param id the event's identifier value
	 * @param type the event's type, as stated
	 * @param typeUri the type's {@code valueURI}, if it gave one
	 * @param when the date-time of the event, as stated
	 * @param outcome its outcome, as stated
	 * @param detail its detail note, if it had one
	 * @param outcomeDetail an outcome's detail note, if it had one
	 * @param agents whoever was linked to it, by recorded name and version, else by identifier
	 */
	public record Event(String id, String type, String typeUri, String when, String outcome, String detail,
			String outcomeDetail, List<String> agents) {
	}

	/**
	 * What one PREMIS document contained.
	 *
	 * @param events in order, each with who was linked to it
	 * @param agents the number of agents
	 * @param objects the number of objects
	 */
	public record Read(List<Event> events, int agents, int objects) {
	}

	/**
	 * Reads the events out of one PREMIS 3 document. Elements outside the PREMIS 3 namespace are not read, and a
	 * document whose root is not a PREMIS 3 {@code premis} element is rejected.
	 */
	public static Read read(byte[] xml) {
		Document d;

		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();

			// Without namespace awareness getLocalName() returns null, and every document would
			// fail the root check below.
			f.setNamespaceAware(true);
			// Any DOCTYPE makes the parse fail, so no entity or external DTD is ever read. The
			// failure is reported below as unreadable XML.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);

			try {
				// An empty value admits no protocol at all for external DTDs and schemas. A parser
				// that lacks these attributes throws IllegalArgumentException, which the catch
				// below absorbs.
				f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
				f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
			} catch (IllegalArgumentException ignored) {
				// the parser does not support these attributes; the features set above still apply
			}

			d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			// Every parse failure ends here, a rejected DOCTYPE included, with the parser's
			// exception kept as the cause.
			throw new IllegalArgumentException("Not readable XML: " + e.getMessage(), e);
		}

		Element root = d.getDocumentElement();

		if (!NS.equals(root.getNamespaceURI()) || !"premis".equals(root.getLocalName())) {
			throw new IllegalArgumentException(
					"Not a PREMIS 3 document: its root is {" + root.getNamespaceURI() + "}" + root.getLocalName());
		}

		// Maps agent identifier values to display names. A later agent with the same identifier
		// value replaces the earlier one's name, and an agent without an identifier value is not
		// mapped.
		Map<String, String> names = new LinkedHashMap<>();
		List<Element> agents = children(root, "agent");

		for (Element a : agents) {
			Element id = child(a, "agentIdentifier");
			String value = id == null ? null : text(child(id, "agentIdentifierValue"));
			String name = text(child(a, "agentName"));
			String version = text(child(a, "agentVersion"));

			if (value != null) {
				// The name and version become "Tool 1.2"; a name alone stays the name; with no
				// name the identifier stands for itself. A version without a name is dropped.
				names.put(value, name == null ? value : version == null ? name : name + " " + version);
			}
		}

		List<Event> events = new ArrayList<>();

		for (Element e : children(root, "event")) {
			Element id = child(e, "eventIdentifier");
			Element type = child(e, "eventType");
			Element detailInfo = child(e, "eventDetailInformation");
			Element outcomeInfo = child(e, "eventOutcomeInformation");
			Element outcome = outcomeInfo == null ? null : child(outcomeInfo, "eventOutcome");
			Element outcomeDetail = outcomeInfo == null ? null : child(outcomeInfo, "eventOutcomeDetail");
			List<String> who = new ArrayList<>();

			for (Element link : children(e, "linkingAgentIdentifier")) {
				String value = text(child(link, "linkingAgentIdentifierValue"));

				if (value != null) {
					// An identifier with no matching agent is listed as the raw identifier value.
					who.add(names.getOrDefault(value, value));
				}
			}

			// getAttribute gives "" for an absent attribute, so a missing or empty valueURI both
			// become null.
			events.add(new Event(id == null ? null : text(child(id, "eventIdentifierValue")), text(type),
					type == null || type.getAttribute("valueURI").isEmpty() ? null
							: type.getAttribute("valueURI"),
					text(child(e, "eventDateTime")), text(outcome),
					detailInfo == null ? null : text(child(detailInfo, "eventDetail")),
					outcomeDetail == null ? null : text(child(outcomeDetail, "eventOutcomeDetailNote")),
					List.copyOf(who)));
		}

		return new Read(List.copyOf(events), agents.size(), children(root, "object").size());
	}

	/**
	 * Only direct children in the PREMIS 3 namespace count; nested or unqualified elements are
	 * never seen.
	 */
	private static List<Element> children(Element parent, String local) {
		List<Element> out = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);

			if (n instanceof Element e && NS.equals(e.getNamespaceURI()) && local.equals(e.getLocalName())) {
				out.add(e);
			}
		}

		return out;
	}

	private static Element child(Element parent, String local) {
		List<Element> all = children(parent, local);

		// Where an element repeats, the first one wins and the rest are ignored.
		return all.isEmpty() ? null : all.get(0);
	}

	private static String text(Element e) {
		if (e == null) {
			return null;
		}

		String t = e.getTextContent();

		// Blank text counts as absent. getTextContent includes the text of all descendants.
		return t == null || t.isBlank() ? null : t.strip();
	}

}
