/*
 * Stand-in for the maker's i18n helpers, which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.i18n;

import java.util.Locale;

public final class LocaleUtil {

    private LocaleUtil() {
    }

    /** Parses "fr", "fr_CA" or "fr-CA" into a Locale. */
    public static Locale parseLocale(String code) {
        String[] parts = code.trim().split("[_-]", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
