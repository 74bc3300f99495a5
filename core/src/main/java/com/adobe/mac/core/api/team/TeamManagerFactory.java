package com.adobe.mac.core.api.team;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Creates the team manager of a tenant working through the given resolver.
 */
public interface TeamManagerFactory {

    /**
     * @return the team manager, or null if it could not be created
     */
    public TeamManager createTeamManager(ResourceResolver resolver, String tenantId);
}
