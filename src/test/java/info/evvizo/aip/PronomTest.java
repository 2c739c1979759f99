/*
 * Tests PUID recognition and PRONOM addresses: trimming and case in input, building the current
 * link, pulling the PUID out of an old-form address and rewriting it, and leaving unrelated
 * addresses unchanged with no PUID.
 */
package info.evvizo.aip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PronomTest {

    @Test
    void readsPuidsAndRewritesOldAddressesToTheCurrentOne() {
        assertTrue(Pronom.isPuid(" x-fmt/18 "));
        // A prefix with no number after the slash is not a PUID.
        assertFalse(Pronom.isPuid("fmt/"));
        // The upper-case input comes back lower-cased in the link.
        assertEquals("https://pronom.nationalarchives.gov.uk/fmt/43", Pronom.link("FMT/43"));
        String old = "http://www.nationalarchives.gov.uk/pronom/fmt/43/";
        assertEquals("fmt/43", Pronom.puidOf(old));
        assertTrue(Pronom.oldForm(old));
        assertEquals("https://pronom.nationalarchives.gov.uk/fmt/43", Pronom.current(old));
        assertFalse(Pronom.oldForm(Pronom.current(old)));
        assertNull(Pronom.puidOf("https://example.org/fmt/43"));
        assertEquals("https://example.org/fmt/43", Pronom.current("https://example.org/fmt/43"));
    }
}
