/*
 * Checks that every translated catalogue keeps pace with the English one the code falls back to.
 * For each language after the first in ChecklistText.LANGUAGES, the first test loads the two
 * .properties families as UTF-8 and compares each English key's line for presence, argument
 * indexes and apostrophe quoting. The second test reads the conformance JSON files and requires a
 * non-blank requirement for every English component and item id. All files come through the class
 * loader, and a missing one fails with its name.
 */
package info.evvizo.aip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.evvizo.aip.check.ChecklistText;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Each language's three catalogues against the English ones the code falls back to. */
class CataloguesTest {

    /**
     * Captures only the index after an opening brace, so "{0}" and "{0,number}" both yield "0";
     * format types and styles are not compared.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\\{(\\d+)");

    /**
     * Asserting here makes a missing catalogue fail with the resource name rather than a
     * NullPointerException inside the reader; the caller closes the stream.
     */
    private static InputStream resource(String name) {
        InputStream in = CataloguesTest.class.getClassLoader().getResourceAsStream(name);
        assertNotNull(in, name + " is missing");
        return in;
    }

    /**
     * Loading through a UTF-8 reader rather than Properties.load(InputStream), which reads
     * ISO-8859-1, lets the catalogues hold non-Latin text as written.
     */
    private static Properties properties(String name) throws IOException {
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(resource(name), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /**
     * A TreeSet ignores order and repeats, so "{1} of {0}, {0}" and "{0} {1}" both give [0, 1].
     */
    private static Set<String> arguments(String pattern) {
        Set<String> out = new TreeSet<>();
        for (Matcher m = ARGUMENT.matcher(pattern); m.find(); ) out.add(m.group(1));
        return out;
    }

    private static long apostrophes(String s) {
        return s.chars().filter(c -> c == '\'').count();
    }

    /**
     * Every English key but the {@code language.*} names, with the English line's arguments; a line
     * with arguments parses, and shows each doubled apostrophe once, with counts of one and many; a
     * line without them, shown as written, has its apostrophes single.
     */
    @Test
    void everyLanguageHoldsEveryEnglishLineWithItsArguments() throws IOException {
        for (String family : new String[] { "info/evvizo/aip/check/messages", "viewer/messages" }) {
            Properties english = properties(family + ".properties");
            // Index 0 is skipped because it is the English base the other languages are measured
            // against.
            for (String language : ChecklistText.LANGUAGES.subList(1, ChecklistText.LANGUAGES.size())) {
                String file = family + "_" + language + ".properties";
                Properties translated = properties(file);
                for (String key : english.stringPropertyNames()) {
                    // The language.* names are not required in every translation.
                    if (key.startsWith("language.")) continue;
                    String line = translated.getProperty(key);
                    assertNotNull(line, file + " lacks " + key);
                    assertEquals(arguments(english.getProperty(key)), arguments(line), file + ": " + key);
                    // Only a line containing "{0" is run through MessageFormat; any other is
                    // printed as written, so a doubled apostrophe there would show doubled. A line
                    // using {1} but not {0} also takes this branch.
                    if (!line.contains("{0")) {
                        assertFalse(line.contains("''"), file + ": " + key + " is shown as written");
                        continue;
                    }
                    // Formatting with 1 and with 3 exercises both the singular and plural sides of
                    // a choice pattern. Six arguments fill indexes 0 to 5; a higher index stays as
                    // a literal "{n}" and trips the second assertion.
                    for (int n : new int[] { 1, 3 }) {
                        Object[] args = new Object[6];
                        Arrays.fill(args, n);
                        String shown = new MessageFormat(line, Locale.forLanguageTag(language)).format(args);
                        // Each doubled apostrophe prints as one, so the pattern holds twice the
                        // shown count: "l''ami" has 2 and shows "l'ami" with 1. A lone apostrophe
                        // starts quoted text and disappears, which breaks the equality.
                        assertEquals(apostrophes(line), 2 * apostrophes(shown), file + ": " + key + " shows " + shown);
                        assertFalse(shown.contains("{"), file + ": " + key + " shows " + shown);
                    }
                }
            }
        }
    }

    /** The requirement sentences: each English one, translated and not blank. */
    @Test
    void everyLanguageStatesEveryRequirement() throws IOException {
        ObjectMapper json = new ObjectMapper();
        JsonNode english = json.readTree(resource("conformance/text_en.json"));
        for (String language : ChecklistText.LANGUAGES.subList(1, ChecklistText.LANGUAGES.size())) {
            JsonNode translated = json.readTree(resource("conformance/text_" + language + ".json"));
            // path() yields a missing node instead of null, so an absent group, id or requirement
            // reads as "" and fails with the language and id.
            for (String group : new String[] { "components", "items" })
                english.path(group).fieldNames().forEachRemaining(id -> assertTrue(
                        translated.path(group).path(id).path("requirement").asText().strip().length() > 0,
                        language + ": " + group + "." + id));
        }
    }
}
