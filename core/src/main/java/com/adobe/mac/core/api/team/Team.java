package com.adobe.mac.core.api.team;

import com.adobe.mac.core.api.MacException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.jackrabbit.api.security.user.Group;

/**
 * A team of a tenant: a primary group holding the members and one group per role. The team is
 * applied to paths through its TeamManager. Member changes go through addMember, removeMember or
 * setMembers.
 */
public interface Team {

    public String getId();

    public String getName();

    public TeamManager getTeamManager();

    /**
     * @param role the role, or null for the primary group
     * @return the group, or null if it does not exist
     */
    public Group getGroup(Role role);

    /**
     * @param create whether a missing group is created
     */
    public Group getGroup(Role role, boolean create);

    /**
     * @return the members by user id
     */
    public Map<String, TeamMember> getMembers();

    public TeamMember addMember(String userID, Set<Role> roles) throws MacException;

    public TeamMember removeMember(String userID) throws MacException;

    public boolean setMembers(Collection<TeamMember> members) throws MacException;
}
