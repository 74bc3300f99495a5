/*
 * Only getters are declared, so callers can read settings here but cannot change them; where the
 * values come from is up to the implementation.
 */
package com.adobe.mac.core.api;

/**
 * Configuration values. Several of them are looked up per tenant id.
 */
public interface MacConfig {
    public String getBaseServiceUri();
    public boolean isFeedbackEnabled();
    public String getFeedbackRecipient();
    public String getProductHomeUrl(String tenantId, MarketingProduct product);
    public boolean useUberClientLibraries();
    public String getMacApiJsUrl();
    public String getSiteCatalystHost(String tenantId);
    /**
     * Takes the host as an argument instead of a tenant id, so a host returned by
     * getSiteCatalystHost can be passed in.
     */
    public String makeSiteCatalystURL(String macReportSuite, String host);
    public String getRengaEndpoint();
    public String getRengaAdminToken();
    public String getIMSOrganizationId(String tenantId);
}
