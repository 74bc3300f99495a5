/*
 * Exercises the board endpoints end to end. Tests post form fields as a named user through the
 * helpers inherited from HostedTest, then read pages back as JSON to check titles, status codes
 * and who can see a board. Titles come from unique, so boards left by earlier tests or runs do not
 * clash. createBoard, message, login and the path constants are package-visible because CardsTest
 * builds its boards, reads refusals and opens user resolvers through them. Access checks expect a
 * user outside the team to get 404 on a board's content.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 1 to 4, 12 and 15: boards, their teams, polling and the lists of a user's boards.
 */
public class BoardsTest extends HostedTest {

    /**
     * Alice's boards page in the geometrixx tenant: saving on its content creates a board, and
     * deleting a board redirects back to its .html page.
     */
    static final String ALICE_BOARDS = "/content/mac/geometrixx/home/users/alice/boards";
    /**
     * Alice's feed page, polled in pollsForNews and unpinned from in CardsTest to hide a card.
     */
    static final String ALICE_FEED = "/content/mac/geometrixx/home/users/alice/feed";

    /** Creates a board of alice with bob as editor and carol as viewer; answers its path. */
    static String createBoard(String title) throws Exception {
        // The user and role arrays are parallel: the user at position i gets the role at position
        // i, so alice is owner, bob editor and carol default.
        Reply reply = post("alice", ALICE_BOARDS + "/jcr:content.save.json", "title", title,
                "teamMemberUserId", new String[] { "alice", "bob", "carol" },
                "teamMemberRoleId", new String[] { "owner", "editor", "default" });
        // The reply carries a redirect to the new board's page, of the form <board>.html.
        String redirect = reply.json().getString("redirect");
        // Cutting the five characters of ".html" leaves the bare board path, to which callers
        // append selectors such as /jcr:content.save.json.
        return redirect.substring(0, redirect.length() - ".html".length());
    }

    /**
     * Joins the first message's heading and content with one space; a missing heading becomes the
     * empty string, so a heading-less message comes back with a leading space, which
     * refusesBlankTitle expects and pinNeedsActionAndCard trims off.
     */
    static String message(Reply reply) throws Exception {
        JSONObject message = reply.json().getJSONArray("messages").getJSONObject(0);
        return message.optString("heading", "") + " " + message.getString("content");
    }

    /** Job 1: the board page with its title, stream and team. */
    @Test
    public void createsBoardWithTeam() throws Exception {
        String title = unique("Launch ");
        String board = createBoard(title);
        // The posted title comes back as jcr:title of the page content.
        assertEquals(title, get("alice", board + "/jcr:content.json").json().getString("jcr:title"));
        // A 200 on the default activity stream shows the stream is made together with the board.
        assertEquals(200, get("alice", board + "/activities/default.json").status);
        // bob, added as editor, can read the board, while an anonymous request gets 404.
        assertEquals(200, get("bob", board + "/jcr:content.json").status);
        assertEquals(404, get(null, board + "/jcr:content.json").status);
    }

    /** Job 1: a blank title creates nothing. */
    @Test
    public void refusesBlankTitle() throws Exception {
        // A title of one space is refused like an empty one; the team is a valid lone owner, so
        // only the title can cause the refusal.
        Reply reply = post("alice", ALICE_BOARDS + "/jcr:content.save.json", "title", " ",
                "teamMemberUserId", "alice", "teamMemberRoleId", "owner");
        assertEquals(" Please enter a board title.", message(reply));
    }

    /** Job 1: the team member lists must pair, name known roles and hold an owner. */
    @Test
    public void checksTheTeamMemberList() throws Exception {
        String save = ALICE_BOARDS + "/jcr:content.save.json";
        // Each post breaks one rule while the others hold: an unknown role id, two users against
        // one role, and a team without an owner; contains is used because message prefixes the
        // heading.
        assertTrue(message(post("alice", save, "title", unique("T"), "teamMemberUserId", "alice",
                "teamMemberRoleId", "boss")).contains("The role boss is not available for geometrixx."));
        assertTrue(message(post("alice", save, "title", unique("T"), "teamMemberUserId", new String[] { "alice", "bob" },
                "teamMemberRoleId", "owner")).contains("userIds and roleIds must have the same size."));
        assertTrue(message(post("alice", save, "title", unique("T"), "teamMemberUserId", "bob",
                "teamMemberRoleId", "editor")).contains("no owners specified"));
    }

    /** Job 1: a boards page outside every tenant takes no boards. */
    @Test
    @SuppressWarnings("deprecation")
    public void refusesUnknownTenant() throws Exception {
        // An administrative session creates a cq:Page outside the tenant tree whose jcr:content
        // has the boards page resource type, so the save request there is served as a boards page.
        Session admin = host.getRepository().loginAdministrative(null);
        try {
            // Created only when absent, so later runs against the same repository reuse the page.
            if (!admin.nodeExists("/content/mac/notenant/boards")) {
                org.apache.jackrabbit.commons.JcrUtils.getOrCreateByPath("/content/mac/notenant/boards", "cq:Page", admin)
                        .addNode("jcr:content", "nt:unstructured").setProperty("sling:resourceType", "mac/components/boardspage");
                admin.save();
            }
        } finally {
            // Logged out in finally, so a failure while creating the page does not leave the
            // session open.
            admin.logout();
        }
        Reply reply = post("alice", "/content/mac/notenant/boards/jcr:content.save.json", "title", "X",
                "teamMemberUserId", "alice", "teamMemberRoleId", "owner");
        // The save on that page is refused by tenant, although title and team are valid.
        assertTrue(message(reply).contains("Unknown tenant."));
    }

    /** Job 2: a new title and a changed team; an editor renames it, and the team stays. */
    @Test
    public void editsBoard() throws Exception {
        String board = createBoard(unique("Draft "));
        String title = unique("Final ");
        // Saving on the board's own content edits it instead of creating another board; the new
        // team drops bob and makes carol an editor.
        Reply reply = post("alice", board + "/jcr:content.save.json", "title", title,
                "teamMemberUserId", new String[] { "alice", "carol" }, "teamMemberRoleId", new String[] { "owner", "editor" });
        assertEquals(board + ".html", reply.json().getString("redirect"));
        assertEquals(title, get("alice", board + "/jcr:content.json").json().getString("jcr:title"));
        // bob, dropped from the team, now gets 404, while carol keeps read access.
        assertEquals(404, get("bob", board + "/jcr:content.json").status);
        assertEquals(200, get("carol", board + "/jcr:content.json").status);

        String renamed = unique("Renamed ");
        // carol, now an editor, renames the board; the team she posts, with bob as owner, is not
        // applied, since bob still gets 404 afterwards.
        Reply edited = post("carol", board + "/jcr:content.save.json", "title", renamed,
                "teamMemberUserId", new String[] { "carol", "bob" }, "teamMemberRoleId", new String[] { "owner", "owner" });
        // The reply body serves as the assertion message, so a refusal shows its text when the
        // check fails.
        assertEquals(edited.body, board + ".html", edited.json().getString("redirect"));
        assertEquals(renamed, get("alice", board + "/jcr:content.json").json().getString("jcr:title"));
        assertEquals(404, get("bob", board + "/jcr:content.json").status);
    }

    /** Job 3: from the pin dialog, the caller owns the new board. */
    @Test
    public void createsBoardToPinCard() throws Exception {
        String title = unique("Pins ");
        // The toPinCard selector takes a title and no team lists, and answers a JSON summary of
        // the board instead of a redirect.
        JSONObject board = post("bob", "/content/mac/geometrixx/home/users/bob/boards/jcr:content.save.toPinCard.json",
                "title", title).json();
        assertEquals(title, board.getString("title"));
        assertEquals(0, board.getLong("cardsNb"));
        // usersNb is the string "1" because the caller alone forms the team; cardsNb is a number,
        // 0 for a new board.
        assertEquals("1", board.getString("usersNb"));
        assertTrue(board.getLong("created") > 0);
        assertEquals(200, get("bob", board.getString("path") + "/jcr:content.json").status);
    }

    /** Job 4: the owner deletes the board; an editor may not. */
    @Test
    public void deletesBoard() throws Exception {
        String board = createBoard(unique("Gone "));
        // bob is editor on a board from createBoard, and an editor is refused deletion.
        Reply refused = post("bob", board + "/jcr:content.delete.json");
        assertTrue(message(refused), message(refused).contains("Not allowed to delete this board."));
        Reply deleted = post("alice", board + "/jcr:content.delete.json");
        // After deletion the owner is sent back to the boards page.
        assertEquals(ALICE_BOARDS + ".html", deleted.json().getString("redirect"));
        assertEquals(404, get("alice", board + "/jcr:content.json").status);
    }

    /** Job 12: a board and the feed report a change after a given time, and none later. */
    @Test
    public void pollsForNews() throws Exception {
        // Taking one millisecond off keeps the board's creation strictly after since, even when
        // both fall in the same millisecond.
        long before = System.currentTimeMillis() - 1;
        String board = createBoard(unique("Polled "));
        // The board and alice's feed each count one change since then: the new board.
        assertEquals(1, get("alice", board + "/jcr:content.refresh.json?since=" + before).json().getInt("count"));
        assertEquals(1, get("alice", ALICE_FEED + "/jcr:content.refresh.json?since=" + before).json().getInt("count"));
        // A since value one second ahead of now lies after every change, so the count is 0.
        long later = System.currentTimeMillis() + 1000;
        assertEquals(0, get("alice", board + "/jcr:content.refresh.json?since=" + later).json().getInt("count"));
        // A since value that is not a number yields 500.
        assertEquals(500, get("alice", board + "/jcr:content.refresh.json?since=soon").status);
    }

    /** Job 15: a member reads the boards of its teams; only owners and editors may write them. */
    @Test
    public void listsBoardsOfTheUser() throws Exception {
        String board = createBoard(unique("Listed "));
        // BoardManager is called as a service with a resolver logged in as the user, instead of
        // over HTTP.
        BoardManager boardManager = host.getService(BoardManager.class);
        ResourceResolver carol = login("carol");
        try {
            // carol has the default role, so the board is readable for her but not writeable.
            assertTrue(paths(boardManager.getReadableBoards(carol, "carol")).contains(board));
            assertFalse(paths(boardManager.getWriteableBoards(carol, "carol")).contains(board));
        } finally {
            carol.close();
        }
        // A static card uploaded by alice must reach bob's feed.
        multipart("alice", board + "/jcr:content.createStaticCard.json", "image/png", "file", png(4, 4));
        ResourceResolver bob = login("bob");
        try {
            // bob, as editor, may write the board.
            assertTrue(paths(boardManager.getWriteableBoards(bob, "bob")).contains(board));
            List<String> cards = new ArrayList<String>();
            for (Card card : boardManager.getOrCreateFeed(bob, "bob", true).getCards()) {
                cards.add(card.getPath());
            }
            // The collected paths serve as the assertion message, showing what the feed held.
            assertTrue(cards.toString(), cards.contains(board + "/jcr:content/cards/file-bin"));
        } finally {
            bob.close();
        }
    }

    /**
     * Opens a JCR session whose password is the user name itself, then wraps it in a Sling
     * resolver through the user.jcr.session key, so the resolver acts with that user's rights;
     * callers close it in finally.
     */
    static ResourceResolver login(String user) throws Exception {
        Session session = host.getRepository().login(new SimpleCredentials(user, user.toCharArray()), null);
        Map<String, Object> authInfo = new HashMap<String, Object>();
        authInfo.put("user.jcr.session", session);
        return host.getResourceResolverFactory().getResourceResolver(authInfo);
    }

    /**
     * Turns boards into paths, so contains can compare them with the strings that createBoard
     * returns.
     */
    private static List<String> paths(Iterable<Board> boards) {
        List<String> paths = new ArrayList<String>();
        for (Board b : boards) {
            paths.add(b.getPath());
        }
        return paths;
    }
}
