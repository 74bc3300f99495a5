/*
 * Stand-in for the maker's i18n API (translates through a resource bundle), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18n {

    private final ResourceBundle bundle;

    public I18n(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String get(String text) {
        return get(text, null);
    }

    /**
     * The translation of text (the text itself when the bundle has none), with {0}, {1} ...
     * filled from args. The comment only helps translators.
     */
    public String get(String text, String comment, Object... args) {
        String message = text;
        if (bundle != null) {
            try {
                message = bundle.getString(text);
            } catch (MissingResourceException e) {
                message = text;
            }
        }
        return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
