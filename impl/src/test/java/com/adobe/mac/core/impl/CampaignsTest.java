/*
 * Drives campaign creation, editing and deletion through multipart posts, then checks the campaign
 * page, its DAM folder and who can read them. save flattens a field map and the parallel team
 * lists into one alternating name and value array for multipart. create builds a full campaign
 * with thumbnail, brief and a team including two users unknown to the clouds. The tests take
 * campaignPath from create and read the damFolderPath stored on the campaign to reach its folder.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 16 to 18: campaigns, their DAM folder, team and creative team.
 */
public class CampaignsTest extends HostedTest {

    /**
     * The geometrixx tenant's default portfolio: saving on it creates a campaign, while saving on
     * a campaign's own path edits that campaign.
     */
    static final String PORTFOLIO = "/content/mac/geometrixx/portfolios/default";

    /** Saves a campaign through the form: fields, then the parallel user and role lists. */
    private static Reply save(String user, String target, Map<String, Object> fields, String[] users, String[] roles)
            throws Exception {
        // Parts alternate name and value, fields first in map order, then the team members.
        List<Object> parts = new ArrayList<Object>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            parts.add(field.getKey());
            parts.add(field.getValue());
        }
        // One teamMemberUserId and teamMemberRoleId pair per user; roles must be at least as long
        // as users, or roles[i] throws ArrayIndexOutOfBoundsException, and any extra roles are
        // ignored.
        for (int i = 0; i < users.length; i++) {
            parts.addAll(Arrays.asList("teamMemberUserId", users[i], "teamMemberRoleId", roles[i]));
        }
        // The save goes to the .html selector, yet callers read its reply as JSON.
        return multipart(user, target + "/jcr:content.save.html", "image/png", parts.toArray());
    }

    private static String messages(Reply reply) throws Exception {
        // optJSONArray gives null when the reply has no messages; that becomes an empty string, so
        // a contains check fails instead of throwing.
        JSONArray messages = reply.json().optJSONArray("messages");
        return messages == null ? "" : messages.toString();
    }

    /** Creates a campaign of alice with bob as editor and carol as creative; answers its JSON. */
    private static JSONObject create(String title) throws Exception {
        // A LinkedHashMap keeps the fields posted in the order they are put.
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("title", title);
        fields.put("description", "For the spring");
        fields.put("thumbnail", png(20, 10));
        // The brief is sent as UTF-8 bytes and ends up in the DAM folder as Creative_Brief.bin.
        fields.put("brief", "the brief".getBytes("UTF-8"));
        // ghost and dave are the names createsCampaign expects to be reported as missing from the
        // Marketing Cloud and the Shared Cloud respectively; carol as creative lands in the
        // folder's sharedFolderUsers.
        Reply created = save("alice", PORTFOLIO, fields, new String[] { "alice", "bob", "carol", "ghost", "dave" },
                new String[] { "owner", "editor", "creative", "default", "creative" });
        return created.json();
    }

    private static String folder(String campaign) throws Exception {
        // The campaign content records damFolderPath, which is how the tests find its folder.
        return get("alice", campaign + "/jcr:content.json").json().getString("damFolderPath");
    }

    /** Job 16: the page, DAM folder, thumbnail, brief, team and shared folder; unknown users named. */
    @Test
    public void createsCampaign() throws Exception {
        String title = unique("Spring ");
        JSONObject created = create(title);
        String campaign = created.getString("campaignPath");
        String notices = created.getJSONArray("messages").toString();
        // Unknown team members are reported in the messages without stopping the save; the
        // campaign still has a path.
        assertTrue(notices, notices.contains("do not exist in the Marketing Cloud: ghost"));
        assertTrue(notices, notices.contains("do not exist in the Shared Cloud: dave"));

        JSONObject content = get("alice", campaign + "/jcr:content.json").json();
        assertEquals(title, content.getString("jcr:title"));
        assertEquals("For the spring", content.getString("jcr:description"));
        String folder = folder(campaign);
        // The DAM folder takes the campaign's title.
        assertEquals(title, get("alice", folder + ".json").json().getString("jcr:title"));
        // The thumbnail is stored as image/file under the page content.
        assertEquals(200, get("alice", campaign + "/jcr:content/image/file.json").status);
        assertEquals(200, get("alice", folder + "/Creative_Brief.bin.json").status);
        assertEquals(200, get("bob", campaign + "/jcr:content.json").status);
        // Only carol is listed: dave is also creative but unknown to the Shared Cloud.
        assertEquals("[\"carol\"]", get("alice", folder + ".json").json().getJSONArray("sharedFolderUsers").toString());
    }

    /** Job 17: new texts, the thumbnail removed, carol now an editor instead of a creative; a rename keeps the team. */
    @Test
    public void editsCampaign() throws Exception {
        String title = unique("Summer ");
        String campaign = create(title).getString("campaignPath");
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("title", title + " 2");
        fields.put("description", "changed");
        // An empty byte array for the thumbnail removes the image, which then answers 404.
        fields.put("thumbnail", new byte[0]);
        Reply edited = save("alice", campaign, fields, new String[] { "alice", "carol" }, new String[] { "owner", "editor" });
        // An edit redirects to the portfolios page.
        assertEquals("/content/mac/geometrixx/portfolios.html", edited.json().getString("redirect"));
        assertEquals(title + " 2", get("alice", campaign + "/jcr:content.json").json().getString("jcr:title"));
        assertEquals(404, get("alice", campaign + "/jcr:content/image.json").status);
        assertEquals(404, get("bob", campaign + "/jcr:content.json").status);
        assertEquals(200, get("carol", campaign + "/jcr:content.json").status);
        // With no creative left in the team, the shared folder list is empty.
        assertEquals(0, get("alice", folder(campaign) + ".json").json().getJSONArray("sharedFolderUsers").length());

        fields.clear();
        fields.put("title", title + " 3");
        // Only a title with empty user and role arrays: a save without team lists leaves the team
        // as it was, so carol can still read the campaign.
        Reply renamed = save("alice", campaign, fields, new String[0], new String[0]);
        assertEquals("/content/mac/geometrixx/portfolios.html", renamed.json().getString("redirect"));
        assertEquals(200, get("carol", campaign + "/jcr:content.json").status);
    }

    /** Job 18: only who may remove the campaign deletes it, with its DAM folder when asked. */
    @Test
    public void deletesCampaign() throws Exception {
        String campaign = create(unique("Autumn ")).getString("campaignPath");
        String folder = folder(campaign);
        // deleteDAMFolder set to 1 asks for the folder to go as well; bob, an editor, is refused,
        // and the message is in the HTML body.
        Reply refused = post("bob", campaign + "/jcr:content.delete.html", "deleteDAMFolder", "1");
        assertTrue(refused.body, refused.body.contains("Not allowed to delete this campaign."));
        Reply deleted = post("alice", campaign + "/jcr:content.delete.html", "deleteDAMFolder", "1");
        // The .html delete answers a 302 with a Location header, not JSON.
        assertEquals(302, deleted.status);
        assertEquals("/content/mac/geometrixx/portfolios.html", deleted.header("Location"));
        assertEquals(404, get("alice", campaign + "/jcr:content.json").status);
        // The DAM folder is gone together with the page.
        assertEquals(404, get("alice", folder + ".json").status);
    }

    /** Job 16: a campaign needs a title. */
    @Test
    public void refusesMissingTitle() throws Exception {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("description", "no title");
        Reply reply = save("alice", PORTFOLIO, fields, new String[] { "alice" }, new String[] { "owner" });
        assertTrue(messages(reply), messages(reply).contains("Please enter a campaign title."));
        // No campaignPath in the reply means nothing was created.
        assertFalse(reply.json().has("campaignPath"));
    }
}
