package com.adobe.mac.core.impl;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;
import com.adobe.mac.core.MacConfig;

import java.util.Map;

import org.apache.sling.commons.osgi.OsgiUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MAC configuration.
 */
public class MacConfigImpl implements MacConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(MacConfigImpl.class);
    private static final String USE_UBER_LIBRARIES = "mac.config.uberlib";
    private static final String MAC_API_JS_URL = "mac.config.api.js.url";
    private static final String MAC_SITECAT_HOST_DEFAULT = "beta-a.omniture.com";
    private static final String MAC_SITECAT_HOST = "mac.config.sitecat.host";
    private static final String MAC_RENGA_ENDPOINT_DEFAULT = "https://gateway.example/account/amfgateway2";
    private static final String MAC_RENGA_ENDPOINT = "mac.config.renga.endpoint";
    private static final String MAC_RENGA_ADMIN_TOKEN_DEFAULT = "YOUR_RENGA_ADMIN_TOKEN";
    private static final String MAC_RENGA_ADMIN_TOKEN = "mac.config.renga.admintoken";
    private static final String MAC_IMS_ORG_ID_DEFAULT = "YOUR_IMS_ORG_ID@AdobeOrg";
    private static final String MAC_IMS_ORG_ID = "mac.config.ims.organization";
    private CryptoSupport cryptoSupport;
    private boolean useUberLibraries;
    private String macApiJsUrl;
    private String siteCatHost;
    private String siteCatHostReplace;
    private String rengaEndpoint;
    private String rengaAdminToken;
    private String imgOrgId;


    /**
     * Reads the configuration. Missing values fall back to the defaults above, and the API script
     * URL falls back to null. cryptoSupport must already be bound when this runs.
     */
    protected void activate(Map<String, Object> properties) {
        this.macApiJsUrl = OsgiUtil.toString(properties.get(MAC_API_JS_URL), null);
        this.useUberLibraries = OsgiUtil.toBoolean(properties.get(USE_UBER_LIBRARIES), false);
        this.siteCatHost = OsgiUtil.toString(properties.get(MAC_SITECAT_HOST), MAC_SITECAT_HOST_DEFAULT);
        // Precomputed replacement for makeSiteCatalystURL: host "h.example" gives "://h.example/".
        this.siteCatHostReplace = "://" + siteCatHost + "/";

        this.rengaEndpoint = OsgiUtil.toString(properties.get(MAC_RENGA_ENDPOINT), MAC_RENGA_ENDPOINT_DEFAULT);

        this.rengaAdminToken = OsgiUtil.toString(properties.get(MAC_RENGA_ADMIN_TOKEN), MAC_RENGA_ADMIN_TOKEN_DEFAULT);
        // Only a protected value is decrypted. If decryption fails, the protected form stays in
        // place and is returned by getRengaAdminToken.
        if (rengaAdminToken != null && cryptoSupport.isProtected(rengaAdminToken)) {
            try {
                rengaAdminToken = cryptoSupport.unprotect(rengaAdminToken);
            } catch (CryptoException e) {
                LOGGER.error("Error while decrypting renga admin token:", e);
            }
        }

        this.imgOrgId = OsgiUtil.toString(properties.get(MAC_IMS_ORG_ID), MAC_IMS_ORG_ID_DEFAULT);
    }

    /**
     * Whether to use uber-packages or separate client libraries.
     * @return true if to use uber-clientlibs
     */
    public boolean useUberClientLibraries() { return useUberLibraries; }

    public String getMacApiJsUrl() {
        return macApiJsUrl;
    }

    /**
     * tenantId is ignored, so every tenant gets the same host. The same holds for
     * getIMSOrganizationId.
     */
    public String getSiteCatalystHost(String tenantId) {
        return this.siteCatHost;
    }

    public String makeSiteCatalystURL(String tenantId, String url) {
        return url.replace("://sitecat/", this.siteCatHostReplace);
    }

    public String getRengaEndpoint() {
        return rengaEndpoint;
    }
    public String getRengaAdminToken() { return rengaAdminToken; }
    public String getIMSOrganizationId(String tenantId) {
        return imgOrgId;
    }

    protected void bindCryptoSupport(final CryptoSupport cryptoSupport) {
        this.cryptoSupport =  cryptoSupport;
    }

    protected void unbindCryptoSupport(final CryptoSupport cryptoSupport) {
        if (this.cryptoSupport == cryptoSupport)
            this.cryptoSupport = null;
    }
}
