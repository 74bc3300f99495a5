package com.adobe.mac.core.api.team;

import com.adobe.mac.core.api.AccessDeniedMacException;
import com.adobe.mac.core.api.MacException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Group;

/**
 * Exposes its JCR session and tenant id alongside team lookup. Applying a team to a path gives its
 * role groups their rights there.
 */
public interface TeamManager {
    public Session getSession();

    public String getTenantId();

    /**
     * Creates a team with its groups; the creator's id names the folder of the team's groups.
     */
    public Team createTeam(String creatorId, Collection<TeamMember> members, String name) throws MacException;

    public Team getTeam(String name);

    /**
     * @param group the primary or a role group of the team
     */
    public Team getTeam(Group group);

    public Collection<Team> getAppliedTeams(String path) throws MacException, AccessDeniedMacException;

    /**
     * @return whether the current user may apply a team to the path
     */
    public boolean canApplyTeam(String path);

    public boolean apply(Team team, String path) throws MacException, AccessDeniedMacException;

    public void deleteTeam(Team team);

    public Set<Role> getRoles();

    public Role getRole(String id);

    /**
     * Pairs each user id with the role of the same index.
     */
    public Collection<TeamMember> createTeamMemberList(String[] userIds, String[] roleIds) throws MacException;

    public Collection<TeamMember> createTeamMemberList(List<String> userIds, List<String> roleIds) throws MacException;

}
