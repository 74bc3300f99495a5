package com.adobe.mac.core;

import java.util.Collection;
import java.util.Set;

import javax.jcr.Session;

/**
 * Exposes its JCR session and tenant id alongside team lookup.
 */
public interface TeamManager {
    public Session getSession();

    public String getTenantId();

    public Team createTeam(String name, boolean create);

    public Team getTeam(String name);

    public Collection<Team> getAppliedTeams(String path);

    public void deleteTeam(Team team);

    public Set<Role> getRoles();

}
