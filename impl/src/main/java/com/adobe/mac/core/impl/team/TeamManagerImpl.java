/*
 * Manages a tenant's teams as repository groups. Each team is a primary group
 * "mac-<tenant>-<teamId>", whose members are the team's users, plus one group per role,
 * "mac-<tenant>-<teamId>-<roleId>"; a user's roles in a team are read back from which role groups
 * they belong to directly. Team creation and membership changes run on an administrative session
 * that is opened and logged out within each call. Applying, revoking and listing teams on a
 * content path work on access control entries through the caller's session. Membership sync
 * compares the stored members with the requested list and adds, changes or removes users to match
 * it.
 */
package com.adobe.mac.core.impl.team;

import com.adobe.mac.core.api.AccessDeniedMacException;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.client.MacUserException;
import com.adobe.mac.core.api.client.UserMsg;
import com.adobe.mac.core.api.team.Role;
import com.adobe.mac.core.api.team.Team;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamMember;
import com.adobe.mac.core.api.util.AclUtil;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.text.Text;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.jcr.AccessDeniedException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.AuthorizableExistsException;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every group id it builds or parses starts with "mac-" and this instance's tenant id, so lookups
 * only resolve groups that follow that naming.
 */
public class TeamManagerImpl implements TeamManager {

    private static final Logger log = LoggerFactory
            .getLogger(TeamManagerImpl.class);

    /**
     * The caller's session: used for group lookups, the team query and all access control reads
     * and writes in apply, revoke and getAppliedTeams.
     */
    private final Session session;

    /**
     * Source of the administrative sessions used for group creation and membership edits; each
     * such session is logged out in a finally block.
     */
    private final SlingRepository repository;

    /**
     * May be null, in which case postUserAddedEvent posts nothing.
     */
    private final EventAdmin eventAdmin;

    private final String tenantId;

    private final UserManager userManager;

    /**
     * Keyed by role id; getRoles(String, Authorizable) maps a role group's id suffix back through
     * this map, so keys must equal the suffixes used in role group ids.
     */
    private final Map<String, Role> roles;

    public TeamManagerImpl(SlingRepository repository,
                           Session session,
                           String tenantId,
                           Map<String, Role> roles,
                           EventAdmin eventAdmin)
            throws RepositoryException {
        this.repository = repository;
        this.session = session;
        this.tenantId = tenantId;
        this.roles = roles;
        // The session must be a JackrabbitSession, otherwise the cast throws ClassCastException
        // from the constructor.
        this.userManager = ((JackrabbitSession) session).getUserManager();
        // Asks the user manager to persist changes made through it right away instead of waiting
        // for an explicit save.
        userManager.autoSave(true);
        this.eventAdmin = eventAdmin;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public Team createTeam(String creatorId, Collection<TeamMember> members, String name) throws MacException {
        Session adminSession = null;
        try {
            // Group and folder creation runs on an administrative session; the finally block logs
            // it out on every path, including thrown exceptions.
            adminSession = repository.loginAdministrative(null);
            UserManager adminUserMgr = ((JackrabbitSession) adminSession).getUserManager();
            adminUserMgr.autoSave(true);

            List<User> owners = new ArrayList<User>();
            // Only members holding the owner role are checked here; each must resolve to a User,
            // and at least one must exist, before anything is written.
            for (TeamMember member : members) {
                if (member.getRoles().contains(DefaultRoleProvider.ROLE_OWNER)) {
                    Authorizable auth = adminUserMgr.getAuthorizable(member.getId());
                    if (!(auth instanceof User)) {
                        throw new MacException("Owner " + member.getId() + " is not a valid user");
                    } else {
                        owners.add((User)auth);
                    }
                }
            }

            if (owners.isEmpty()) {
                throw new MacException("Unable to create team. no owners specified.");
            }

            Authorizable creator = adminUserMgr.getAuthorizable(creatorId);
            if (!(creator instanceof User)) {
                throw new MacException("Unable to create team. no such creator: " + creatorId);
            }
            // Per-creator folder inside the tenant's area, e.g. tenant "t1" and creator "u1" give
            // /home/groups/mac/t1/u1.
            final String creatorPath = String.format("/home/groups/mac/%s/%s", tenantId, creatorId);
            if (!adminSession.nodeExists(creatorPath)) {
                // Creates any missing segments with rep:AuthorizableFolder as both intermediate
                // and leaf type, saving immediately.
                JcrUtil.createPath(creatorPath, "rep:AuthorizableFolder",
                        "rep:AuthorizableFolder", adminSession, true);
            }
            // The creator gets jcr:all on its folder on every call, whether or not the folder
            // already existed.
            AclUtil.setACL(adminSession, creator, creatorPath, true, new String[]{Privilege.JCR_ALL});
            // Hyphens are stripped because group ids are split or matched on '-' elsewhere
            // (getTeam(Group), getTeams, getAppliedTeams); e.g. a valid name "my-team" becomes
            // "myteam".
            final String id = JcrUtil.createValidName(name).replaceAll("-","");
            // -1 means no numeric suffix on the first attempt.
            int c = (-1);
            // Loops until a group is created or a RepositoryException escapes; tracing the
            // counter, the tried ids are "myteam", then "myteam1", then "myteam3", and so on,
            // since each collision adds 2.
            while (true) {
                final String teamId = String.format("%s%s", id, c < 0 ? "": String.valueOf(c));
                // Primary group id; getTeam(String) and getOrCreateRoleGroup rebuild exactly this
                // format from the tenant and team id.
                final String groupId = String.format("mac-%s-%s", tenantId, teamId);
                final String path = String.format("/home/groups/mac/%s/%s/%s",tenantId,creatorId,teamId);
                // Anonymous principal that only supplies the name; createGroup takes it as the new
                // group's id.
                final Principal p = new Principal() {
                    @Override
                    public String getName() {
                        return groupId;
                    }
                };
                Group grp;
                try {
                    // AuthorizableExistsException means the id is already taken, which triggers
                    // the next suffix.
                    grp = adminUserMgr.createGroup(p, path);
                } catch (AuthorizableExistsException e) {
                    c++;
                    c++;
                    continue;
                }
                // The title keeps the unmodified display name, while ids use the cleaned teamId.
                grp.setProperty("jcr:title", adminSession.getValueFactory().createValue(name));
                // Persists the group and its title before members are added.
                adminSession.save();
                TeamImpl team = new TeamImpl(this, teamId, path, name);
                // Uses the same administrative user manager; any non-owner member who does not
                // resolve to a User is skipped with a warning inside setMembers.
                setMembers(adminUserMgr, team, members);
                return team;
            }
        } catch (RepositoryException e) {
            log.error("Error while creating team group.", e);
            throw new MacException("Error while creating team group",e);
        } finally {
            if (adminSession != null) {
                adminSession.logout();
            }
        }
    }

    /**
     * @param uMgr user manager to use, or <code>null</code> for the session's user manager
     * @param team team
     * @param role role
     * @param create if true, the group is created if it does not exist.
     * @throws RepositoryException if checking or creating group
     * @return the group or <code>null</code> if not retrievable/created
     */
    protected Group getOrCreateRoleGroup(UserManager uMgr, TeamImpl team, Role role, boolean create) throws RepositoryException {
        // Falls back to the caller's user manager when none is given.
        UserManager userMgr = uMgr != null ? uMgr : userManager;
        // A null or viewer role maps to the primary group itself, so viewers never get a separate
        // group and the create flag is ignored here; a missing primary group yields null.
        if (role == null || role.equals(DefaultRoleProvider.ROLE_VIEWER)) {
            String groupId = String.format("mac-%s-%s", tenantId, team.getId());
            Authorizable auth = userMgr.getAuthorizable(groupId);
            if (auth instanceof Group) {
                return ((Group) auth);
            } else {
                return null;
            }
        }
        // Role group id, e.g. tenant "t1", team "myteam", role id "r" give "mac-t1-myteam-r".
        final String groupId = String.format("mac-%s-%s-%s", tenantId, team.getId(), role.getId());
        try {
            Authorizable auth = userMgr.getAuthorizable(groupId);
            if (auth == null && create) {
                final Principal p = new Principal() {
                    @Override
                    public String getName() {
                        return groupId;
                    }
                };
                // New role groups are created at the team's path, beside the primary group, and
                // get no title.
                return userMgr.createGroup(p, team.getTeamPath());
            } else if (auth instanceof Group) {
                return  (Group) auth;
            } else {
                log.info("Unable to get group for role {}. No such group {}", role.getId(), groupId);
                return null;
            }
        } catch (RepositoryException e) {
            log.error("Error while retrieving group {}.", groupId, e);
            throw e;
        }
    }

    @Override
    public Team getTeam(String id) {
        // Takes a team id, not a group id; the tenant prefix is added here.
        String groupId = String.format("mac-%s-%s",tenantId, id);
        try {
            Authorizable auth = userManager.getAuthorizable(groupId);
            if (!(auth instanceof Group)) {
                // Missing or non-group ids give null instead of an exception, as do repository
                // errors below.
                log.info("Unable to get team {} for tenant {}. No such group {}", new Object[]{id, tenantId, groupId});
                return null;
            } else {
                // The team path is the group node's path with its last segment dropped.
                return new TeamImpl(this, id, Text.getRelativeParent(auth.getPath(),1));
            }
        } catch (RepositoryException e) {
            log.error("Error while retrieving group {}.",groupId,e);
            return null;
        }
    }

    @Override
    public Team getTeam(Group grp) {
        try {
            final String groupId = grp.getID();
            // Splitting "mac-t1-myteam-r" gives [mac, t1, myteam, r], so role groups resolve to
            // their team as well; segment 2 is always taken as the team id.
            final String[] segs = Text.explode(groupId, '-');
            if (segs.length < 3) {
                return null;
            }
            if (!"mac".equals(segs[0])) {
                return null;
            }
            // A tenant id containing '-' would split into extra segments, so segs[1] would not
            // equal it and null is returned.
            if (!tenantId.equals(segs[1])) {
                return null;
            }
            final String teamId = segs[2];
            log.info("resolved team {} for group {}",teamId, groupId);
            return new TeamImpl(this, teamId, Text.getRelativeParent(grp.getPath(),1));
        } catch (RepositoryException e) {
            log.error("Error while retrieving team for group.",e);
            return null;
        }
    }

    public Collection<Team> getTeams() {
        final List<Team> teams = new ArrayList<Team>();
        try {
            // XPath query for every rep:Group node the caller's session can see in the workspace.
            Query q = session.getWorkspace().getQueryManager().createQuery("/jcr:root//element(*,rep:Group)", "xpath");
            NodeIterator iter = q.execute().getNodes();
            // matches() requires the whole id to fit, so "mac-t1-myteam" is accepted and its role
            // group "mac-t1-myteam-r" is not, giving each team once.
            Pattern pattern = Pattern.compile("mac-"+tenantId+"-([^-]+)");
            while (iter.hasNext()) {
                final String path = iter.nextNode().getPath();
                // Assumes every node found by the query resolves to a Group.
                Group grp = (Group) userManager.getAuthorizableByPath(path);
                Matcher m = pattern.matcher(grp.getID());
                if (m.matches()) {
                    final String teamId = m.group(1);
                    teams.add(new TeamImpl(this, teamId, Text.getRelativeParent(grp.getPath(), 1)));
                }
            }
        } catch (RepositoryException e) {
            // On error the teams collected so far are still sorted and returned.
            log.error("Error while retrieving teams.", e);
        }
        // Sorted by Team.getName() in natural string order, which is case-sensitive.
        Collections.sort(teams, new Comparator<Team>() {
            @Override
            public int compare(Team o1, Team o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return teams;
    }

    @Override
    public boolean canApplyTeam(String path) {
        try {
            AccessControlManager accessControlManager = session.getAccessControlManager();
            // Checks only jcr:modifyAccessControl on the path for the caller; any repository
            // error, such as a missing path, yields false.
            Privilege[] privs = new Privilege[]{accessControlManager.privilegeFromName(Privilege.JCR_MODIFY_ACCESS_CONTROL)};
            return accessControlManager.hasPrivileges(path,privs);
        } catch (RepositoryException e) {
            log.info("unable to determine if user can apply team: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean apply(Team team, String path)
            throws  MacException, AccessDeniedMacException
    {
        // Throws IllegalArgumentException when the team belongs to another tenant.
        assertSameTenant(team);
        try {
            // Owners get jcr:all on the path.
            Group grp = team.getGroup(DefaultRoleProvider.ROLE_OWNER);
            if (grp != null) {
                AclUtil.setACL(session, grp, path, true, new String[]{Privilege.JCR_ALL});
            }
            grp = team.getGroup(DefaultRoleProvider.ROLE_EDITOR);
            if (grp != null) {
                // Editors may change properties and add or remove children of the path.
                AclUtil.setACL(session, grp, path, true, new String[]{
                        Privilege.JCR_MODIFY_PROPERTIES
                        , Privilege.JCR_ADD_CHILD_NODES
                        , Privilege.JCR_REMOVE_CHILD_NODES});
                AclUtil.setACL(session, grp, path, new HashMap<String, String>(){{
                    put("rep:glob","/*");
                }}, true, new String[]{Privilege.JCR_REMOVE_NODE});
            }
            grp = team.getGroup(DefaultRoleProvider.ROLE_VIEWER);
            if (grp != null) {
                // Viewers get read access to content and to access control.
                AclUtil.setACL(session, grp, path, true, new String[]{Privilege.JCR_READ, Privilege.JCR_READ_ACCESS_CONTROL});
            }

            // deny access to everyone
            AccessControlManager accessControlManager = session.getAccessControlManager();
            JackrabbitAccessControlList acl = AclUtil.getEditablePolicy(path, accessControlManager);
            Privilege[] privs = new Privilege[]{accessControlManager.privilegeFromName(Privilege.JCR_ALL)};
            // Principal built by name only; "everyone" is the repository's built-in principal that
            // matches all sessions.
            Principal everyone = new Principal() {
                @Override
                public String getName() {
                    return "everyone";
                }
            };
            // Appended as a deny of jcr:all, so it lands after the team's allow entries until
            // reordered.
            acl.addEntry(everyone, privs, false);

            // ensure that the deny-all entry is placed at the top
            AccessControlEntry aces[] = acl.getAccessControlEntries();
            AccessControlEntry denyAll = null;
            for (AccessControlEntry ace: aces) {
                if ("everyone".equals(ace.getPrincipal().getName())) {
                    denyAll = ace;
                    break;
                }
            }
            if (denyAll != null) {
                // Moves the first "everyone" entry in front of whichever entry is currently first.
                acl.orderBefore(denyAll, aces[0]);
            }
            // The ACL is bound and saved through the caller's session, so the caller needs the
            // rights to change access control here.
            accessControlManager.setPolicy(path, acl);
            session.save();
        } catch (AccessDeniedException e) {
            log.error("Error while applying team to {}", path, e);
            throw new AccessDeniedMacException("Access denied to write the team at " + path, e);
        } catch (RepositoryException e) {
            log.error("Error while applying team to {}", path,e);
            throw new MacException("Repository error while applying team to "+ path,e);
        }
        // Parent of the path, e.g. /content/a/b gives /content/a.
        final String parentPath = Text.getRelativeParent(path, 1);
        JackrabbitSession adminSession = null;
        try {
            // Second phase on an administrative session: the tenant-wide group "mac-<tenant>-all"
            // gets jcr:removeChildNodes on the parent. In JCR, removing a node needs this on the
            // parent as well as remove-node on the node itself.
            adminSession = (JackrabbitSession) repository.loginAdministrative(null);
            UserManager uMgr =adminSession.getUserManager();
            Authorizable grp = uMgr.getAuthorizable("mac-" + tenantId + "-all");
            AclUtil.setACL(adminSession, grp, parentPath, true, new String[]{Privilege.JCR_REMOVE_CHILD_NODES});
            adminSession.save();
        } catch (RepositoryException e) {
            log.error("Error while applying team to {}", path,e);
            throw new MacException("Repository error while applying team to "+path,e);
        } finally {
            if (adminSession != null) {
                adminSession.logout();
            }
        }
        return true;
    }

    public boolean revoke(Team team, String path) throws MacException, AccessDeniedMacException {
        // Throws IllegalArgumentException when the team belongs to another tenant.
        assertSameTenant(team);
        try {
            AccessControlManager accessControlManager = session.getAccessControlManager();
            JackrabbitAccessControlList acl = AclUtil.getEditablePolicy(path, accessControlManager);
            // With no editable policy nothing is changed and true is still returned.
            if (acl != null) {
                // Matches the primary group exactly or role groups via the "-" suffix, so team "a"
                // does not remove entries of group "mac-t1-ab"; the "everyone" deny and the
                // parent's entry from apply are left as they are.
                String groupPrefix = String.format("mac-%s-%s", tenantId, team.getId());
                for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                    final String name = ace.getPrincipal().getName();
                    if (name.equals(groupPrefix) || name.startsWith(groupPrefix + "-")) {
                        // Removing entries is safe inside this loop because it walks an array
                        // returned before the loop.
                        acl.removeAccessControlEntry(ace);
                    }
                }
                accessControlManager.setPolicy(path, acl);
                session.save();
            }
            return true;
        } catch (AccessDeniedException e) {
            log.error("Error while revoking team from {}", path, e);
            throw new AccessDeniedMacException("Access denied to revoke the team at "+ path, e);
        } catch (RepositoryException e) {
            log.error("Error while revoking team from {}", path,e);
            throw new MacException("Repository error while revoking team from "+ path,e);
        }
    }

    @Override
    @Nonnull
    public Collection<Team> getAppliedTeams(String path) throws MacException, AccessDeniedMacException {
        try {
            final Map<String,Team> teamList = new HashMap<String,Team>();
            AccessControlManager accessControlManager = session.getAccessControlManager();
            AccessControlPolicy[] existing = accessControlManager.getPolicies(path);
            JackrabbitAccessControlList acl = null;
            // Uses the first JackrabbitAccessControlList among the policies bound to the path;
            // without one, an empty collection is returned.
            for (AccessControlPolicy p : existing) {
                if (p instanceof JackrabbitAccessControlList) {
                    acl = (JackrabbitAccessControlList) p;
                    break;
                }
            }
            if (acl != null) {
                String groupPrefix = String.format("mac-%s-", tenantId);
                for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                    String name = ace.getPrincipal().getName();
                    // Only principals whose name starts with this tenant's prefix are considered.
                    if (name.indexOf(groupPrefix) == 0) {
                        String teamId = name.substring(groupPrefix.length());
                        // A remainder without '-' is a primary group id, so role group entries are
                        // skipped; the map key ensures each team appears once even with several
                        // entries.
                        if (teamId.indexOf('-') < 0 && !teamList.containsKey(teamId)) {
                            Team team = getTeam(teamId);
                            if (team != null) {
                                teamList.put(teamId, team);
                            }
                        }
                    }
                }
            }
            // Values of a HashMap, so the order of teams is unspecified.
            return teamList.values();
        } catch (AccessDeniedException e) {
            log.error("Error while aggregating team list for path {}", path, e);
            throw new AccessDeniedMacException("Access denied to read the team at "+ path, e);
        } catch (RepositoryException e) {
            log.error("Error while aggregating team list for path {}", path,e);
            throw new MacException("Error while aggregating team list for path "+ path,e);
        }
    }

    @Override
    public void deleteTeam(Team team) {
        // The tenant check still runs first, so a foreign team gets IllegalArgumentException
        // rather than UnsupportedOperationException.
        assertSameTenant(team);
        throw new UnsupportedOperationException("delete team not supported yet");
    }

    public Set<Role> getRoles() {
        // Returns a new set on each call, so callers may change it without touching the role map.
        return new HashSet<Role>(roles.values());
    }

    @Nonnull
    public Set<Role> getRoles(String... scopes) {
        // No scopes means all roles; duplicate scopes have no effect because they are collected
        // into a set.
        if (scopes == null || scopes.length == 0) {
            return getRoles();
        }
        Set<Role> ret = new HashSet<Role>();
        Set<String> scopeSet = new HashSet<String>(Arrays.asList(scopes));
        for (Role r : roles.values()) {
            if (scopeSet.contains(r.getScope())) {
                ret.add(r);
            }
        }
        return ret;
    }

    @Override
    public Role getRole(String id) {
        return roles.get(id);
    }

    @Override
    public Collection<TeamMember> createTeamMemberList(String[] userIds, String[] roleIds)
             throws MacException
    {
        // If either array is null, an empty immutable list is returned.
        List<TeamMember> teamMembers = Collections.emptyList();
        if (userIds != null && roleIds != null) {
            // Arrays are paired by index, e.g. users [u1,u2] and roles [r1,r2] give u1 with r1 and
            // u2 with r2; each member gets exactly one role.
            if (userIds.length != roleIds.length) {
                throw new IllegalArgumentException("userIds and roleIds must have the same size.");
            }
            teamMembers = new ArrayList<TeamMember>(userIds.length);
            for (int i = 0; i < userIds.length; i++) {
                String userId = userIds[i];
                String roleId = roleIds[i];
                Role r = getRole(roleId);
                // An unknown role id stops the whole list with a user-facing message naming the
                // role and tenant.
                if (r == null) {
                    throw new MacUserException(new UserMsg("The role {0} is not available for {1}.", null,
                        new Object[]{roleId, getTenantId()}));
                }
                teamMembers.add(new TeamMember(userId, new Role[]{r}));
            }
        }
        return teamMembers;
    }

    @Override
    public Collection<TeamMember> createTeamMemberList(List<String> userIds, List<String> roleIds)
            throws MacException
    {
        // Converts both lists and delegates; unlike the array variant, a null list here causes a
        // NullPointerException.
        return createTeamMemberList(userIds.toArray(new String[userIds.size()]),
                roleIds.toArray(new String[roleIds.size()]));
    }

    private void assertSameTenant(Team team) {
        // Compares tenant ids only, so a team from another manager instance with the same tenant
        // passes.
        if (!team.getTeamManager().getTenantId().equals(getTenantId())) {
            throw new IllegalArgumentException("team tenant must match teamManager tenant.");
        }
    }

    protected Map<String,TeamMember> getMembers(TeamImpl team) throws MacException, RepositoryException {
        Session adminSession = null;
        try {
            // Reads membership through an administrative session that is logged out before
            // returning.
            adminSession = repository.loginAdministrative(null);
            UserManager adminUserMgr = ((JackrabbitSession) adminSession).getUserManager();
            return getMembers(adminUserMgr,team);
        } finally {
            if (adminSession != null) {
                adminSession.logout();
            }
        }
    }

    private Map<String,TeamMember> getMembers(UserManager uMgr, TeamImpl team)
            throws MacException, RepositoryException
    {
        // TreeMap keeps members sorted by user id.
        Map<String,TeamMember> members = new TreeMap<String, TeamMember>();
        Group primaryGroup = getOrCreateRoleGroup(uMgr, team,null, false);
        if (primaryGroup == null) {
            throw new MacException("Primary group must exist for team: " + team.getId());
        }
        // Group.getMembers includes inherited members, but only User entries are kept, so nested
        // groups themselves are skipped.
        Iterator<Authorizable> iter = primaryGroup.getMembers();
        while (iter.hasNext()) {
            Authorizable auth = iter.next();
            if (auth instanceof User) {
                // Roles come from the user's direct role group memberships for this team.
                Set<Role> roles = getRoles(team.getId(), auth);
                members.put(auth.getID(), new TeamMember(auth.getID(), roles));
            }
        }
        return members;
    }

    protected TeamMember addMember(TeamImpl team, String userId, Set<Role> roles) throws MacException {
        Session adminSession = null;
        try {
            // Adds the member through an administrative session, saves it, and only after a
            // successful save posts the added event.
            adminSession = repository.loginAdministrative(null);
            UserManager adminUserMgr = ((JackrabbitSession) adminSession).getUserManager();
            TeamMember member = addMember(adminUserMgr, team, userId, roles);
            adminSession.save();
            postUserAddedEvent(team, userId);
            return member;
        } catch (RepositoryException e) {
            throw new MacException("Error while adding team member", e);
        } finally {
            if (adminSession != null) {
                adminSession.logout();
            }
        }
    }

    private void postUserAddedEvent(TeamImpl team, String userId) {
        // Posts asynchronously through EventAdmin; the "teamName" property carries the team id,
        // not its display name.
        if (eventAdmin != null) {
            Dictionary<String,Object> properties = new Hashtable<String,Object>();
            properties.put("teamName", team.getId());
            properties.put("userId", userId);
            Event event = new Event("com/adobe/mac/core/api/team/USER_ADDED", properties);
            eventAdmin.postEvent(event);
        }
    }

    private TeamMember addMember(UserManager uMgr, TeamImpl team, String userId, Set<Role> roles) throws MacException {
        try {
            Authorizable auth = uMgr.getAuthorizable(userId);
            if (!(auth instanceof User)) {
                throw new MacException("User " + userId + " does not exist.");
            }
            // The primary group must already exist and is never created here.
            Group primaryGroup = getOrCreateRoleGroup(uMgr, team,null, false);
            if (primaryGroup == null) {
                throw new MacException("Primary group must exist for team: " + team.getId());
            }
            // Role diff, e.g. old {A,B} and new {B,C}: the user leaves A's group, joins C's group
            // (created if needed) and B is untouched; a null role set drops every role group but
            // keeps the primary membership.
            Set<Role> oldRoles = getRoles(team.getId(),auth);
            for (Role oldRole : oldRoles) {
                if (roles != null && roles.contains(oldRole)) {
                    continue; //user already member of that role
                }
                Group grp = getOrCreateRoleGroup(uMgr, team,oldRole,false);
                if (grp != null) {
                    grp.removeMember(auth);
                }
            }
            if (roles != null) {
                for (Role role : roles) {
                    if (oldRoles.contains(role)) {
                        continue;  //user already member of that role
                    } else {
                        Group grp = getOrCreateRoleGroup(uMgr, team,role,true);
                        grp.addMember(auth);
                    }
                }
            }
            // Added to the primary group last, whether or not the user was already a member.
            primaryGroup.addMember(auth);
            return new TeamMember(auth.getID(), roles);
        } catch (RepositoryException e) {
            log.error("Error while adding member to team",e);
            throw new MacException("Error while adding member to team", e);
        }
    }


    protected TeamMember removeMember(TeamImpl team, String userId) throws MacException {
        Session adminSession = null;
        try {
            adminSession = repository.loginAdministrative(null);
            UserManager adminUserMgr = ((JackrabbitSession) adminSession).getUserManager();
            // Removal runs on an administrative session and is saved before returning.
            TeamMember member = removeMember(adminUserMgr, team, userId);
            adminSession.save();
            return member;
        } catch (RepositoryException e) {
            throw new MacException("Error while adding team member", e);
        } finally {
            if (adminSession != null) {
                adminSession.logout();
            }
        }
    }

    /**
     * Returns null when the user is missing or not a direct member of the primary group, or when a
     * repository error occurs.
     */
    private TeamMember removeMember(UserManager uMgr, TeamImpl team, String userId) throws MacException {
        try {
            Authorizable auth = uMgr.getAuthorizable(userId);
            if (auth instanceof User) {
                Group primaryGroup = getOrCreateRoleGroup(uMgr, team,null, false);
                if (primaryGroup == null) {
                    throw new MacException("Primary group must exist for team: " + team.getId());
                }
                // Only direct members are removed; a user reaching the team through a nested group
                // is left and null is returned.
                if (primaryGroup.isDeclaredMember(auth)) {
                    Set<Role> oldRoles = getRoles(team.getId(),auth);
                    for (Role oldRole : oldRoles) {
                        Group grp = getOrCreateRoleGroup(uMgr, team,oldRole,false);
                        if (grp != null) {
                            grp.removeMember(auth);
                        }
                    }
                    primaryGroup.removeMember(auth);
                    // The returned member carries the roles the user just lost.
                    return new TeamMember(auth.getID(), oldRoles);
                } else {
                    log.warn("User {} is not member of this team {}", userId, team.getId());
                    return null;
                }
            } else {
                log.warn("unable to remove member {}: no such user.", userId);
                return null;
            }
        } catch (RepositoryException e) {
            log.error("Error while removing member from team",e);
            return null;
        }
    }

    protected boolean setMembers(TeamImpl team,Collection<TeamMember> members) throws MacException {
        Session adminSession = null;
        try {
            // The whole sync runs on one administrative session and is saved once at the end.
            adminSession = repository.loginAdministrative(null);
            UserManager adminUserMgr = ((JackrabbitSession) adminSession).getUserManager();
            boolean ret = setMembers(adminUserMgr, team, members);
            adminSession.save();
            return ret;
        } catch (RepositoryException e) {
            throw new MacException("Error while adding team member", e);
        } finally {
            if (adminSession != null) {
                adminSession.logout();
            }
        }

    }

    private boolean setMembers(UserManager uMgr, TeamImpl team,Collection<TeamMember> members) throws MacException {
        try {
            // Stored members keyed by id; entries matched below are removed from this map, so
            // whatever remains afterwards is to be removed from the team.
            Map<String, TeamMember> oldMembers = getMembers(uMgr, team);
            Map<String,TeamMember> newMembers = new HashMap<String,TeamMember>();
            Map<String,TeamMember> modMembers = new HashMap<String,TeamMember>();
            for (TeamMember member : members) {
                final String userId = member.getId();
                final Authorizable auth = uMgr.getAuthorizable(userId);
                // Ids that are not users are skipped, so they neither join nor count as present.
                if (!(auth instanceof User)) {
                    log.warn("unable add member {}: no such user.", userId);
                    continue;
                }
                // A duplicate id in the input is not found here the second time, so it is treated
                // as new and the later entry replaces the earlier one in newMembers.
                TeamMember oldMember = oldMembers.remove(userId);
                if (oldMember == null) {
                    newMembers.put(userId,member);
                } else {
                    // Members whose stored and requested values are equal are left untouched, e.g.
                    // stored {u1,u2} and requested {u1 unchanged, u3} add u3 and remove u2 only.
                    if (oldMember.equals(member)){
                        continue;
                    } else{
                        modMembers.put(userId, member);
                    }
                }
            }
            for (TeamMember member : newMembers.values()) {
                // New members go through the full addMember path, with the event posted for each
                // before the caller saves.
                addMember(uMgr, team, member.getId(), member.getRoles());
                postUserAddedEvent(team, member.getId());
            }

            // Changed members get the same role diff as addMember, but their primary group
            // membership is left as it is.
            for (TeamMember member : modMembers.values()) {
                final String userId = member.getId();
                final Authorizable auth = uMgr.getAuthorizable(userId);
                if (!(auth instanceof User)) {
                    log.warn("unable add member {}: no such user.", userId);
                    continue;
                }
                Set<Role> oldRoles = getRoles(team.getId(), auth);
                for (Role oldRole : oldRoles) {
                    if (member.getRoles() != null && member.getRoles().contains(oldRole)) {
                        continue; //user keeps that role
                    }
                    Group grp = getOrCreateRoleGroup(uMgr, team, oldRole, false);
                    if (grp != null) {
                        grp.removeMember(auth);
                    }
                }
                if (member.getRoles()!= null) {
                    for (Role role : member.getRoles()) {
                        if (!oldRoles.contains(role)) {
                            Group grp = getOrCreateRoleGroup(uMgr, team, role, true);
                            grp.addMember(auth);
                        }
                    }
                }
            }

            // Members absent from the request are removed; removeMember swallows repository
            // errors, so this step does not throw for them.
            for (TeamMember member : oldMembers.values()) {
                removeMember(uMgr, team, member.getId());
            }
            return true;
        } catch (RepositoryException e) {
            throw new MacException("Error while updating team",e);
        }

    }

    private Set<Role> getRoles(String teamId, Authorizable auth) throws RepositoryException {
        Set<Role> roles = new HashSet<Role>();
        // Prefix for this team's role groups, e.g. "mac-t1-myteam-"; the trailing '-' keeps team
        // "my" from matching groups of team "myteam".
        final String prefix = String.format("mac-%s-%s-",tenantId,teamId);
        // Only direct memberships count, not groups reached through nesting.
        Iterator<Group> iter = auth.declaredMemberOf();
        while (iter.hasNext()) {
            Group grp = iter.next();
            final String grpName = grp.getID();
            if (grpName.startsWith(prefix)) {
                // The suffix after the prefix is looked up as a role id; suffixes not present in
                // the role map are ignored.
                Role r = getRole(grpName.substring(prefix.length()));
                if (r != null) {
                    roles.add(r);
                }
            }
        }
        return roles;
    }
}
