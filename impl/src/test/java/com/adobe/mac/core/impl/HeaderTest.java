/*
 * Drives the header endpoints under /etc/mac over HTTP through the shared host and checks the JSON
 * they return: header info, help links, notifications, solutions, the user menu, the
 * active-organization switch, the identity callback and feedback mail. Each test signs in as a
 * seed user and parses the reply with Reply.json. The organization switch also reads the identity
 * session back from the host's /ims/session endpoint. The feedback test finds the sent mail in the
 * mail drop through ScheduledTest.mails.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 29 to 36: the header API and feedback.
 */
public class HeaderTest extends HostedTest {

    /** Job 29: header info for all origins, as JSON and JSONP; https behind a forwarding proxy. */
    @Test
    public void givesHeaderInfo() throws Exception {
        Reply reply = get("bob", "/etc/mac/header.json");
        JSONObject header = reply.json();
        // The wildcard origin lets a page on any origin read the header. bob has no new
        // notifications, so the count is 0 and notificationLink is present, the reverse of alice's
        // header below.
        assertEquals("*", reply.header("Access-Control-Allow-Origin"));
        assertEquals("Help", header.getString("helpText"));
        assertEquals(uri("/content/mac.html").toString(), header.getString("homeLink"));
        assertEquals(0, header.getInt("notificationCount"));
        assertEquals(uri("/notifications.html").toString(), header.getString("notificationLink"));

        // With the jsonp extension and callback=cb, the same object comes wrapped as cb({...}), so
        // the body starts with the callback name followed by the first key.
        assertTrue(get("bob", "/etc/mac/header.jsonp?callback=cb").body.startsWith("cb({\"helpText\""));
        // x-forwarded-proto: https makes the absolute links use https, even though the test talks
        // plain http to localhost. The body is passed as the assertion message, so a failure shows
        // the whole reply.
        Reply https = send("bob", HttpRequest.newBuilder(uri("/etc/mac/header.json"))
                .header("x-forwarded-proto", "https"), null);
        assertTrue(https.body, https.json().getString("homeLink").startsWith("https://"));
    }

    /** Job 30: the help links for the language asked, English by default and for unknown languages. */
    @Test
    public void givesHelpInTheLanguage() throws Exception {
        // lang=fr maps to the fr_FR locale in every help URL. The release link is the search URL
        // with r=<product>&f=release added.
        JSONObject help = get("bob", "/etc/mac/header/help.json?product=mac&lang=fr").json();
        assertEquals("http://help.example/t2/help/fr_FR/home/index.html", help.getJSONObject("search").getString("url"));
        JSONArray links = help.getJSONArray("links");
        assertEquals("http://help.example/t2/help/fr_FR/home/index.html?r=mac&f=release", links.getJSONObject(0).getString("url"));
        assertEquals("ClientCare", links.getJSONObject(2).getString("text"));

        // The asserted locale fallbacks: no lang and an unknown code both give en_US, a full code
        // such as zh_TW is kept as it is, and the bare zh becomes zh_CN.
        assertTrue(get("bob", "/etc/mac/header/help.json").body.contains("/en_US/"));
        assertTrue(get("bob", "/etc/mac/header/help.json?lang=xx").body.contains("/en_US/"));
        assertTrue(get("bob", "/etc/mac/header/help.json?lang=zh_TW").body.contains("/zh_TW/"));
        assertTrue(get("bob", "/etc/mac/header/help.json?lang=zh").body.contains("/zh_CN/"));
    }

    /** Job 31: the new notifications, at most 3 of them; read ones are not counted. */
    @Test
    public void listsNewNotifications() throws Exception {
        // The popup keeps three new notifications, and the welcome notification, already read,
        // must not appear among them.
        JSONObject popup = get("alice", "/etc/mac/header/notifications.json").json();
        assertEquals("Notifications", popup.getString("title"));
        assertEquals("View all (3 new)", popup.getJSONObject("viewAll").getString("text"));
        assertEquals(3, popup.getJSONArray("newNotifications").length());
        assertFalse(popup.toString().contains("Welcome to Geometrixx"));

        // With new notifications, the header carries the count and drops notificationLink, the
        // reverse of bob's header in givesHeaderInfo.
        JSONObject header = get("alice", "/etc/mac/header.json").json();
        assertEquals(3, header.getInt("notificationCount"));
        assertFalse(header.has("notificationLink"));
    }

    /** Job 32: the user's products with a home URL, Tartan left out; none for a user without orgs. */
    @Test
    public void listsMySolutions() throws Exception {
        // Only products with a home URL are listed, so the product whose configured URL is empty
        // (see HelperTest.readsProductUrls) is left out and one entry remains.
        JSONArray solutions = get("alice", "/etc/mac/header/solutions.json").json().getJSONArray("solutions");
        assertEquals(1, solutions.length());
        assertEquals("Daycare", solutions.getJSONObject(0).getString("name"));
        assertEquals("https://daycare.example/home", solutions.getJSONObject(0).getString("url"));

        // bob belongs to no organization, so the solutions array is present but empty rather than
        // missing.
        assertEquals(0, get("bob", "/etc/mac/header/solutions.json").json().getJSONArray("solutions").length());
    }

    /** Job 33: the user menu with its actions and organizations. */
    @Test
    public void givesUserMenu() throws Exception {
        JSONObject menu = get("alice", "/etc/mac/header/user.json").json();
        assertEquals("Alice Archer", menu.getJSONObject("info").getString("displayName"));
        // Actions come in a fixed order: settings first, pointing at the user's profile page, then
        // logout.
        assertEquals("settings", menu.getJSONArray("actions").getJSONObject(0).getString("id"));
        assertTrue(menu.getJSONArray("actions").getJSONObject(0).getString("url").endsWith("/alice/profile.html"));
        assertEquals("logout", menu.getJSONArray("actions").getJSONObject(1).getString("id"));
        JSONObject org = menu.getJSONArray("organizations").getJSONObject(0);
        // The org id keeps its authentication-source suffix after @, while the tenant id is the
        // plain tenant name.
        assertEquals("GEO1@AdobeOrg", org.getString("orgId"));
        assertEquals("geometrixx", org.getString("tenantId"));
    }

    /** Job 34: the identity session's active organization changes; the org and the cookie are checked. */
    @Test
    public void switchesActiveOrganization() throws Exception {
        // orgId has the form ident@source. The switch needs the token cookie, and the session it
        // changes is the one read back below, with the same token passed as bearer_token.
        String path = "/etc/mac/header.setActiveOrg.json?orgId=GEO1@AdobeOrg";
        Reply reply = send("alice", HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.noBody()),
                "token=alice-token");
        assertEquals(reply.body, 200, reply.status);
        JSONObject session = new JSONObject(send(null, HttpRequest.newBuilder(
                uri("/ims/session/alice?bearer_token=alice-token")), null).body);
        // The stored session keeps only the part of the org id before @.
        assertEquals("GEO1", session.getJSONObject("session_data").getJSONObject("current_active_org").getString("org_id"));

        // Three refusals follow: no cookie gives 400, bob is not assigned to the org, and an id
        // without the @ source part is invalid.
        Reply noCookie = send("alice", HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.noBody()), null);
        assertEquals(400, noCookie.status);
        assertTrue(noCookie.body.contains("token cookie missing"));
        assertTrue(post("bob", "/etc/mac/header.setActiveOrg.json?orgId=GEO1@AdobeOrg").body
                .contains("User not assigned: GEO1@AdobeOrg"));
        assertTrue(post("alice", "/etc/mac/header.setActiveOrg.json?orgId=GEO1").body.contains("Invalid: GEO1"));
    }

    /** Job 35: the identity notification callback answers an empty object. */
    @Test
    public void answersIdentityNotification() throws Exception {
        // The callback answers {} to both a GET and a form POST, with no user signed in.
        assertEquals("{}", get(null, "/etc/mac/ims/notification").body);
        assertEquals("{}", post(null, "/etc/mac/ims/notification", "event", "x").body);
    }

    /** Job 36: feedback mails with their attachments; too many or too large attachments are refused. */
    @Test
    public void sendsFeedback() throws Exception {
        // A unique title lets the mail be found in the shared drop by its Subject line, even when
        // earlier tests or runs left mails there.
        String title = unique("Bug in boards ");
        Reply reply = multipart("alice", "/etc/mac/feedback.json", "text/plain", "title", title,
                "description", "The board breaks", "url", "/content/mac.html",
                "attachments", "first".getBytes(StandardCharsets.UTF_8), "attachments", "second".getBytes(StandardCharsets.UTF_8));
        assertTrue(reply.body, reply.json().toString().contains("The feedback has been sent successfully."));
        // The mail goes to the configured feedback address and names the reporter by display name,
        // email and user id.
        String mail = ScheduledTest.mails("Subject: " + title).get(0);
        assertTrue(mail, mail.contains("To: feedback@geometrixx.example"));
        assertTrue(mail, mail.contains("Reporter: Alice Archer <alice@geometrixx.example>, alice"));
        assertTrue(mail, mail.contains("The board breaks"));
        // Splitting on the attachment header gives one more piece than there are matches, so two
        // attachments yield three pieces and the count is 2.
        assertEquals(2, mail.split("Content-Disposition: attachment").length - 1);

        // Fourteen slots hold the title pair plus six attachment pairs, one over the limit of
        // five. Each attachment is a single byte, so only the count can fail.
        Object[] six = new Object[14];
        six[0] = "title";
        six[1] = "Six";
        for (int i = 2; i < six.length; i += 2) {
            six[i] = "attachments";
            six[i + 1] = new byte[] { 1 };
        }
        assertTrue(multipart("alice", "/etc/mac/feedback.json", "text/plain", six).json().toString()
                .contains("You cannot attach more than 5 files."));
        // 10485761 bytes is one byte over 10 MB (10 × 1024 × 1024 = 10485760), so this single file
        // trips the size limit.
        assertTrue(multipart("alice", "/etc/mac/feedback.json", "text/plain", "title", "Big",
                "attachments", new byte[10485761]).json().toString().contains("Your attachments exceed the 10 MB limit."));
    }
}
