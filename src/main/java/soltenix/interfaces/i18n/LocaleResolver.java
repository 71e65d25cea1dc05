/*
 * Turns a language option such as "fr" or "pt_BR" into a normalised language tag ("fr",
 * "pt-BR"). A value that names no language is rejected.
 */
package soltenix.interfaces.i18n;

import java.util.Locale;

public final class LocaleResolver {
    private LocaleResolver() {}

    public static String resolve(String value) {
        Locale locale = Locale.forLanguageTag(value == null ? "" : value.trim().replace('_', '-'));
        if (locale.getLanguage().isEmpty()) {
            throw new IllegalArgumentException("Unsupported language: " + value);
        }
        return locale.toLanguageTag();
    }
}
