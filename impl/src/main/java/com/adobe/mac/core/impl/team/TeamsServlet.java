/*
 * Handles POST requests to the teams resource type and runs one of four operations chosen by
 * selector: create a team, delete a team, add a member or remove a member. Each handler looks up
 * the tenant id for the current user, checks its parameters, builds a new team manager through the
 * factory, and records either results or user messages in a ResponseBuilder. Failures inside a
 * handler are logged and turned into messages, so a response is sent in every case. The helper and
 * factory references are bound and unbound through the methods at the end.
 */
package com.adobe.mac.core.impl.team;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.client.UserMsg;
import com.adobe.mac.core.api.team.Role;
import com.adobe.mac.core.api.team.Team;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamManagerFactory;
import com.adobe.mac.core.api.team.TeamMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        selectors = {TeamsServlet.ADD_SELECTOR, TeamsServlet.DELETE_SELECTOR, TeamsServlet.ADD_MEMBER_SELECTOR,
                TeamsServlet.REMOVE_MEMBER_SELECTOR},
        resourceTypes = TeamsServlet.RT_TEAMS_PAGE,
        methods = "POST")
public class TeamsServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(TeamsServlet.class);

    public static final String ADD_SELECTOR = "add";

    public static final String DELETE_SELECTOR = "delete";

    public static final String ADD_MEMBER_SELECTOR = "add_member";

    public static final String REMOVE_MEMBER_SELECTOR = "remove_member";

    // Resource type this servlet is registered for; the selector constants choose the operation
    // within it.
    public static final String RT_TEAMS_PAGE = "mac/components/teams";

    // Read by all four handlers; when creating a team it is used as the new team's name.
    public static final String TEAM_ID_PARAM = "teamId";

    public static final String USER_ID_PARAM = "userId";

    public static final String ROLE_ID_PARAM = "roleId";

    @Reference
    private MacHelper macHelper = null;

    @Reference
    private TeamManagerFactory teamManagerFactory = null;

    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        // Selectors are tested in a fixed order, so a request carrying several, such as
        // "add_member.remove_member", runs only the first match (add member); if none of the four
        // is present, an empty builder is sent.
        Set<String> selectors = new HashSet<String>(Arrays.asList(request.getRequestPathInfo().getSelectors()));
        ResponseBuilder rb = new ResponseBuilder();
        if (selectors.contains(ADD_SELECTOR)) {
            handleAddTeam(request, rb);
        } else if (selectors.contains(DELETE_SELECTOR)) {
            handleDeleteTeam(request, rb);
        } else if (selectors.contains(ADD_MEMBER_SELECTOR)) {
            handleAddMember(request, rb);
        } else if (selectors.contains(REMOVE_MEMBER_SELECTOR)) {
            handleRemoveMember(request, rb);
        }
        // Runs after whichever handler was chosen and sends any values put and messages added.
        rb.send(request, response);
    }

    private String getTenantId(SlingHttpServletRequest request) {
        // Resolves the tenant from the request's resolver and the id of the user that resolver
        // belongs to.
        return macHelper.getTenantId(request.getResourceResolver(), request.getResourceResolver().getUserID());
    }

    private void handleAddTeam(SlingHttpServletRequest request, ResponseBuilder rb) throws IOException {
        String tenantId = getTenantId(request);
        String teamName = request.getParameter(TEAM_ID_PARAM);
        if (StringUtils.isBlank(teamName)) {
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a team name."));
        } else {
            try {
                // A new manager is built for every request from the caller's resolver and the
                // tenant id.
                TeamManager tMgr = teamManagerFactory.createTeamManager(request.getResourceResolver(), tenantId);
                List<TeamMember> members = new ArrayList<TeamMember>(1);
                // The requesting user becomes the team's only initial member, with the owner role.
                members.add(new TeamMember(request.getResourceResolver().getUserID(), new Role[] {DefaultRoleProvider.ROLE_OWNER}));
                Team team = tMgr.createTeam(request.getResourceResolver().getUserID(), members, teamName);
                // The response carries the id of the group for the null role plus the team's id
                // and name; an exception in any of these steps is handled by the catch below.
                rb.put("groupId", team.getGroup(null).getID());
                rb.put("teamId", team.getId());
                rb.put("teamName", team.getName());
            } catch (Exception e) {
                log.error("Unable to create team", e);
                rb.addMessage(e, new UserMsg("An unexpected error occurred while creating the team."));
            }
        }
    }

    private void handleDeleteTeam(SlingHttpServletRequest request, ResponseBuilder rb) throws IOException {
        String tenantId = getTenantId(request);
        String teamName = request.getParameter(TEAM_ID_PARAM);
        if (StringUtils.isBlank(teamName)) {
            // Same blank check as for creation, so names made only of whitespace are rejected as
            // well.
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a team name."));
        } else {
            try {
                TeamManager tMgr = teamManagerFactory.createTeamManager(request.getResourceResolver(), tenantId);
                // Looked up by the teamId parameter; a missing team produces an error message
                // rather than an exception.
                Team team = tMgr.getTeam(teamName);
                if (team == null) {
                    rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("The team {0} does not exist.", null, teamName));
                } else {
                    tMgr.deleteTeam(team);
                }
            } catch (Exception e) {
                log.error("Unable to delete team", e);
                rb.addMessage(e, new UserMsg("An unexpected error occurred while deleting the team."));
            }
        }
    }

    private void handleAddMember(SlingHttpServletRequest request, ResponseBuilder rb) throws IOException {
        String tenantId = getTenantId(request);
        String teamName = request.getParameter(TEAM_ID_PARAM);
        String userId = request.getParameter(USER_ID_PARAM);
        String roleId = request.getParameter(ROLE_ID_PARAM);
        // The team name is checked before the user id, so when both are blank only the team-name
        // message is added; roleId is not checked here.
        if (StringUtils.isBlank(teamName)) {
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a team name."));
        } else if (StringUtils.isBlank(userId)) {
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a user id."));
        } else {
            try {
                TeamManager tMgr = teamManagerFactory.createTeamManager(request.getResourceResolver(), tenantId);
                Team team = tMgr.getTeam(teamName);
                if (team == null) {
                    rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("The team {0} does not exist.", null, teamName));
                } else {
                    // The member is added with a one-element role set built from roleId; for
                    // example, teamId=sales, userId=u1 and roleId=editor lead to getRole("editor")
                    // and the response entry userId=u1.
                    Role role = tMgr.getRole(roleId);
                    Set<Role> roles = new HashSet<Role>();
                    roles.add(role);
                    team.addMember(userId, roles);
                    rb.put("userId", userId);
                }
            } catch (Exception e) {
                log.error("Unable to add user.", e);
                rb.addMessage(e, new UserMsg("An unexpected error occurred while adding the user to the team."));
            }
        }
    }

    private void handleRemoveMember(SlingHttpServletRequest request, ResponseBuilder rb) throws IOException {
        String tenantId = getTenantId(request);
        String teamName = request.getParameter(TEAM_ID_PARAM);
        // Unlike adding, removing reads no role parameter.
        String userId = request.getParameter(USER_ID_PARAM);
        if (StringUtils.isBlank(teamName)) {
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a team name."));
        } else if (StringUtils.isBlank(userId)) {
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a user id."));
        } else {
            try {
                TeamManager tMgr = teamManagerFactory.createTeamManager(request.getResourceResolver(), tenantId);
                Team team = tMgr.getTeam(teamName);
                if (team == null) {
                    rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("The team {0} does not exist.", null, teamName));
                } else {
                    TeamMember m = team.removeMember(userId);
                    // The user id is echoed back only when removeMember returns a member.
                    if (m != null) {
                        rb.put("userId", m.getId());
                    }
                }
            } catch (Exception e) {
                log.error("Unable to remove user.", e);
                rb.addMessage(e, new UserMsg("An unexpected error occurred while removing the user from the team."));
            }
        }
    }

    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(MacHelper helper) {
        // The identity check keeps a newer bound helper in place when an older one is unbound.
        if (this.macHelper == helper) {
            this.macHelper = null;
        }
    }

    protected void bindTeamManagerFactory(TeamManagerFactory teamManagerFactory) {
        this.teamManagerFactory = teamManagerFactory;
    }

    protected void unbindTeamManagerFactory(TeamManagerFactory factory) {
        // Same identity check as for the helper, applied to the factory.
        if (this.teamManagerFactory == factory) {
            this.teamManagerFactory = null;
        }
    }

}
