package info.evvizo.aip.viewer;

import info.evvizo.aip.Hashes;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.IExpressionContext;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.linkbuilder.StandardLinkBuilder;
import org.thymeleaf.messageresolver.IMessageResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Thymeleaf rendering for the viewer.
 *
 * <p>Arabic and Dhivehi are written right to left; every other shipped language
 * left to right.
 *
 * <p>Message catalogues are {@code ResourceBundle}s. The default-locale fallback is
 * switched off, so a lookup answers only from the requested language or from the
 * root catalogue {@code viewer/messages}.
 */
final class Templates {

    /** The languages the viewer ships, in the order they appear in the selector. */
    static final List<String> LANGUAGES =
            List.of("en", "ar", "de", "dv", "es", "fr", "it", "ja", "pt", "zh");

    /**
     * Without this control, a language with no catalogue could fall back to the JVM default
     * locale's catalogue instead of the root one.
     */
    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static final Hashes HASHES = new Hashes();

    private final TemplateEngine engine = new TemplateEngine();

    Templates() {
        ClassLoaderTemplateResolver resolver =
                new ClassLoaderTemplateResolver(Templates.class.getClassLoader());
        resolver.setPrefix("templates/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        // Parsed templates are cached and reused across renders.
        resolver.setCacheable(true);
        engine.setTemplateResolver(resolver);
        engine.setMessageResolver(new MessageResolver());
        engine.setLinkBuilder(new StandardLinkBuilder() {
            @Override
            protected String computeContextPath(IExpressionContext context, String base,
                                                 Map<String, Object> parameters) {
                return "";           // relative URLs so a page works from file:// and inside a jar
            }
        });
    }

    /**
     * Render {@code template} for {@code language}.
     *
     * <p>{@code lang}, {@code rtl}, {@code languages}, {@code jsMessages} and the hashing
     * utility {@code hashes} are always in scope and replace same-named entries of
     * {@code variables}, which supplies the rest.
     */
    String render(String template, String language, Map<String, Object> variables) {
        Locale locale = Locale.forLanguageTag(language);
        // A mutable copy, so the fixed entries can replace same-named variables.
        Map<String, Object> all = new LinkedHashMap<>(variables);
        all.put("lang", language);
        all.put("rtl", rtl(language));
        all.put("languages", LANGUAGES);
        // The js.* map is rebuilt on every render from the bundles, which ResourceBundle caches
        // itself.
        all.put("jsMessages", jsMessages(language));
        all.put("hashes", HASHES);
        return engine.process(template, new Context(locale, all));
    }

    /** Whether {@code language} is written right to left. */
    static boolean rtl(String language) {
        // Only an exact match counts, so a tag such as "ar-EG" is treated as left to right.
        return language.equals("ar") || language.equals("dv");
    }

    /**
     * The message {@code key} in {@code language}, formatted with {@code args};
     * the key itself when no catalogue has it.
     */
    static String message(String language, String key, Object... args) {
        String pattern = pattern(language, key);
        if (pattern == null) return key;
        // Arg-less patterns without "{0" are returned raw, so the apostrophe in "don't" survives.
        // Through MessageFormat, a single quote would open a quoted section and disappear.
        return args.length == 0 && !pattern.contains("{0")
                ? pattern
                : new MessageFormat(pattern, Locale.forLanguageTag(language)).format(args);
    }

    /**
     * The pattern for {@code key} in {@code language}, else in the root catalogue
     * {@code viewer/messages}; {@code null} when neither has it.
     */
    private static String pattern(String language, String key) {
        for (Locale l : List.of(Locale.forLanguageTag(language), Locale.ROOT)) {
            try {
                // getString throws MissingResourceException for a missing key, and getBundle
                // throws it for a missing catalogue. Either one moves on to the next locale.
                return ResourceBundle.getBundle("viewer.messages", l, NO_FALLBACK).getString(key);
            } catch (MissingResourceException ignored) {
                // try the next level
            }
        }
        return null;
    }

    /**
     * The {@code js.*} messages in {@code language}, keyed without the prefix.
     */
    private static Map<String, String> jsMessages(String language) {
        Map<String, String> out = new LinkedHashMap<>();
        // Keys come from the root catalogue only. Every js.* key therefore exists there, and each
        // value put below is non-null.
        ResourceBundle english = ResourceBundle.getBundle("viewer.messages", Locale.ROOT, NO_FALLBACK);
        Enumeration<String> keys = english.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // The prefix is stripped, so "js.copy" is published as "copy".
            if (key.startsWith("js.")) out.put(key.substring(3), pattern(language, key));
        }
        return out;
    }

    /**
     * Resolves {@code #{key}} for every template.
     *
     * <p>Returning {@code null} leaves the message absent, so it shows as
     * {@code ??key??} instead of as a blank.
     */
    private static final class MessageResolver implements IMessageResolver {
        @Override
        public String getName() { return "viewer"; }

        @Override
        public Integer getOrder() { return 0; }

        @Override
        public String resolveMessage(ITemplateContext context, Class<?> origin, String key, Object[] args) {
            // Only the primary language subtag is used, so a pt-BR context looks up pt.
            String language = context.getLocale().getLanguage();
            // Returns null rather than the key, so Thymeleaf shows ??key?? for a missing message.
            if (pattern(language, key) == null) return null;
            return message(language, key, args == null ? new Object[0] : args);
        }

        @Override
        public String createAbsentMessageRepresentation(ITemplateContext context, Class<?> origin,
                                                        String key, Object[] args) {
            return "??" + key + "??";
        }
    }
}
