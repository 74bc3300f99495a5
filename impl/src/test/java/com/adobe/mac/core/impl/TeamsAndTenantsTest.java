/*
 * Exercises the team and tenant servlets under /etc/mac through form POSTs and checks the results
 * in the repository and services. Team tests post as alice, whose tenant determines the group ids
 * mac-<tenant>-<teamId> and their -owner and -editor role groups; member reads membership back
 * through an admin session. Tenant tests post as admin and follow one tenant through add, update,
 * delete and wipeout. Each test creates its own team or tenant with a unique id, so the tests do
 * not depend on one another's order.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.tenant.TenantProvider;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Jobs 19 to 22 (teams, of the caller's tenant) and 37 to 40 (tenants).
 */
public class TeamsAndTenantsTest extends HostedTest {

    private static final String TEAMS = "/etc/mac/teams";
    private static final String TENANTS = "/etc/mac/tenants";

    private static String createTeam() throws Exception {
        // Creates a team with a unique name as alice and returns the id the server assigned, which
        // later calls must use.
        return post("alice", TEAMS + ".add.json", "teamId", unique("Crew ")).json().getString("teamId");
    }

    @SuppressWarnings("deprecation")
    private static boolean member(String group, String user) throws Exception {
        Session admin = host.getRepository().loginAdministrative(null);
        try {
            UserManager um = ((JackrabbitSession) admin).getUserManager();
            // getAuthorizable returns null for an unknown group, and the null check turns that
            // into false instead of a NullPointerException.
            Group g = (Group) um.getAuthorizable(group);
            return g != null && g.isDeclaredMember(um.getAuthorizable(user));
        } finally {
            admin.logout();
        }
    }

    /** Job 19: the team group, of the creator's tenant, the creator its owner; a blank name creates nothing. */
    @Test
    @SuppressWarnings("deprecation")
    public void createsTeam() throws Exception {
        String name = unique("Crew ");
        JSONObject team = post("alice", TEAMS + ".add.json", "teamId", name).json();
        assertEquals(name, team.getString("teamName"));
        // The group id joins mac, the creator's tenant and the returned team id, e.g.
        // mac-geometrixx-<teamId>.
        assertEquals("mac-geometrixx-" + team.getString("teamId"), team.getString("groupId"));
        assertTrue(member(team.getString("groupId"), "alice"));
        assertTrue(member(team.getString("groupId") + "-owner", "alice"));
        // A name made of a single space counts as blank and yields a message instead of a team.
        String blank = post("alice", TEAMS + ".add.json", "teamId", " ").json().getJSONArray("messages").toString();
        assertTrue(blank, blank.contains("Please enter a team name."));

        // A fresh tenant, plus a user whose home lies under mac/<tenant>, shows that the tenant in
        // the group id comes from the caller: the same team name gives a group in the new tenant.
        String tenant = "t" + System.nanoTime();
        post("admin", TENANTS + ".add.json", "tenantId", tenant, "tenantName", "Other");
        Session admin = host.getRepository().loginAdministrative(null);
        try {
            // The id is both user id and password, matching the Basic credentials that send
            // derives from the user id.
            final String id = "u" + tenant;
            ((JackrabbitSession) admin).getUserManager().createUser(id, id, new Principal() {
                public String getName() {
                    return id;
                }
            }, "mac/" + tenant);
            admin.save();
            JSONObject other = post(id, TEAMS + ".add.json", "teamId", name).json();
            assertEquals("mac-" + tenant + "-" + other.getString("teamId"), other.getString("groupId"));
        } finally {
            admin.logout();
        }
    }

    /** Job 20: a member in its role group, a changed role, the USER_ADDED event; an unknown team named. */
    @Test
    public void addsMemberAndChangesRole() throws Exception {
        final List<Object> added = new ArrayList<Object>();
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // The handler collects the userId property of every event on the USER_ADDED topic.
        props.put(EventConstants.EVENT_TOPIC, "com/adobe/mac/core/api/team/USER_ADDED");
        host.getBundleContext().registerService(EventHandler.class, new EventHandler() {
            public void handleEvent(Event event) {
                added.add(event.getProperty("userId"));
            }
        }, props);
        String team = createTeam();
        JSONObject reply = post("alice", TEAMS + ".add_member.json", "teamId", team, "userId", "bob", "roleId", "editor").json();
        assertEquals("bob", reply.getString("userId"));
        assertTrue(member("mac-geometrixx-" + team, "bob"));
        assertTrue(member("mac-geometrixx-" + team + "-editor", "bob"));
        // Events arrive asynchronously, so this polls up to 50 × 20 ms, about one second, before
        // asserting.
        for (int i = 0; i < 50 && !added.contains("bob"); i++) {
            Thread.sleep(20);
        }
        assertTrue(added.contains("bob"));

        // Adding bob again as owner moves him: he leaves the editor group and joins the owner
        // group.
        post("alice", TEAMS + ".add_member.json", "teamId", team, "userId", "bob", "roleId", "owner");
        assertFalse(member("mac-geometrixx-" + team + "-editor", "bob"));
        assertTrue(member("mac-geometrixx-" + team + "-owner", "bob"));

        // An unknown team id is reported by name in the reply's messages.
        String unknown = post("alice", TEAMS + ".add_member.json", "teamId", "nosuchteam", "userId", "bob", "roleId", "editor")
                .json().getJSONArray("messages").toString();
        assertTrue(unknown, unknown.contains("The team nosuchteam does not exist."));
    }

    /** Job 21: a removed member leaves the team and its role group. */
    @Test
    public void removesMember() throws Exception {
        String team = createTeam();
        // carol joins as editor first, so the removal has both the team group and a role group to
        // leave.
        post("alice", TEAMS + ".add_member.json", "teamId", team, "userId", "carol", "roleId", "editor");
        assertEquals("carol", post("alice", TEAMS + ".remove_member.json", "teamId", team, "userId", "carol").json()
                .getString("userId"));
        assertFalse(member("mac-geometrixx-" + team, "carol"));
        assertFalse(member("mac-geometrixx-" + team + "-editor", "carol"));
    }

    /** Job 22: deleting a team is not supported by the code, and says so. */
    @Test
    public void deleteTeamIsRefused() throws Exception {
        String team = createTeam();
        String reply = post("alice", TEAMS + ".delete.json", "teamId", team).json().getJSONArray("messages").toString();
        assertTrue(reply, reply.contains("delete team not supported yet"));
        // The refused delete leaves the team group and its members in place.
        assertTrue(member("mac-geometrixx-" + team, "alice"));
    }

    /** Jobs 37 to 40: a tenant is created and set up, updated, removed and wiped out. */
    @Test
    public void createsUpdatesRemovesAndWipesOutTenant() throws Exception {
        String id = "t" + System.nanoTime();
        // Creating a tenant adds its all group to mac-users and sets up home, portfolio and
        // welcome content under /content/mac/<id>, plus a DAM folder titled with the tenant name
        // and a shared subfolder.
        String created = post("admin", TENANTS + ".add.json", "tenantId", id, "tenantName", "Acme",
                "tenantDescription", "A tenant").json().toString();
        assertTrue(created, created.contains("Created the tenant " + id + "."));
        assertTrue(member("mac-users", "mac-" + id + "-all"));
        assertEquals(200, get("admin", "/content/mac/" + id + "/home/users.json").status);
        assertEquals(200, get("admin", "/content/mac/" + id + "/portfolios/default.json").status);
        assertEquals(200, get("admin", "/content/mac/" + id + "/welcome/jcr:content.json").status);
        assertEquals("Acme", get("admin", "/content/dam/mac/" + id + ".json").json().getString("jcr:title"));
        assertEquals(200, get("admin", "/content/dam/mac/" + id + "/shared.json").status);
        // A second add with the same id is refused with a message.
        String again = post("admin", TENANTS + ".add.json", "tenantId", id).json().toString();
        assertTrue(again, again.contains("The tenant " + id + " already exists."));

        post("admin", TENANTS + ".update.json", "tenantId", id, "tenantName", "Acme Corp");
        assertEquals("Acme Corp", host.getService(TenantProvider.class).getTenant(id).getName());

        // After delete, TenantProvider no longer knows the id. Wipeout then removes the content,
        // the DAM folder and the login background resource, each checked by a 404.
        post("admin", TENANTS + ".delete.json", "tenantId", id);
        assertNull(host.getService(TenantProvider.class).getTenant(id));

        String wiped = post("admin", TENANTS + ".wipeout.json", "tenantId", id).json().toString();
        assertTrue(wiped, wiped.contains("Wiped out the tenant " + id + "."));
        assertEquals(404, get("admin", "/content/mac/" + id + ".json").status);
        assertEquals(404, get("admin", "/content/dam/mac/" + id + ".json").status);
        assertEquals(404, get("admin", "/libs/granite/core/content/login/clientlib/resources/bg/" + id + ".json").status);
    }

    /** Jobs 37 to 40: a tenant id is required, and a selector that names no action does nothing. */
    @Test
    public void tenantRequestsNeedIdAndAction() throws Exception {
        // Without tenantId the servlet answers 400 and names the missing parameter.
        Reply missing = post("admin", TENANTS + ".add.json", "tenantName", "x");
        assertEquals(400, missing.status);
        assertTrue(missing.body.contains("missing parameter tenantId"));
        // rename names no action, so the reply is 405 and no tenant called renamed appears.
        assertEquals(405, post("admin", TENANTS + ".rename.json", "tenantId", "renamed").status);
        assertNull(host.getService(TenantProvider.class).getTenant("renamed"));
    }
}
