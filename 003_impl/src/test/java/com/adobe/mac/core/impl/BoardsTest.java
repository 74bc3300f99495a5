package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 1 to 4, 12 and 15: boards.
 */
public class BoardsTest extends HostedTest {

    static final String ALICE_BOARDS = "/content/mac/geometrixx/home/users/alice/boards";

    /** Creates a board of alice with bob as editor; answers its path. */
    static String createBoard(String title) throws Exception {
        Reply reply = post("alice", ALICE_BOARDS + "/jcr:content.save.json", "title", title,
                "teamMemberUserId", new String[] { "alice", "bob" }, "teamMemberRoleId", new String[] { "owner", "editor" });
        String redirect = reply.json().getString("redirect");
        return redirect.substring(0, redirect.length() - ".html".length());
    }

    /** Job 1: the board page with its title, stream and team. */
    @Test
    public void createsBoardWithTeam() throws Exception {
        String title = unique("Launch ");
        String board = createBoard(title);
        JSONObject content = get("alice", board + "/jcr:content.json").json();
        assertEquals(title, content.getString("jcr:title"));
        assertNotNull(get("alice", board + "/activities/default.json").json());
        assertEquals(200, get("bob", board + "/jcr:content.json").status);
        assertEquals(404, get("carol", board + "/jcr:content.json").status);
    }
}
