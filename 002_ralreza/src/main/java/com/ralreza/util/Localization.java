package com.ralreza.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The locales the product is translated into.
 */
public final class Localization {
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    private static final Localization INSTANCE = new Localization();

    private final Set<Locale> _implementedLocales;

    private Localization() {
        final Set<Locale> locales = new LinkedHashSet<>();
        locales.add(Locale.ENGLISH);
        locales.add(Locale.JAPANESE);
        _implementedLocales = Collections.unmodifiableSet(locales);
    }

    public static Localization getInstance() {
        return INSTANCE;
    }

    public Set<Locale> getImplementedLocales() {
        return _implementedLocales;
    }

    /**
     * Parses a comma separated list of language tags, such as "en,ja", keeping the given order. A
     * null or empty string gives an empty map.
     */
    public static Map<String, Locale> getLocalesFromLanguageTagsString(final String languageTags) {
        final Map<String, Locale> locales = new LinkedHashMap<>();
        if (!StringUtils.isEmpty(languageTags)) {
            for (final String tag : languageTags.split(",")) {
                final String trimmed = tag.trim();
                if (!trimmed.isEmpty()) {
                    locales.put(trimmed, Locale.forLanguageTag(trimmed));
                }
            }
        }
        return locales;
    }
}
