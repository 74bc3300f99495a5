package com.adobe.mac.core.api.accountsupport;

import com.adobe.mac.core.api.MacException;

/**
 * Optional service that links identity organizations to tenants.
 */
public interface AccountLinkingHelper {

    /**
     * @return the tenant linked to the organization
     */
    public String getTenantId(String imsOrgId) throws MacException;
}
