package com.adobe.mac.core;

import java.util.Collection;
import java.util.Map;

import org.apache.jackrabbit.api.security.user.Group;

/**
 * apply and remove take a path and a sync flag. Member changes go through addMember, setMember,
 * removeMember or setMembers.
 */
public interface Team {

    public String getName();

    public Group getPrimaryGroup();

    public Map<Role, Group> getGroups();

    public boolean apply(String path, boolean sync);

    public boolean remove(String path, boolean sync);

    public Collection<TeamMember> getMembers();

    public TeamMember addMember(String userID, Role role);

    public TeamMember setMember(TeamMember member);

    public TeamMember removeMember(String userID);

    public boolean setMembers(Collection<TeamMember> members);
}
