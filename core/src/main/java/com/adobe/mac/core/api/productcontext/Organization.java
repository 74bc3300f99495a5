package com.adobe.mac.core.api.productcontext;

/**
 * An organization of a user and the tenant it is linked to. Organizations sort by name.
 */
public interface Organization extends Comparable<Organization> {

    public String getId();

    public String getName();

    /**
     * @return the tenant of the organization, or null if it has none
     */
    public String getTenantId();
}
