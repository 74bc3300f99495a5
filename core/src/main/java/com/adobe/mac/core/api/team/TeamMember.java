/*
 * Pairs a user id with an optional message or a set of roles, resolves the id to a repository User
 * or a Person, and turns lists of ids into members and back. Roles default to an empty set, and
 * only the id-and-message constructor sets a message.
 */
package com.adobe.mac.core.api.team;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * A user of a team with the roles the user has in it. equals compares the id and the roles, so a
 * changed role tells two entries for one user apart; hashCode and a set of members go by the id.
 */
public class TeamMember {

    private String id;
    private String message;
    /**
     * Shared immutable empty set until a constructor supplies roles; a null passed to the set
     * constructor is stored as is, and equals handles it.
     */
    private Set<Role> roles = Collections.emptySet();

    public TeamMember(String id) {
        this.id = id;
    }

    public TeamMember(String id, String message) {
        this.id = id;
        this.message = message;
    }

    /**
     * Copies the array into a new HashSet, so repeated roles collapse to one.
     */
    public TeamMember(String id, Role[] roles) {
        this(id, new HashSet<Role>(Arrays.asList(roles)));
    }

    /**
     * Keeps the caller's set itself, so later changes to that set show through getRoles and
     * equals.
     */
    public TeamMember(String id, Set<Role> roles) {
        this.id = id;
        this.roles = roles;
    }

    public String getId() {
        return id;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A missing id yields null; an id naming a group rather than a user fails the cast.
     */
    public User toUser(UserManager userManager) throws RepositoryException {
        return (User) userManager.getAuthorizable(id);
    }

    public Person toPerson(MacHelper macHelper, ResourceResolver resourceResolver) {
        return macHelper.getPerson(resourceResolver, id);
    }

    @Override
    public String toString() {
        // Shows only the id, so members that differ in roles print alike.
        return "TeamMember{" +
                "id='" + id + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TeamMember that = (TeamMember) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return roles != null ? roles.equals(that.roles) : that.roles == null;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which stays consistent with equals because equal members share an
        // id.
        return id != null ? id.hashCode() : 0;
    }

    public static List<TeamMember> of(Collection<String> userIds) {
        // A null input returns the shared empty list, which rejects additions; otherwise the
        // result is a new ArrayList.
        List<TeamMember> teamMembers = Collections.emptyList();
        if (userIds != null) {
            teamMembers = new ArrayList<TeamMember>(userIds.size());
            for(String user : userIds) {
                teamMembers.add(new TeamMember(user));
            }
        }
        return teamMembers;
    }

    public static List<TeamMember> of(String[] ids, String[] messages) {
        List<TeamMember> teamMembers = Collections.emptyList();
        if (ids != null) {
            teamMembers = new ArrayList<TeamMember>(ids.length);
            for(int i=0; i<ids.length; i++) {
                String userId = ids[i];
                // Messages are matched by index and missing ones become null, e.g. ids [a, b, c]
                // with messages [x] give (a, x), (b, null), (c, null).
                String message = (messages != null && i < messages.length) ? messages[i] : null;
                teamMembers.add(new TeamMember(userId, message));
            }
        }
        return teamMembers;
    }

    public static List<String> toIds(Collection<TeamMember> teamMembers) {
        // Keeps input order and duplicates; a null collection yields the shared empty list.
        List<String> ids = Collections.emptyList();
        if (teamMembers != null) {
            ids = new ArrayList<String>(teamMembers.size());
            for (TeamMember teamMember : teamMembers) {
                ids.add(teamMember.getId());
            }
        }
        return ids;
    }

}
