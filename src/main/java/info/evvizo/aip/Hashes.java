package info.evvizo.aip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The representation and display of fixity values, together with the
 * recognition of hash-looking tokens in any text.
 *
 * <p>A value is shown with the algorithm that produced it, so presentation
 * never strips the label. A value is quoted in full when it is itself
 * compact and folded otherwise, with the whole still held. A token of 32 to
 * 128 hexadecimal digits is recognised even when it names no algorithm.
 */
public final class Hashes {

	/** A case-insensitive hash algorithm name: the digest families and CRCs
	 * that are recognised. */
	private static final String ALGORITHM =
			"(?:sha3-(?:224|256|384|512)|sha-?(?:1|224|256|384|512)|md5"
					+ "|blake2[bs](?:-\\d{3})?|blake3|crc32c?|xxh(?:32|64|128))";

	/** A hash as it appears in running text: a token of hexadecimal digits,
	 * optionally preceded by an algorithm label and a colon, equals sign or
	 * whitespace. */
	private static final Pattern IN_TEXT = Pattern.compile("(?i)(?:(?<![\\w/#.-])("
			+ ALGORITHM + ")(?::|=|\\s)\\s?|(?<![\\w/#.:=-]))([0-9a-f]{32,128})(?![\\w/-])");

	/** The SHA family, written with or without a dash. */
	private static final Pattern SHA = Pattern.compile("(?i)sha-?(1|224|256|384|512)");

	/** A value given in no more digits than this is quoted in full. */
	public static final int WHOLE = 12;
	/** A folded value keeps this many leading characters beside the tail. */
	public static final int HEAD = 8;
	/** The trailing characters kept beside the head of a folded value. */
	public static final int TAIL = 6;
	/** What is shown between the two parts of a folded value. */
	public static final String ELLIPSIS = "\u2026";

	/**
	 * A hash claim: an algorithm and the value it produced. The algorithm may
	 * be absent (a bare value), which is held so the value is still rendered.
	 */
	public record Hash(String algorithm, String value) {
		public Hash {
			// A null value becomes the empty string and a blank algorithm becomes null. That way
			// prefix() and algorithmName() return null and shown() and full() write the bare value
			// with no label.
			value = value == null ? "" : value.strip();
			algorithm = algorithm == null || algorithm.isBlank() ? null : algorithm.strip();
		}

		/** The value without colons or whitespace. */
		public String digits() {
			// Colons and whitespace are spelling, not digits. "ab:cd ef" yields "abcdef", and
			// every length test and comparison works on this form.
			return value.replaceAll("[:\\s]", "");
		}

		/** Whether the value is given whole rather than folded. */
		public boolean whole() {
			// The digit count decides, not the written length. Twelve hex digits written as six
			// colon-separated pairs are still quoted whole.
			return digits().length() <= WHOLE;
		}

		/** The leading characters a folded value keeps. */
		public String head() {
			var d = digits();
			return d.substring(0, Math.min(HEAD, d.length()));
		}

		/** The trailing characters a folded value keeps. */
		public String tail() {
			var d = digits();
			// Math.max keeps the start index non-negative, so a value shorter than TAIL comes back
			// entire. A folded 64-digit value shows 8 + 1 + 6 = 15 characters.
			return d.substring(Math.max(0, d.length() - TAIL));
		}

		/** The algorithm as written before a value — lower-case, the SHA
		 * family without its dash. */
		public String prefix() {
			var a = local(algorithm);
			if (a == null) return null;
			var m = SHA.matcher(a);
			// matches() needs the whole name to fit, so "SHA-256" and "sha256" both give "sha256".
			// "sha3-256" does not fit the SHA pattern and is only lower-cased.
			return m.matches() ? "sha" + m.group(1) : a.toLowerCase(Locale.ROOT);
		}

		/** The algorithm as a name — upper-case, the SHA family dashed. */
		public String algorithmName() {
			var a = local(algorithm);
			if (a == null) return null;
			var m = SHA.matcher(a);
			return m.matches() ? "SHA-" + m.group(1) : a.toUpperCase(Locale.ROOT);
		}

		/** The value as it is shown: whole when compact, folded otherwise,
		 * with the algorithm written before it. */
		public String shown() {
			var p = prefix();
			// The folded form is cut from digits(), so colons and spaces in the value drop out of
			// it. The whole form keeps the value exactly as written.
			var v = whole() ? value : head() + ELLIPSIS + tail();
			return p == null ? v : p + ":" + v;
		}

		/** The value in full, label and all, for copying or citation. */
		public String full() {
			var p = prefix();
			return p == null ? value : p + ":" + value;
		}

		/** Whether this is the same digest as another, whatever the
		 * spelling: case, colons, spacing and the algorithm label are
		 * wording, not value. */
		public boolean sameValue(Hash other) {
			// The algorithm label is ignored, so two claims with equal digits under different
			// labels count as the same value. A null other is never equal.
			return other != null && digits().equalsIgnoreCase(other.digits());
		}

		/** The algorithm's local name after any final '/' or '#', or null. */
		private static String local(String algorithm) {
			if (algorithm == null) return null;
			// lastIndexOf gives -1 when there is neither separator, and adding 1 gives 0, so a
			// plain name is kept entire. A label ending in '/' or '#' leaves a blank name and is
			// treated as absent.
			var a = algorithm.substring(
					Math.max(algorithm.lastIndexOf('/'), algorithm.lastIndexOf('#')) + 1);
			return a.isBlank() ? null : a;
		}
	}

	/** A Hash claim.
	 * @param algorithm as given (may be a name, an IRI, or absent)
	 * @param value the digest, any spacing or case
	 * @return the hash claim */
	public static Hash hash(String algorithm, String value) {
		return new Hash(algorithm, value);
	}

	/** Whether any part of a text is a Hash piece.
	 * @param text the text
	 * @return whether it names a Hash */
	public static boolean hasHash(String text) {
		return text != null && IN_TEXT.matcher(text).find();
	}

	/** A Part in running text: either literal spans or a recognised Hash.
	 * @param text the literal text, null for a hash piece
	 * @param hash the recognised hash, null for literal text */
	public record Part(String text, Hash hash) {}

	/** Split text into literal spans and hash claims, so a caller can HTML-
	 * escape the spans while rendering each claim — the label and value kept
	 * together.
	 * @param text the running text
	 * @return its parts */
	public static List<Part> split(String text) {
		var out = new ArrayList<Part>();
		if (text == null || text.isEmpty()) {
			return out;
		}
		// The lookbehinds and lookahead keep hex runs inside words, paths, IRIs and fragments from
		// being taken as hashes. A labelled match keeps its label with the digits.
		var m = IN_TEXT.matcher(text);
		var at = 0;
		while (m.find()) {
			// No empty literal span is added, so two adjacent hashes give two hash parts with
			// nothing between them.
			if (m.start() > at) out.add(new Part(text.substring(at, m.start()), null));
			// Group 1 is null when the token carries no label, and the claim then holds no
			// algorithm.
			out.add(new Part(null, hash(m.group(1), m.group(2))));
			at = m.end();
		}
		if (at < text.length()) out.add(new Part(text.substring(at), null));
		return out;
	}

	/**
	 * Two hash claims and whether they are taken to match.
	 * @param first  a hash claim
	 * @param second  a hash claim
	 * @param matches whether the claims match
	 */
	public record Pair(Hash first, Hash second, boolean matches) {}

	/**
	 * A {@link Pair} from two claims, matching exactly when their values are
	 * equal under {@link Hash#sameValue}.
	 * @param algorithm algorithm of the first claim
	 * @param first value of the first claim
	 * @param secondAlgorithm algorithm of the second claim
	 * @param second value of the second claim
	 * @return the pair, matching only when stated values are equal
	 */
	public static Pair pairOf(String algorithm, String first, String secondAlgorithm, String second) {
		var a = hash(algorithm, first);
		var b = hash(secondAlgorithm, second);
		return new Pair(a, b, a.sameValue(b));
	}

	/** HTML for text in which every hash claim is rendered as a code element
	 * (whole values) or a folded details element carrying the full value, and
	 * all other text is escaped. The label gives the screen-reader text of a
	 * folded hash. */
	public static String html(String text, Function<Hash, String> label) {
		var sb = new StringBuilder();
		for (var p : split(text)) {
			if (p.hash() == null) sb.append(escape(p.text()));
			else if (p.hash().whole()) sb.append("<code class=\"hash\">")
					.append(escape(p.hash().shown())).append("</code>");
			else {
				var h = p.hash();
				// The full value goes into both the title and the expanded element, so folding
				// never loses digits from the page. label is only called for folded claims and
				// must not return null, because escape would then throw.
				sb.append("<details class=\"hash\"><summary title=\"").append(escape(h.value()))
						.append("\"><code aria-hidden=\"true\">").append(escape(h.shown()))
						.append("</code><span class=\"visually-hidden\">").append(escape(label.apply(h)))
						.append("</span></summary><code class=\"hash-full\">").append(escape(h.value()))
						.append("</code></details>");
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		// '&' is replaced first; otherwise the entities produced by the later replacements would
		// themselves be re-escaped. '"' is escaped because values are written into a double-quoted
		// title attribute.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * The stylesheet the elements produced by
	 * {@link #html(String, Function)} need: the folded summary, the full
	 * value, and the visually hidden label.
	 */
	public static final String HTML_STYLE =
			"details.hash{display:inline-block;vertical-align:top;max-width:100%}"
			+ "details.hash>summary{cursor:pointer}"
			+ ".hash-full{display:block;overflow-wrap:anywhere}"
			+ ".visually-hidden{position:absolute;width:1px;height:1px;overflow:hidden;clip-path:inset(50%);white-space:nowrap}";

	/* Instance forms that delegate to the static helpers. */

	public Hash of(String algorithm, String value) { return hash(algorithm, value); }

	public List<Part> parts(String text) {
		return split(text);
	}

	public boolean holds(String text) {
		return hasHash(text);
	}

	public Pair compare(String algorithm, String first, String secondAlgorithm, String second) {
		return pairOf(algorithm, first, secondAlgorithm, second);
	}

	public Pair compared(String algorithm, String first, String secondAlgorithm, String second, boolean matches) {
		// The match flag is taken as given and not computed with sameValue, unlike compare.
		return new Pair(new Hash(algorithm, first), new Hash(secondAlgorithm, second), matches);
	}
}
