package info.evvizo.aip.email;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one e-mail message, an {@code .eml} file, into everything a viewer needs: its headers, its text body, its HTML
 * body, its inline pictures, and a flat list of its attachments.
 * <p>
 * Every body and picture read here is bounded, and nothing is written to disk, unpacked, executed, or fetched.
 */
public final class MessageReader {

	/** Where a body read stops, in bytes. */
	public static final int MAX_BODY = 2_000_000;

	/** The largest picture admitted for inlining, in bytes. */
	private static final int MAX_PICTURE = 1_000_000;

	/** Where summed inline pictures stop, in bytes. */
	private static final int MAX_PICTURES = 5_000_000;

	/** A picture referenced as {@code cid:ref}, the message's own internal reference. */
	private static final Pattern CID = Pattern.compile("(?i)cid:([^\"'\\s)>]+)");

	/**
	 * Session properties that make address parsing non-strict.
	 */
	public static Properties lenient() {
		Properties p = new Properties();

		// Lets malformed addresses be read rather than raise an exception while the message is
		// parsed.
		p.setProperty("mail.mime.address.strict", "false");
		return p;
	}

	private static final Session SESSION = Session.getInstance(lenient());

	private MessageReader() {
		// not instantiable
	}

	/**
	 * One attachment of the message, enough to list it and to fetch it.
	 *
	 * @param index its place among the attachments, {@code 1}-based, the number a download is fetched by
	 * @param name its file name as the message gives it, decoded, or {@code attachment-N} where it had none
	 * @param mediaType its media type, bare, lower case
	 * @param size its size as the message declares it, {@code -1} where unknown
	 */
	public record Attachment(int index, String name, String mediaType, long size) {
	}

	/**
	 * A message as far as it could be read.
	 *
	 * @param headers its headers' decoded values, by name, case-insensitively; repeated headers joined by ", "
	 * @param text its {@code text/plain} body, absent where it had none, bounded
	 * @param html its {@code text/html} body, absent where it had none, bounded
	 * @param truncated whether a body was cut at {@link #MAX_BODY}
	 * @param pictures its inline pictures, by content identifier, each an inline {@code data:} URI,
	 * bounded to {@link #MAX_PICTURE} a piece and to {@link #MAX_PICTURES} between them
	 * @param attachments everything that was an attachment, or carried a name and no body role, in document order
	 */
	public record Message(
			Map<String, String> headers,
			String text,
			String html,
			boolean truncated,
			Map<String, String> pictures,
			List<Attachment> attachments) {

		/** One header's decoded value; where there are several, all of them joined by ", ". */
		public String header(String name) {
			return headers.get(name);
		}

		/** The message's {@code Subject}, decoded. */
		public String subject() {
			return header("Subject");
		}

		/** The message's {@code From}, decoded. */
		public String from() {
			return header("From");
		}

		/** The message's {@code To}, decoded. */
		public String to() {
			return header("To");
		}

		/** The message's {@code Cc}, decoded. */
		public String cc() {
			return header("Cc");
		}

		/** The message's {@code Date}, decoded, as given. */
		public String date() {
			return header("Date");
		}

		/** The message's {@code Message-ID}, where it had one. */
		public String messageId() {
			return header("Message-ID");
		}

		/** The message's {@code In-Reply-To}, where it had one. */
		public String inReplyTo() {
			return header("In-Reply-To");
		}

		/** Its HTML body in a document of the page's own making, with its inline pictures. */
		public String htmlDocument() {
			return html == null ? null : MessageReader.document(html, pictures);
		}
	}

	/**
	 * Reads one message. Its headers are always kept; a body that cannot be read is left out.
	 *
	 * @throws IOException where the stream is not a readable email message
	 */
	public static Message read(InputStream in) throws IOException {
		try {
			MimeMessage m = new MimeMessage(SESSION, in);
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			Enumeration<Header> e = m.getAllHeaders();

			while (e.hasMoreElements()) {
				Header h = e.nextElement();

				// Header names compare case-insensitively, so "subject" and "Subject" merge under
				// the first spelling seen. Repeated values are joined in message order.
				headers.merge(h.getName(), decode(h.getValue()), (a, b) -> a + ", " + b);
			}

			Bodies b = new Bodies();

			// A failing body part stops the walk but not the read. The headers, and whatever was
			// collected before the failure, are returned.
			try {
				collect(m, b);
			} catch (IOException | MessagingException | RuntimeException broken) {
				// whatever was collected before the failure is kept, and the headers are all there
			}

			return new Message(Collections.unmodifiableMap(headers), b.text, b.html, b.truncated,
					Collections.unmodifiableMap(b.pictures), List.copyOf(b.attachments));
		} catch (MessagingException e) {
			throw new IOException("Not a readable email message: " + e.getMessage(), e);
		}
	}

	/**
	 * The bytes of the {@code index}-th attachment, or nothing where the message has no such or it is larger than
	 * {@code max} bytes.
	 */
	public static Optional<byte[]> attachment(InputStream in, int index, int max) throws IOException {
		try {
			MimeMessage m = new MimeMessage(SESSION, in);
			List<Part> parts = new ArrayList<>();

			// This walk must follow the same order and the same attachment rule as collect.
			// Otherwise a listed index would fetch a different part.
			attachments(m, parts);
			// Indexes are 1-based; 0, negatives and indexes past the end give nothing.
			if (index < 1 || index > parts.size()) {
				return Optional.empty();
			}

			try (InputStream data = parts.get(index - 1).getInputStream()) {
				// Reading one byte past max tells an oversize part apart without reading it all.
				// max must stay below Integer.MAX_VALUE, or max + 1 turns negative.
				byte[] bytes = data.readNBytes(max + 1);

				return bytes.length > max ? Optional.empty() : Optional.of(bytes);
			}
		} catch (MessagingException e) {
			throw new IOException("Not a readable email message: " + e.getMessage(), e);
		}
	}

	/**
	 * Every attachment part, in the order {@link #collect} lists them, so an index given by a listing is an index at
	 * which {@link #attachment} finds the same part.
	 */
	private static void attachments(Part p, List<Part> out) throws MessagingException, IOException {
		if (p.isMimeType("multipart/*")) {
			Object content = p.getContent();

			if (content instanceof Multipart mp) {
				for (int i = 0; i < mp.getCount(); i++) {
					attachments(mp.getBodyPart(i), out);
				}
			}
		} else if (isAttachment(p)) {
			out.add(p);
		}
	}

	/**
	 * A header's value unfolded and decoded. A value the decoder rejects stays readable, unfolded, instead of
	 * vanishing.
	 */
	private static String decode(String value) {
		if (value == null) {
			return null;
		}

		try {
			return MimeUtility.decodeText(MimeUtility.unfold(value));
		} catch (UnsupportedEncodingException e) {
			return MimeUtility.unfold(value);
		}
	}

	/**
	 * What a walk over the message turned out to amount to.
	 *
	 * @param text its {@code text/plain} body, absent where it had none, bounded
	 * @param html its {@code text/html} body, absent where it had none, bounded
	 * @param truncated whether either was cut at {@link #MAX_BODY}
	 * @param pictures its inline pictures, by content identifier, each an inline {@code data:} URI
	 * @param picturesSize their summed sizes, against {@link #MAX_PICTURES}
	 */
	private static final class Bodies {
		String text;
		String html;
		boolean truncated;
		final Map<String, String> pictures = new HashMap<>();
		long picturesSize;
		final List<Attachment> attachments = new ArrayList<>();
	}

	/** Whether this part is an attachment: by its disposition, or by a file name on a part that is no multipart. */
	private static boolean isAttachment(Part p) throws MessagingException {
		// && binds tighter than ||: an attachment disposition always counts, and a file name
		// counts only on a part that is not multipart.
		return "attachment".equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null
				&& !p.isMimeType("multipart/*");
	}

	/**
	 * The first {@code text/plain} body, the first {@code text/html} body, the inline pictures and the attachments of
	 * the message, anywhere below it: a part with a file name or an attachment disposition is never a body.
	 */
	private static void collect(Part p, Bodies b) throws MessagingException, IOException {
		if (p.isMimeType("multipart/*")) {
			Object content = p.getContent();

			if (content instanceof Multipart mp) {
				for (int i = 0; i < mp.getCount(); i++) {
					collect(mp.getBodyPart(i), b);
				}
			}

			return;
		}

		boolean attachment = "attachment".equalsIgnoreCase(p.getDisposition());

		// Only the first unnamed text/plain and text/html parts become bodies. A later one that is
		// neither named nor an attachment is dropped.
		if (!attachment && p.getFileName() == null && p.isMimeType("text/plain") && b.text == null) {
			b.text = text(p, b);
		} else if (!attachment && p.getFileName() == null && p.isMimeType("text/html") && b.html == null) {
			b.html = text(p, b);
		} else if (p.isMimeType("image/*") && p instanceof MimePart mp && mp.getContentID() != null) {
			// a picture of the message's own, kept by its identifier, so the page keeps its pictures
			byte[] bytes;

			try (InputStream in = p.getInputStream()) {
				// The extra byte reveals a picture over MAX_PICTURE without reading it whole.
				bytes = in.readNBytes(MAX_PICTURE + 1);
			}

			// A picture over either limit is skipped but does not stop later ones. With 4,500,000
			// bytes used, a 600,000-byte picture is left out, yet a 400,000-byte one still fits.
			if (bytes.length <= MAX_PICTURE && b.picturesSize + bytes.length <= MAX_PICTURES) {
				String type = new ContentType(p.getContentType()).getBaseType().toLowerCase(Locale.ROOT);

				// The angle brackets are stripped, so "<a@b>" is keyed "a@b" to match a "cid:a@b"
				// reference.
				b.pictures.put(mp.getContentID().replaceAll("^<|>$", ""),
						"data:" + type + ";base64," + Base64.getEncoder().encodeToString(bytes));
				b.picturesSize += bytes.length;
			}

			if (p.getFileName() != null || attachment) {
				// The index is the count so far plus one, the same 1-based numbering that
				// attachments() gives.
				b.attachments.add(attachment(p, b.attachments.size() + 1));
			}
		} else if (isAttachment(p)) {
			b.attachments.add(attachment(p, b.attachments.size() + 1));
		}
	}

	/** One attachment part, its name decoded where it had one. */
	private static Attachment attachment(Part p, int index) throws MessagingException {
		String name = p.getFileName();

		try {
			name = name == null ? null : MimeUtility.decodeText(name);
		} catch (UnsupportedEncodingException e) {
			// a file name that does not decode is kept as the message has it
		}

		String type;

		try {
			type = new ContentType(p.getContentType()).getBaseType().toLowerCase(Locale.ROOT);
		} catch (RuntimeException | ParseException e) {
			type = "application/octet-stream";
		}

		// getSize() gives -1 where the part does not know its size.
		return new Attachment(index, name == null ? "attachment-" + index : name, type, p.getSize());
	}

	/** A body part, read bounded, in its declared charset, else UTF-8. */
	private static String text(Part p, Bodies b) throws MessagingException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try (InputStream in = p.getInputStream()) {
			// One byte past MAX_BODY marks the body as truncated. The cut can split a multi-byte
			// character, which then decodes as a replacement character.
			byte[] read = in.readNBytes(MAX_BODY + 1);

			if (read.length > MAX_BODY) {
				b.truncated = true;
				bytes.write(read, 0, MAX_BODY);
			} else {
				bytes.write(read);
			}
		}

		Charset charset = StandardCharsets.UTF_8;

		try {
			String name = new ContentType(p.getContentType()).getParameter("charset");

			if (name != null) {
				// MimeUtility maps MIME charset names to Java ones. An unknown name makes forName
				// throw, and the body is then read as UTF-8.
				charset = Charset.forName(MimeUtility.javaCharset(name.strip()));
			}
		} catch (RuntimeException | ParseException e) {
			// an unknown or unreadable charset falls back to UTF-8
		}

		return bytes.toString(charset);
	}

	/**
	 * The HTML body as a document of the page's own making: each {@code cid:} reference replaced by the matching inline
	 * picture, else {@code about:blank}, under a {@code Content-Security-Policy} that admits nothing but {@code data:}
	 * images and fonts and inline styles and sends no form, so no request leaves the page.
	 */
	public static String document(String html, Map<String, String> pictures) {
		Matcher m = CID.matcher(html);
		StringBuilder out = new StringBuilder();

		while (m.find()) {
			String picture = pictures.get(m.group(1));

			// quoteReplacement keeps '$' and '\' in the value from being read as group references.
			// An unmatched cid: becomes about:blank, so it points at nothing outside the page.
			m.appendReplacement(out, Matcher.quoteReplacement(picture != null ? picture : "about:blank"));
		}

		m.appendTail(out);

		// The policy blocks scripts, frames, form submission and any remote fetch, allowing only
		// data: images and fonts and inline styles. A refresh is held by the sandbox the viewer
		// serves it under. The base target opens links in a new browsing context.
		return """
				<!DOCTYPE html><html><head><meta charset="utf-8"><meta http-equiv="Content-Security-Policy" \
				content="default-src 'none'; img-src data:; style-src 'unsafe-inline'; font-src data:; form-action 'none'"><base target="_blank">\
				<style>body{font-family:sans-serif;margin:0.75rem;overflow-wrap:anywhere}</style></head><body>"""
				+ out + "</body></html>";
	}

}
