/*
 * Holds the global configuration for this application as an OSGi component. activate copies each
 * configured property into a field, falling back to a default where one is given, unprotects an
 * encrypted admin token through CryptoSupport, and loads per-product URLs from a JSON file in the
 * repository. The getters return those fields unchanged, and the tenant arguments they take are
 * not consulted, so every tenant gets the same values. Link helpers rewrite URLs using the
 * configured values.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;
import com.adobe.mac.core.api.MacConfig;
import com.adobe.mac.core.api.MarketingProduct;
import com.day.text.Text;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true, label = "Adobe MAC Global Configuration")
@Service({MacConfig.class})
@Properties({
        // The leading minus on each sling.auth.requirements entry tells Sling authentication to
        // let those paths through without login, so the API script, share page and icon can be
        // loaded anonymously.
        @Property(name = "service.description", value = "Adobe MAC Global Configuration"),
        @Property(name = "sling.auth.requirements", value = {"-/etc/clientlibs/mac/mac-api.js", "-/etc/clientlibs/mac/mac-api/share.html", "-/favicon.ico"})
})
public class MacConfigImpl implements MacConfig {
    private static final Logger log = LoggerFactory.getLogger(MacConfigImpl.class);

    // prop names
    @Property(label = "Use uber clientlib", boolValue = false)
    private static final String USE_UBER_LIBRARIES = "mac.config.uberlib";

    // No default; while null or empty, makeExternalProductLink does not append the mac_api_js_url
    // parameter.
    @Property(label = "mac-api.js URL", description = "eg. https://localhost:4502/etc/clientlibs/mac/mac-api.js")
    private static final String MAC_API_JS_URL = "mac.config.api.js.url";

    // Default for the external base URL, used both as the property's metatype default and as the
    // fallback in activate.
    private static final String MAC_BASE_SERVICE_HOSTNAME_URI = "http://localhost:4502";
    @Property(label = "External base URL", value = MAC_BASE_SERVICE_HOSTNAME_URI)
    private static final String MAC_BASE_SERVICE_URI = "mac.config.base.service.uri";

    // Fallback endpoint that activate applies when no endpoint is configured.
    private static final String MAC_RENGA_ENDPOINT_DEFAULT = "https://gateway.example/account/amfgateway2";
    @Property(label = "Renga Endpoint URL")
    private static final String MAC_RENGA_ENDPOINT = "mac.config.renga.endpoint";

    // May hold a value protected by CryptoSupport; activate stores its unprotected form.
    @Property(label = "Renga Admin Token")
    private static final String MAC_RENGA_ADMIN_TOKEN = "mac.config.renga.admintoken";

    @Property(label = "Beta feedback enabled", boolValue = false)
    public static final String MAC_FEEDBACK_ENABLED = "mac.config.feedback.enabled";

    @Property(label = "Beta feedback recipient")
    public static final String MAC_FEEDBACK_RECIPIENT = "mac.config.feedback.recipient";

    public static final boolean MAC_AUTO_CREATE_TENANTS_DEFAULT = false;
    // Off by default through MAC_AUTO_CREATE_TENANTS_DEFAULT, which activate also uses as its
    // fallback.
    @Property(label = "Create Tenants on demand", description = "Create Tenants on demand upon user login. The tenant is created locally thus this feature must not be used as is in a distributed setup.", boolValue = MAC_AUTO_CREATE_TENANTS_DEFAULT)
    public static final String MAC_AUTO_CREATE_TENANTS = "mac.config.tenant.autocreate";

    // These three client settings have no defaults, so unset properties read as null.
    @Property
    public static final String MAC_IMS_SERVICE_CLIENT_ID = "mac.config.ims.serviceClient.id";
    @Property
    public static final String MAC_IMS_SERVICE_CLIENT_SECRET = "mac.config.ims.serviceClient.secret";
    @Property
    public static final String MAC_IMS_SERVICE_CLIENT_CODE = "mac.config.ims.serviceClient.code";

    public static final boolean MAC_LINKING_PRODUCT_CONTEXTS_DEFAULT = false;
    @Property(boolValue = false)
    public static final String MAC_LINKING_PRODUCT_CONTEXTS = "mac.config.linking.productContexts";

    public static final boolean MAC_LINKING_MULTIPLE_ORGS_DEFAULT = false;
    @Property(boolValue = false)
    public static final String MAC_LINKING_MULTIPLE_ORGS = "mac.config.linking.multipleOrgs";

    @Property
    public static final String MAC_IMS_ADMIN_UI_URL_PREFIX = "mac.config.ims.adminuiurlprefix";

    // Needed during activate to test and unprotect the admin token, so it must be bound before
    // activation.
    @Reference
    private CryptoSupport cryptoSupport = null;

    // Used only while loadProducts runs inside activate, to open an administrative resolver.
    @Reference
    ResourceResolverFactory resourceResolverFactory = null;

    // config values
    private boolean useUberLibraries;
    private String macApiJsUrl;
    private String baseServiceUri;
    private String rengaEndpoint;
    private String rengaAdminToken;
    private boolean feedbackEnabled;
    private String feedbackRecipient;
    private boolean autoCreateTenant;
    // Replaced as a whole by loadProducts; it stays empty if the products file is missing or
    // unreadable, and then every product URL getter returns null.
    private Map<MarketingProduct, ProductImpl> products = new HashMap<>();
    private String imsServiceClientId;
    private String imsServiceClientSecret;
    private String imsServiceClientCode;
    private String imsAdminUiUrlPrefix;
    private boolean linkingUseProductContexts;
    private boolean linkingAllowMultipleOrgs;

    // Reads every property each time the component is activated. The OsgiUtil conversions return
    // the given default when a value is absent. Products are loaded last; a failure there is only
    // logged and leaves the previous map in place.
    @Activate
    protected void activate(final Map<String, Object> properties) {
        macApiJsUrl = OsgiUtil.toString(properties.get(MAC_API_JS_URL), null);

        baseServiceUri = OsgiUtil.toString(properties.get(MAC_BASE_SERVICE_URI), MAC_BASE_SERVICE_HOSTNAME_URI);

        useUberLibraries = OsgiUtil.toBoolean(properties.get(USE_UBER_LIBRARIES), false);
        // The replacement text for makeSiteCatalystURL is built once here: host "h.example" gives
        // "://h.example/".
        this.siteCatHost = OsgiUtil.toString(properties.get(MAC_SITECAT_HOST), MAC_SITECAT_HOST_DEFAULT);
        this.siteCatHostReplace = "://" + siteCatHost + "/";
        this.imsOrgId = OsgiUtil.toString(properties.get(MAC_IMS_ORG_ID), MAC_IMS_ORG_ID_DEFAULT);

        rengaEndpoint = OsgiUtil.toString(properties.get(MAC_RENGA_ENDPOINT), MAC_RENGA_ENDPOINT_DEFAULT);

        rengaAdminToken = OsgiUtil.toString(properties.get(MAC_RENGA_ADMIN_TOKEN), null);
        // When unprotect fails, the token keeps its protected form and the error is only logged.
        if (rengaAdminToken != null && cryptoSupport.isProtected(rengaAdminToken)) {
            try {
                rengaAdminToken = cryptoSupport.unprotect(rengaAdminToken);
            } catch (CryptoException e) {
                log.error("Error while decrypting renga admin token:", e);
            }
        }

        feedbackEnabled = OsgiUtil.toBoolean(properties.get(MAC_FEEDBACK_ENABLED), false);

        feedbackRecipient = OsgiUtil.toString(properties.get(MAC_FEEDBACK_RECIPIENT), null);

        autoCreateTenant = OsgiUtil.toBoolean(properties.get(MAC_AUTO_CREATE_TENANTS), MAC_AUTO_CREATE_TENANTS_DEFAULT);

        imsServiceClientId = OsgiUtil.toString(properties.get(MAC_IMS_SERVICE_CLIENT_ID), null);
        imsServiceClientSecret = OsgiUtil.toString(properties.get(MAC_IMS_SERVICE_CLIENT_SECRET), null);
        imsServiceClientCode = OsgiUtil.toString(properties.get(MAC_IMS_SERVICE_CLIENT_CODE), null);

        imsAdminUiUrlPrefix = OsgiUtil.toString(properties.get(MAC_IMS_ADMIN_UI_URL_PREFIX), null);

        this.linkingUseProductContexts = OsgiUtil.toBoolean(properties.get(MAC_LINKING_PRODUCT_CONTEXTS), MAC_LINKING_PRODUCT_CONTEXTS_DEFAULT);

        this.linkingAllowMultipleOrgs = OsgiUtil.toBoolean(properties.get(MAC_LINKING_MULTIPLE_ORGS), MAC_LINKING_MULTIPLE_ORGS_DEFAULT);

        loadProducts();
    }

    public boolean useUberClientLibraries() {
        return useUberLibraries;
    }

    public String getMacApiJsUrl() {
        return macApiJsUrl;
    }

    @Override
    public String getBaseServiceUri() {
        return baseServiceUri;
    }

    public String getRengaEndpoint() {
        return rengaEndpoint;
    }

    public String getRengaAdminToken() {
        return rengaAdminToken;
    }

    @Override
    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    @Override
    public String getFeedbackRecipient() {
        return feedbackRecipient;
    }

    public boolean isAutoCreateTenants() {
        return autoCreateTenant;
    }

    // Returns null when the product has no entry in the loaded file; a listed product without a
    // homeUrl key yields an empty string, because loadProducts uses optString.
    @Override
    public String getProductHomeUrl(final String tenantId, final MarketingProduct product) {
        ProductImpl p = products.get(product);
        return p == null ? null : p.homeUrl;
    }

    public String getProductApiUrl(final String tenantId, final MarketingProduct product) {
        ProductImpl p = products.get(product);
        return p == null ? null : p.apiUrl;
    }

    @Nullable
    public String getProductLaunchUrl(final String tenantId, final MarketingProduct product) {
        ProductImpl p = products.get(product);
        return p == null ? null : p.launchUrl;
    }

    public String makeExternalProductLink(final String url) {
        // relative URLs are returned unchanged
        if (url == null || url.length() == 0 || url.charAt(0) == '/') {
            return url;
        }

        try {
            URI uri = new URI(url);
            StringBuilder q = new StringBuilder(uri.getRawQuery() == null ? "" : uri.getRawQuery());

            if (q.length() > 0) {
                q.append("&");
            }

            q.append("IMS=1&ims=1");

            if ((macApiJsUrl != null) && (macApiJsUrl.length() > 0)) {
                q.append("&");
                q.append("mac_api_js_url=");
                // The script URL is escaped so it can sit as a single value inside the surrounding
                // query.
                q.append(Text.escape(macApiJsUrl));
            }

            // The query is already escaped, so it is added to the link as it is.
            String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
            // The five-argument constructor rebuilds the link without query or fragment; the
            // escaped query and raw fragment are then appended as text and the result is parsed
            // again, which throws if the combined string is not a valid URI.
            uri = new URI(new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null) + "?" + q + fragment);

            return uri.toString();
        } catch (Exception e) {
            log.error("error while generating uri.", e);
            return url;
        }
    }

    // The given url is returned only when tenantId is null or empty; otherwise it is ignored and
    // the result depends on the tenant alone, e.g. tenant "acme" gives "/content/mac/acme/target".
    public String makeBullseyeURL(final String tenantId, final String url) {
        if (tenantId == null || tenantId.length() <= 0) {
            return url;
        }

        StringBuilder bullseyeURL = new StringBuilder();
        bullseyeURL.append("/content/mac/").append(tenantId).append("/target");
        return bullseyeURL.toString();
    }

    public String getIMSServiceClientId() {
        return imsServiceClientId;
    }

    public String getIMSServiceClientSecret() {
        return imsServiceClientSecret;
    }

    public String getIMSServiceClientCode() {
        return imsServiceClientCode;
    }

    public boolean isLinkingUseProductContexts() {
        return linkingUseProductContexts;
    }

    public boolean isLinkingAllowMultipleOrgs() {
        return linkingAllowMultipleOrgs;
    }

    public String getIMSAdminUIURLPrefix() {
        return imsAdminUiUrlPrefix;
    }

    // Reads the JSON object stored as the binary data of /etc/mac/products.json, expecting one key
    // per MarketingProduct constant with homeUrl, apiUrl and launchUrl members. Entries are
    // collected in a new map and published only after the whole object is parsed, so corrupt JSON,
    // a key whose value is not an object, or a login failure keeps the previous map. A missing
    // file logs an error and changes nothing. The resolver is closed on every path.
    private void loadProducts() {
        ResourceResolver resolver = null;

        try {
            resolver = resourceResolverFactory.getAdministrativeResourceResolver(null);

            Resource file = resolver.getResource("/etc/mac/products.json/jcr:content/jcr:data");

            if (file == null) {
                log.error("Unable to load products file.");
                return;
            }

            Map<MarketingProduct, ProductImpl> newProducts = new HashMap<>();
            JSONObject obj = new JSONObject(file.adaptTo(String.class));
            JSONArray names = obj.names();

            // names() is null for an empty object
            for (int i = 0; names != null && i < names.length(); ++i) {
                String name = names.getString(i);

                try {
                    // valueOf is case-sensitive and throws IllegalArgumentException for unknown
                    // names; this is caught below so only that entry is skipped.
                    MarketingProduct productKey = MarketingProduct.valueOf(name);
                    JSONObject pObj = obj.getJSONObject(name);

                    ProductImpl product = new ProductImpl(pObj.optString("homeUrl"), pObj.optString("apiUrl"), pObj.optString("launchUrl"));

                    newProducts.put(productKey, product);
                } catch (IllegalArgumentException e) {
                    log.error("Illegal product name: " + name);
                }
            }

            products = newProducts;
        } catch (JSONException e) {
            log.error("The products file is corrupt.", e);
        } catch (LoginException e) {
            log.error("Error while loading products file", e);
        } finally {
            if (resolver != null) {
                resolver.close();
            }

        }
    }

    protected void bindCryptoSupport(CryptoSupport cryptoSupport) {
        this.cryptoSupport = cryptoSupport;
    }

    protected void unbindCryptoSupport(CryptoSupport cryptoSupport) {
        if (this.cryptoSupport == cryptoSupport) {
            this.cryptoSupport = null;
        }
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }

    }

    // Immutable URL triple for one product; its fields are empty strings where the JSON omits a
    // member.
    private static final class ProductImpl {
        private final String homeUrl;
        private final String apiUrl;
        private final String launchUrl;

        private ProductImpl(final String homeUrl, final String apiUrl, final String launchUrl) {
            this.homeUrl = homeUrl;
            this.apiUrl = apiUrl;
            this.launchUrl = launchUrl;
        }
    }

    // These defaults and keys for the host and organization settings carry no @Property
    // annotation, so they are absent from the generated metatype but still read in activate.
    private static final String MAC_SITECAT_HOST_DEFAULT = "beta-a.omniture.com";

    private static final String MAC_SITECAT_HOST = "mac.config.sitecat.host";

    private static final String MAC_IMS_ORG_ID_DEFAULT = "YOUR_IMS_ORG_ID@AdobeOrg";

    private static final String MAC_IMS_ORG_ID = "mac.config.ims.organization";

    private String siteCatHost;

    private String siteCatHostReplace;

    private String imsOrgId;

    // Returns the same host for every tenant; tenantId is not consulted.
    public String getSiteCatalystHost(String tenantId) {
        return this.siteCatHost;
    }

    public String makeSiteCatalystURL(String tenantId, String url) {
        return url.replace("://sitecat/", this.siteCatHostReplace);
    }

    // Returns the configured organization id, or its default, regardless of tenantId.
    public String getIMSOrganizationId(String tenantId) {
        return imsOrgId;
    }
}
