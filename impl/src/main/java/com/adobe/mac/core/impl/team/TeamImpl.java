/*
 * Represents one team by id and repository path, handing group lookup and membership changes to
 * the TeamManagerImpl that created it. The display name is either given at construction or read
 * lazily from the jcr:title of the group returned for a null role, then cached. Repository errors
 * during lookups are logged and become null, an empty map or the id, while membership changes let
 * the manager's MacException through.
 */
package com.adobe.mac.core.impl.team;

import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.team.Role;
import com.adobe.mac.core.api.team.Team;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamMember;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.jackrabbit.api.security.user.Group;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamImpl implements Team {

    private static final Logger log = LoggerFactory.getLogger(TeamImpl.class);

    private final TeamManagerImpl teamMgr;
    private final String id;
    private final String teamPath;
    /**
     * Not final, because getName fills it lazily when the three-argument constructor was used.
     */
    private String name;

    public TeamImpl(TeamManagerImpl teamMgr, String id, String teamPath) {
        this.teamMgr = teamMgr;
        this.id = id;
        this.teamPath = teamPath;
    }

    public TeamImpl(TeamManagerImpl teamMgr, String id, String teamPath, String name) {
        this(teamMgr, id, teamPath);
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    protected String getTeamPath() {
        return teamPath;
    }

    @Override
    public String getName() {
        // Resolved only once, so later title changes are not seen; falls back to the id when there
        // is no group, the title property is absent or empty, or reading throws.
        if (name == null) {
            try {
                Group primaryGroup = getGroup(null);
                if (primaryGroup != null) {
                    Value[] vs = primaryGroup.getProperty("jcr:title");
                    name = vs != null && vs.length != 0 ? vs[0].getString() : id;
                } else {
                    name = id;
                }
            } catch (RepositoryException e) {
                log.error("error while reading group title", e);
                name = id;
            }
        }
        return name;
    }

    @Override
    public TeamManager getTeamManager() {
        return teamMgr;
    }

    @Override
    public Group getGroup(Role role) {
        return getGroup(role, false);
    }

    @Override
    public Group getGroup(Role role, boolean create) {
        try {
            // Passes null as the first argument together with this team, the role and the create
            // flag; the one-argument overload always sets create to false.
            return teamMgr.getOrCreateRoleGroup(null, this, role, create);
        } catch (RepositoryException e) {
            log.error("Error while retrieving group for role {} and team {}", role != null ? role.getId() : null, id);
            return null;
        }
    }

    @Override
    public Map<String, TeamMember> getMembers() {
        try {
            // Catches any Exception, not only RepositoryException, so callers always receive a
            // map, possibly an empty one.
            return teamMgr.getMembers(this);
        } catch (Exception e) {
            log.error("Error while retrieving team members", e);
            return Collections.emptyMap();
        }
    }

    @Override
    public TeamMember addMember(String userId, Set<Role> roles) throws MacException {
        return teamMgr.addMember(this, userId, roles);
    }

    @Override
    public TeamMember removeMember(String userId) throws MacException {
        return teamMgr.removeMember(this, userId);
    }

    @Override
    public boolean setMembers(Collection<TeamMember> members) throws MacException {
        return teamMgr.setMembers(this, members);
    }

}
