package info.evvizo.aip.viewer;

import info.evvizo.aip.email.MessageReader;
import info.evvizo.aip.model.DataObjects;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MailDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

/**
 * Finds the messages in the open AIPs, and reads them &mdash; once per message per AIP.
 *
 * <p>A message is found as the data object {@link Catalogue#isMessage} identifies, or
 * through the record that describes it. Conversations across AIPs are joined by their
 * headers and subjects.
 */
final class Messages {

    /** The biggest message read. */
    static final long MAX_MESSAGE = 64L * 1024 * 1024;

    private static final Pattern ID = Pattern.compile("<[^<>\\s]+>");
    /**
     * Strips any run of reply and forward marks, in any case and with an optional count. So "Re:
     * Fwd[2]: Hello" leaves "Hello".
     */
    private static final Pattern PREFIX =
            Pattern.compile("^(?i)\\s*((re|fw|fwd|aw|wg|tr|rv|sv|vs)\\s*(\\[\\d+])?\\s*:\\s*)+");

    record Person(String address, String name) {
        String label() {
            return name == null || name.isBlank() ? address : name + " <" + address + ">";
        }
    }

    /**
     * A message in the corpus &mdash; the data object that was read for it, and the record
     * that describes it.
     */
    record Message(OpenAip aip,
                   String iri, String file,
                   String subject,
                   Person from, List<Person> to, List<Person> cc,
                   String date, Instant when,
                   /** The message's own identifier, as it names itself. */
                   String messageId,
                   /** The identifiers it refers back to, from In-Reply-To and References. */
                   Set<String> refs,
                   /** The RiC-O record that describes it, if the AIP describes it. */
                   String record) {

        /** The message's subject with its reply marks struck off &mdash; what it is joined to other messages by. */
        String thread() {
            return normalise(subject);
        }

        List<Person> people() {
            List<Person> out = new ArrayList<>();
            if (from != null) out.add(from);
            out.addAll(to);
            out.addAll(cc);
            return out;
        }
    }

    private final Library library;

    /**
     * Keyed by AIP id and data object. Failed reads are cached as empty and not retried.
     */
    private final Map<String, Optional<Message>> cache = new ConcurrentHashMap<>();

    Messages(Library library) {
        this.library = library;
    }

    /** Every message in the open AIPs, oldest first, undated last. */
    List<Message> all() {
        List<Message> out = new ArrayList<>();
        for (OpenAip a : library.all()) {
            Model m = a.model();
            for (Resource r : m.listSubjects().toList()) {
                if (!r.isURIResource() || !Catalogue.isMessage(r)) continue;
                message(a, r.getURI()).ifPresent(out::add);
            }
        }
        out.sort(ORDER);
        return out;
    }

    /**
     * Undated messages sort as Instant.MAX, so they come last. Ties go by IRI.
     */
    private static final Comparator<Message> ORDER =
            Comparator.comparing((Message x) -> x.when() == null ? Instant.MAX : x.when())
                    .thenComparing(Message::iri);

    /** The message an entity is, or is the record of, within this AIP. */
    Optional<Message> message(OpenAip a, String iri) {
        String dataObject = dataObject(a.model(), iri);
        if (dataObject == null) return Optional.empty();
        // A record and the message it describes share one cache entry.
        return cache.computeIfAbsent(a.id() + " " + dataObject, key -> read(a, dataObject));
    }

    /** The data object behind an entity that is a message or a record describing one. */
    static String dataObject(Model m, String iri) {
        Resource r = m.getResource(iri);
        if (Catalogue.isMessage(r)) return iri;
        // A record: through the data objects of its OAIS counterpart.
        var hasCounterpart = m.createProperty("https://evvizo.info/bridge#hasOAISCounterpart");
        for (RDFNode ci : m.listObjectsOfProperty(r, hasCounterpart).toList()) {
            if (!ci.isResource()) continue;
            for (RDFNode d : DataObjects.files(ci.asResource()))
                if (d.isURIResource() && Catalogue.isMessage(d.asResource()))
                    return d.asResource().getURI();
        }
        if (r.hasProperty(RDF.type,
                m.createResource("https://www.ica.org/standards/RiC/ontology#Record"))) {
            // Otherwise a record in an AIP that holds a single message is taken to describe it.
            List<Resource> found = m.listSubjects().filterKeep(x -> x.isURIResource()
                    && Catalogue.isMessage(x)).toList();
            // The single-message fallback applies only when exactly one message is present. With
            // two or more, no message is taken.
            if (found.size() == 1) return found.get(0).getURI();
        }
        return null;
    }

    /** The record whose OAIS counterpart holds the data object. */
    static String record(Model m, String d) {
        for (Resource ci : DataObjects.holdersOf(m.getResource(d)))
            for (Resource r : m.listSubjectsWithProperty(
                    m.createProperty("https://evvizo.info/bridge#hasOAISCounterpart"), ci).toList())
                if (r.isURIResource()) return r.getURI();
        return null;
    }

    private static Optional<Message> read(OpenAip a, String d) {
        String file = a.filesByIri().get(d);
        if (file == null || !a.bag().has(file)
                || a.bag().entries().get(file).size() > MAX_MESSAGE) return Optional.empty();
        try (InputStream in = a.bag().open(file)) {
            MessageReader.Message m = MessageReader.read(in);
            // References: the identifiers in angle brackets in In-Reply-To and References.
            Set<String> refs = new LinkedHashSet<>();
            // Order is kept and repeats are dropped. Either header may be absent.
            for (String h : new String[]{ m.inReplyTo(), m.header("References") }) {
                if (h == null) continue;
                Matcher id = ID.matcher(h);
                while (id.find()) refs.add(id.group());
            }
            String messageId = null;
            if (m.messageId() != null) {
                Matcher id = ID.matcher(m.messageId());
                // Without angle brackets, the stripped header value stands as the identifier.
                messageId = id.find() ? id.group() : m.messageId().strip();
            }
            List<Person> from = people(m.from());
            // The describing record, or failing that one whose RiC-O identifier is the Message-ID.
            String record = record(a.model(), d);
            if (record == null && messageId != null) {
                for (Resource r : a.model().listSubjectsWithProperty(
                                a.model().createProperty("https://www.ica.org/standards/RiC/ontology#identifier"),
                                messageId).toList())
                    if (r.isURIResource()) record = r.getURI();
            }
            return Optional.of(new Message(a, d, file, m.subject(),
                    from.isEmpty() ? null : from.get(0),
                    people(m.to()), people(m.cc()),
                    m.date(), when(m.date()), messageId, refs, record));
        } catch (IOException | RuntimeException e) {
            // Any failure, parsing included, leaves the message out of every list.
            return Optional.empty();
        }
    }

    private static List<Person> people(String header) {
        List<Person> out = new ArrayList<>();
        if (header == null || header.isBlank()) return out;
        try {
            // Addresses are lower-cased so of() can match them exactly.
            for (InternetAddress a : InternetAddress.parseHeader(header, false))
                if (a.getAddress() != null && !a.getAddress().isBlank())
                    out.add(new Person(a.getAddress().toLowerCase(Locale.ROOT),
                            a.getPersonal()));
        } catch (AddressException e) {
            // A header that will not parse is kept whole as a single address.
            out.add(new Person(header.strip().toLowerCase(Locale.ROOT), null));
        }
        return out;
    }

    private static Instant when(String date) {
        if (date == null) return null;
        try {
            Date d = new MailDateFormat().parse(date);
            // Unparseable dates give null and sort last.
            return d == null ? null : d.toInstant();
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    /** The subject without its reply and forward prefixes, lower-cased. */
    static String normalise(String subject) {
        // Null and prefix-only subjects give "", which thread() never joins on.
        if (subject == null) return "";
        return PREFIX.matcher(subject).replaceFirst("").strip().toLowerCase(Locale.ROOT);
    }

    /**
     * The conversation a message is in &mdash; its ancestors and descendants by reference,
     * and the messages with the same subject, across all the open AIPs.
     */
    List<Message> thread(Message m) {
        List<Message> all = all();
        Map<String, Message> byId = new LinkedHashMap<>();
        // When two messages share a Message-ID, references reach only the first in ORDER.
        for (Message x : all) if (x.messageId() != null) byId.putIfAbsent(x.messageId(), x);
        Set<Message> found = new LinkedHashSet<>();
        // m is always included, even when it is not in all().
        Deque<Message> todo = new ArrayDeque<>(List.of(m));
        while (!todo.isEmpty()) {
            Message x = todo.pop();
            // Checking found ends any cycle in references.
            if (!found.add(x)) continue;
            // whatever this one refers back to
            for (String ref : x.refs()) {
                Message y = byId.get(ref);
                if (y != null) todo.add(y);
            }
            // whatever refers back to this one
            for (Message y : all) {
                // Every message taken is compared with every message, so a thread costs about
                // found times all comparisons.
                if (found.contains(y)) continue;
                if ((x.messageId() != null && y.refs().contains(x.messageId()))
                        // or has the same subject
                        || (!x.thread().isEmpty() && x.thread().equals(y.thread())))
                    todo.add(y);
            }
        }
        List<Message> out = new ArrayList<>(found);
        out.sort(ORDER);
        return out;
    }

    /** All the messages a person is among the participants of, as sender or recipient. */
    List<Message> of(String address) {
        // Lower-cased to match the stored addresses.
        String a = address.toLowerCase(Locale.ROOT);
        return all().stream().filter(m -> m.people().stream()
                .anyMatch(p -> p.address().equals(a))).toList();
    }
}
