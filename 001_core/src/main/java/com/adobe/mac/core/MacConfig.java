package com.adobe.mac.core;

/**
 * Configuration values. Several of them are looked up per tenant id.
 */
public interface MacConfig {
    public boolean useUberClientLibraries();
    public String getMacApiJsUrl();
    public String getSiteCatalystHost(String tenantId);
    public String makeSiteCatalystURL(String macReportSuite, String host);
    public String getRengaEndpoint();
    public String getRengaAdminToken();
    public String getIMSOrganizationId(String tenantId);
}
