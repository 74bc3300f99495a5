/*
 * Answers GET requests for the help menu with JSON configuration: search settings plus three
 * localized links. The help base URL reuses the request scheme, and a fixed per-language tag drawn
 * from the resolved locale is placed in its path. The "product" parameter is carried into the link
 * queries. Errors are logged and reported through ResponseBuilder instead of the payload.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.mac.core.api.client.ResponseBuilder;
import com.day.cq.i18n.I18n;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns help-related settings.
 */
@SlingServlet(
    resourceTypes = { "mac/components/header/help" },
    extensions = { "json", "jsonp" },
    methods = { "GET" }
)
public class HelpServlet extends SlingSafeMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelpServlet.class);


    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        ResponseBuilder rb = new ResponseBuilder().setAllowedOrigins(ResponseBuilder.ALL_ORIGINS);

        try {
            I18n i18n = HeaderUtils.getI18n(request);

            String scheme = request.getScheme();
            // A missing "product" parameter becomes an empty string, so the links end in
            // "?r=&f=..."; any other value is URL-encoded as UTF-8 before it is concatenated into
            // a query.
            String product = URLEncoder.encode(StringUtils.defaultString(request.getParameter("product")), "UTF-8");
            String lang = getLanguageTag(request);

            String helpBaseUrl = scheme + "://help.example/t2/help";
            String helpUserUrl = helpBaseUrl + "/" + lang + "/home/index.html";
            // The preview URL is fixed to http and keeps the literal "{query}" and "callback=?"
            // markers unfilled in the response.
            String helpSearchPreviewUrl =
                "http://search.example/?tmpl=jsonp&q={query}&callback=?";

            // Search config.
            JSONObject search = new JSONObject();
            // The search entry points at the same localized help home that the links use, with "q"
            // named as its query parameter.
            search
                .put("url", helpUserUrl)
                .put("queryParameter", "q")
                .put("placeholder", i18n.get("Search"))
                .put("previewUrl", helpSearchPreviewUrl)
                .put("noResults", i18n.get("No results found."));
            rb.put("search", search);

            // Link panel.
            JSONArray links = new JSONArray();

            // WhatsNew link
            links.put(new JSONObject()
                .put("url", helpUserUrl + "?r=" + product + "&f=release")
                .put("text", i18n.get("What's New")));

            // Help Home link.
            links.put(new JSONObject()
                .put("url", helpUserUrl + "?r=" + product + "&f=home")
                .put("text", i18n.get("Help Home")));
            //ClientCare link
            links.put(new JSONObject()
                .put("url", "https://support.example/login.php")
                .put("text", i18n.get("ClientCare")));

            // Put it all together.
            rb.put("links", links);
        } catch (Exception e) {
            LOGGER.error("Servlet error: ", e);
            rb.setError(e.getMessage());
        }

        rb.send(request, response);
    }

    // Maps the resolved locale to one of nine fixed tags by language alone, with Chinese also
    // checking the country. The language is lower-cased and the country upper-cased first, so
    // "zh_tw" still matches. For example "zh_TW" gives "zh_TW", "zh_HK" gives "zh_CN", "pt_PT"
    // gives "pt_BR", and an unlisted language such as "it" falls back to "en_US".
    private String getLanguageTag(SlingHttpServletRequest request) {
        Locale locale = HeaderUtils.getLocale(request);

        String language = StringUtils.lowerCase(locale.getLanguage());
        String country = StringUtils.upperCase(locale.getCountry());
        String tag;

        if ("en".equals(language)) {
            tag = "en_US";
        } else if ("de".equals(language)) {
            tag = "de_DE";
        } else if ("es".equals(language)) {
            tag = "es_ES";
        } else if ("fr".equals(language)) {
            tag = "fr_FR";
        } else if ("pt".equals(language)) {
            tag = "pt_BR";
        } else if ("ja".equals(language)) {
            tag = "ja_JP";
        } else if ("ko".equals(language)) {
            tag = "ko_KR";
        } else if ("zh".equals(language)) {
            if ("TW".equals(country)) {
                tag = "zh_TW";
            } else {
                tag = "zh_CN";
            }
        } else {
            tag = "en_US";
        }

        return tag;
    }

}
