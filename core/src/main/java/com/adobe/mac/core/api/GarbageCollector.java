package com.adobe.mac.core.api;

/**
 * A garbage collector that, for a given tenant id, deletes all user-initiated interactions stored
 * in HCM. See method documentation for details.
 *
 */
public interface GarbageCollector {

    /**
     * Starts deleting everything starting from a tenant home.
     * @param tenantId Tenant identifier; example: /content/mac/zurich
     */
    public void mark(final String tenantId);
}
