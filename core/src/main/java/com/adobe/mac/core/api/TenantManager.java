/*
 * Creates and removes tenant homes, and creates user homes inside a tenant home.
 */
package com.adobe.mac.core.api;

public interface TenantManager {

    public String createTenantHome(String parentPath, String tenantId);

    public void removeTenantHome(String tenantId);

    public String createUserHome(String tenantHome, String userId);

}
