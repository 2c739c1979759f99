package info.evvizo.aip;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The one place that knows the addresses of PRONOM format registry entries.
 *
 * <p>An entry is addressed by its PUID (a {@code fmt/}, {@code chr/},
 * {@code sfw/} or {@code dev/} number, optionally with an {@code x-}
 * prefix) under {@link #BASE}. Addresses of the older form
 * {@code nationalarchives.gov.uk/pronom/PUID} are recognised as well and can
 * be rewritten to the current address.
 */
public final class Pronom {

	/** The registry's current address. */
	public static final String BASE = "https://pronom.nationalarchives.gov.uk/";

	/** A registry identifier: one of the identifier classes, a slash, and a
	 * number. */
	private static final Pattern PUID = Pattern.compile(
			"(?i)(fmt|x-fmt|chr|x-chr|sfw|x-sfw|dev|x-dev)/[0-9]+");

	/** A link to a registry entry in either of its spellings: a PUID directly
	 * under the current host, or a .../pronom/PUID address on the older
	 * one. */
	private static final Pattern LINK = Pattern.compile(
			"(?i)^https?://(?:pronom\\.nationalarchives\\.gov\\.uk"
					+ "|www\\.nationalarchives\\.gov\\.uk/pronom|nationalarchives\\.gov\\.uk/pronom)/"
					+ "((?:fmt|x-fmt|chr|x-chr|sfw|x-sfw|dev|x-dev)/[0-9]+)/?$");

	private Pronom() {
		// No instances.
	}

	/**
	 * Whether a token is a registry identifier.
	 * @param puid  the token
	 * @return whether it is a PUID
	 */
	public static boolean isPuid(String puid) {
		// Surrounding whitespace is ignored and the whole token must match, in any case.
		return puid != null && PUID.matcher(puid.strip()).matches();
	}

	/**
	 * The address the registry serves an entry at, from its identifier.
	 * @param puid  a registry identifier
	 * @return the entry's address
	 */
	public static String link(String puid) {
		// The identifier is not checked here, and a null argument throws. "FMT/43" gives BASE +
		// "fmt/43".
		return BASE + puid.strip().toLowerCase(Locale.ROOT);
	}

	/**
	 * The identifier an address names, in whichever shape of address names it.
	 * @param url  the address as stored
	 * @return the identifier, or null when the address is not the registry's
	 */
	public static String puidOf(String url) {
		if (url == null) return null;
		var m = LINK.matcher(url.strip());
		// The identifier comes back in lower case whichever host form matched, with any trailing
		// slash dropped.
		return m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : null;
	}

	/**
	 * An address for a format, whatever it was stored as. Registry addresses
	 * are rewritten to the current address; anything that is not a registry
	 * entry's address is returned unchanged.
	 * @param url  the address as stored
	 * @return the address to link to
	 */
	public static String current(String url) {
		var puid = puidOf(url);
		// An address that names no registry entry, including null, is returned as it was passed.
		return puid == null ? url : link(puid);
	}

	/**
	 * Whether an address names a registry entry but does not start with the
	 * current address.
	 * @param url  the stored address
	 * @return whether it is a registry address not in the current form
	 */
	public static boolean oldForm(String url) {
		// url is non-null here because puidOf returned an identifier. The prefix test is
		// case-sensitive on the unstripped address, so upper-case schemes and leading spaces count
		// as the older form.
		return puidOf(url) != null && !url.startsWith(BASE);
	}
}
