/*
 * Resolves the locale used to localize header responses and wraps the matching resource bundle in
 * an I18n instance. An explicit "lang" request parameter overrides the request's own locale.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.granite.i18n.LocaleUtil;
import com.day.cq.i18n.I18n;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeaderUtils.class);

    public static Locale getLocale(SlingHttpServletRequest request) {
        Locale locale = request.getLocale();

        // Allow language to be passed explicitly as a parameter.
        String language = request.getParameter("lang");

        // A null or empty parameter leaves the request locale in place.
        if (!StringUtils.isEmpty(language)) {
            try {
                locale = LocaleUtil.parseLocale(language);
            } catch (Exception e) {
                // A value that fails to parse is only logged, so the request locale is returned
                // unchanged and the call does not fail.
                LOGGER.warn("Invalid language: " + language);
            }
        }

        return locale;
    }

    public static I18n getI18n(SlingHttpServletRequest request) {
        return new I18n(request.getResourceBundle(getLocale(request)));
    }

}
