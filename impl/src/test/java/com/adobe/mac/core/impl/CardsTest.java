/*
 * Covers cards on boards: static uploads, pinning between boards, deletion with later collection
 * of reference cards, hiding from a feed, shared activities turned into cards, share-frame data,
 * comments and view markers. Boards come from BoardsTest.createBoard, so alice owns them with bob
 * as editor and carol on the team, and refusals are read through BoardsTest.message. Where a card
 * appears only after the request returns, waitForCard polls the repository for it. The garbage
 * collector is run by hand, and view state is read by adapting a card resource to Updatable.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.Updatable;
import com.day.cq.dam.api.AssetManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 5 to 11, 13 and 14: cards.
 */
public class CardsTest extends HostedTest {

    /** Uploads a static card to the board; answers its path, or the refusal. */
    static String staticCard(String board, byte[] file, String type) throws Exception {
        Reply reply = multipart("alice", board + "/jcr:content.createStaticCard.json", type, "file", file);
        // On 200 the card is taken to be the node file-bin under the board's cards; on any other
        // status the body is returned, so callers can match the refusal text.
        return reply.status == 200 ? board + "/jcr:content/cards/file-bin" : reply.body;
    }

    static String staticCard(String board) throws Exception {
        // The default upload is an 8 by 8 PNG.
        return staticCard(board, png(8, 8), "image/png");
    }

    /** Creates a DAM asset of the tenant; answers its path. */
    @SuppressWarnings("deprecation")
    static String asset(String name) throws Exception {
        // The asset is written below the tenant's DAM root with an administrative resolver that is
        // closed in finally.
        ResourceResolver admin = host.getResourceResolverFactory().getAdministrativeResourceResolver(null);
        try {
            String path = "/content/dam/mac/geometrixx/" + name + ".png";
            admin.adaptTo(AssetManager.class).createAsset(path, new ByteArrayInputStream(png(16, 12)), "image/png", true);
            return path;
        } finally {
            admin.close();
        }
    }

    /** Jobs 5 and 6: pinning makes a reference card on the other board; unpinning removes it. */
    @Test
    public void pinsAndUnpinsCard() throws Exception {
        String source = staticCard(BoardsTest.createBoard(unique("Source ")));
        String target = BoardsTest.createBoard(unique("Target "));
        // Pinning is requested on the target board with the source card's path; the reply gives
        // the source path and the target's counts: cardsNb 1 and usersNb "3" for alice, bob and
        // carol.
        JSONObject pinned = post("alice", target + "/jcr:content.pin.json", "action", "pin", "cardPath", source).json();
        assertEquals(1, pinned.getLong("cardsNb"));
        assertEquals("3", pinned.getString("usersNb"));
        assertEquals(source, pinned.getString("path"));
        // The reference card is named ref_to_ followed by the source card's node name.
        String ref = target + "/jcr:content/cards/ref_to_file-bin";
        assertEquals("mac/components/cards/reference", get("alice", ref + ".json").json().getString("sling:resourceType"));

        // Unpinning with the same source path removes that reference, and the count goes back to
        // 0.
        JSONObject unpinned = post("alice", target + "/jcr:content.pin.json", "action", "unpin", "cardPath", source).json();
        assertEquals(0, unpinned.getLong("cardsNb"));
        assertEquals(404, get("alice", ref + ".json").status);
    }

    /** Job 5: the action and the card path must be given. */
    @Test
    public void pinNeedsActionAndCard() throws Exception {
        String board = BoardsTest.createBoard(unique("Pins "));
        // Without an action the reply is 400, even though a cardPath is given.
        Reply noAction = post("alice", board + "/jcr:content.pin.json", "cardPath", "/x");
        assertEquals(400, noAction.status);
        assertEquals("action parameter is missing or incorrect", BoardsTest.message(noAction).trim());
        // With an action but no cardPath the request is also refused with 400.
        Reply noCard = post("alice", board + "/jcr:content.pin.json", "action", "pin");
        assertEquals(400, noCard.status);
        assertEquals("cardPath parameter is missing", BoardsTest.message(noCard).trim());
    }

    /** Jobs 7 and 43: deleting a card marks its reference cards, which the collector removes. */
    @Test
    public void deletesCardAndCollectsItsReferences() throws Exception {
        String board = BoardsTest.createBoard(unique("Holder "));
        String card = staticCard(board);
        String other = BoardsTest.createBoard(unique("Pinned "));
        post("alice", other + "/jcr:content.pin.json", "action", "pin", "cardPath", card);
        String ref = other + "/jcr:content/cards/ref_to_file-bin";
        // Deleting goes through the same pin selector with action delete, on the card's own board.
        JSONObject deleted = post("alice", board + "/jcr:content.pin.json", "action", "delete", "cardPath", card).json();
        assertEquals(0, deleted.getLong("cardsNb"));
        assertEquals(404, get("alice", card + ".json").status);
        // The reference on the other board still exists at first; only the collector removes it.
        assertEquals(200, get("alice", ref + ".json").status);

        // Taken before the collector runs, one millisecond early, so the change it makes counts as
        // after since.
        long before = System.currentTimeMillis() - 1;
        // The collector is picked from the registered Runnable services and run once in the test
        // thread.
        for (Runnable task : host.getServices(Runnable.class)) {
            if (task instanceof GarbageCollectorImpl) {
                task.run();
            }
        }
        assertEquals(404, get("alice", ref + ".json").status);
        // Removing the reference counts as one change on the other board.
        assertEquals(1, get("alice", other + "/jcr:content.refresh.json?since=" + before).json().getInt("count"));
    }

    /** Job 8: a hidden card leaves the user's feed. */
    @Test
    public void hidesCardFromFeed() throws Exception {
        String card = staticCard(BoardsTest.createBoard(unique("Feed ")));
        assertTrue(feedCards("alice").contains(card));
        // Unpinning from alice's feed hides the card for alice only; bob's feed still holds it.
        Reply reply = post("alice", BoardsTest.ALICE_FEED + "/jcr:content.pin.json", "action", "unpin", "cardPath", card);
        assertEquals(200, reply.status);
        assertFalse(feedCards("alice").contains(card));
        assertTrue(feedCards("bob").contains(card));
    }

    /**
     * Reads the user's feed through BoardManager with that user's resolver, closed in finally, and
     * returns the card paths.
     */
    private static List<String> feedCards(String user) throws Exception {
        List<String> cards = new ArrayList<String>();
        ResourceResolver resolver = BoardsTest.login(user);
        try {
            for (Card c : host.getService(BoardManager.class).getOrCreateFeed(resolver, user, true).getCards()) {
                cards.add(c.getPath());
            }
        } finally {
            resolver.close();
        }
        return cards;
    }

    /** Job 9: an image becomes a static card; anything else is refused. */
    @Test
    public void uploadsImageAsCard() throws Exception {
        String board = BoardsTest.createBoard(unique("Images "));
        String card = staticCard(board);
        JSONObject props = get("alice", card + ".json").json();
        // The card's title is file.bin, and its node is named file-bin.
        assertEquals("file.bin", props.getString("jcr:title"));
        assertEquals("mac/components/cards/generic", props.getString("sling:resourceType"));
        assertEquals(200, get("alice", card + "/image/file.json").status);

        // A text/plain upload is refused, and the returned body names the mime type.
        String refused = staticCard(board, "not an image".getBytes("UTF-8"), "text/plain");
        assertTrue(refused, refused.contains("Cannot create static card from mime type: text/plain"));
    }

    /** Job 10: a shared asset becomes an asset card with the share text as its first comment. */
    @Test
    public void sharesAssetToBoard() throws Exception {
        String board = BoardsTest.createBoard(unique("Shared "));
        String asset = asset(unique("banner"));
        // An activity JSON with verb share: the object's id is the asset path, displayName becomes
        // the card title and content becomes the first comment.
        String activity = "{\"verb\":\"share\",\"title\":\"Nice banner\",\"content\":\"look at this\","
                + "\"object\":{\"objectType\":\"image\",\"id\":\"" + asset + "\",\"displayName\":\"Banner\"}}";
        // Posting the activity to the board's content answers 201, with the same path in the
        // Location header and in the JSON.
        Reply reply = post("alice", board + "/jcr:content", "activity", activity);
        assertEquals(201, reply.status);
        assertEquals(reply.header("Location"), reply.json().getString("path"));

        // The card is made only after the reply, so the test polls for it.
        Card card = waitForCard(board);
        assertEquals(Card.CardType.ASSET, card.getType());
        assertEquals("Banner", card.getValueMap().get("jcr:title", String.class));
        assertEquals(asset, card.getValueMap().get("image/fileReference", String.class));
        assertEquals("look at this", card.getCommentCollection(false).getCommentList().get(0).getMessage());
    }

    /** Job 10: the curator's card type follows the shared object; other types make no card. */
    @Test
    public void curatorChoosesCardType() throws Exception {
        String reports = BoardsTest.createBoard(unique("Reports "));
        // A report object with chartType abntest gives a card of resource type
        // mac/components/cards/abntest.
        post("alice", reports + "/jcr:content", "activity", "{\"verb\":\"share\",\"title\":\"KPI\",\"object\":"
                + "{\"objectType\":\"report\",\"subType\":\"sc_report\",\"chartType\":\"abntest\",\"displayName\":\"Test\"}}");
        assertEquals("mac/components/cards/abntest", waitForCard(reports).getResourceType());

        String tweets = BoardsTest.createBoard(unique("Tweets "));
        post("alice", tweets + "/jcr:content", "activity", "{\"verb\":\"share\",\"title\":\"Tweet\",\"object\":"
                + "{\"objectType\":\"tweet\",\"displayName\":\"hello\"}}");
        assertEquals(Card.CardType.TWITTER, waitForCard(tweets).getType());

        String others = BoardsTest.createBoard(unique("Others "));
        // Neither a document share nor a like of an image should make a card.
        post("alice", others + "/jcr:content", "activity", "{\"verb\":\"share\",\"title\":\"Doc\",\"object\":"
                + "{\"objectType\":\"document\",\"displayName\":\"doc\"}}");
        post("alice", others + "/jcr:content", "activity", "{\"verb\":\"like\",\"title\":\"Doc\",\"object\":"
                + "{\"objectType\":\"image\",\"id\":\"/x\"}}");
        // No card is awaited here, so a fixed half-second wait gives the curator time before
        // checking that the cards node is absent or empty.
        Thread.sleep(500);
        ResourceResolver resolver = BoardsTest.login("alice");
        try {
            Resource cards = resolver.getResource(others + "/jcr:content/cards");
            assertTrue(cards == null || !cards.listChildren().hasNext());
        } finally {
            resolver.close();
        }
    }

    /** The first card of the board once the curator made it, read as alice. */
    private static Card waitForCard(String board) throws Exception {
        // Up to 100 tries 50 ms apart, about five seconds, each with a fresh alice resolver; the
        // resolver of the successful try is left open because the returned Card is read through
        // it.
        for (int i = 0; i < 100; i++) {
            ResourceResolver resolver = BoardsTest.login("alice");
            Resource cards = resolver.getResource(board + "/jcr:content/cards");
            if (cards != null && cards.listChildren().hasNext()) {
                return cards.listChildren().next().adaptTo(Card.class);
            }
            resolver.close();
            Thread.sleep(50);
        }
        // Fails the calling test when no card shows up in time.
        throw new AssertionError("no card on " + board);
    }

    /** Job 11: share-frame data are stored below the tenant's card data; without payload nothing is. */
    @Test
    public void storesShareFrameData() throws Exception {
        // Fields below payload/ become the stored node's properties and children: payload/series/a
        // becomes property a of child series, and @@CARD_DATA_PATH@@ in a value is replaced by the
        // new node's path.
        Reply reply = post("alice", "/etc/mac/shareframe", "payload/jcr:title", "Chart", "payload/series/a", "1",
                "payload/dataUrl", "@@CARD_DATA_PATH@@/image");
        assertEquals(201, reply.status);
        String path = reply.json().getString("path");
        // The node lies under the tenant's carddata in year, month and day folders, with a numeric
        // name.
        assertTrue(path, path.matches("/content/mac/geometrixx/carddata/\\d{4}/\\d{2}/\\d{2}/\\d+"));
        JSONObject data = get("alice", path + ".json").json();
        assertEquals("Chart", data.getString("jcr:title"));
        assertEquals(path + "/image", data.getString("dataUrl"));
        assertEquals("1", get("alice", path + "/series.json").json().getString("a"));

        // A post without any payload field fails with 500 and the error "no payload".
        Reply empty = post("alice", "/etc/mac/shareframe", "other", "x");
        assertEquals(500, empty.status);
        assertEquals("no payload", empty.json().getString("error"));
    }

    /** Job 13: a comment, with an annotation preview, and its activity. */
    @Test
    public void commentsOnCard() throws Exception {
        String card = staticCard(BoardsTest.createBoard(unique("Talk ")));
        // The annotation image is sent as a data URL holding a base64 PNG, and is later found as
        // preview.png under the comment.
        String image = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(4, 4));
        JSONObject comment = post("bob", card + ".mac-comment.json", "text", "Love it",
                "annotationData", "{\"dimension\":{\"w\":4,\"h\":4}}", "annotationImage", image).json();
        assertEquals("Love it", comment.getString("text"));
        assertEquals("bob", comment.getJSONObject("actor").getString("userId"));
        // UsersTest may have renamed bob to Robert
        assertTrue(comment.getJSONObject("actor").getString("formattedName").endsWith(" Baker"));
        assertEquals(200, get("alice", comment.getString("path") + "/preview.png.json").status);
        // Bob's stream list must name the default stream.
        assertTrue(get("bob", "/bin/mac/streams.json").body.contains("\"name\":\"default\""));

        // An empty text is refused with 400.
        Reply missing = post("bob", card + ".mac-comment.json", "text", "");
        assertEquals(400, missing.status);
    }

    /** Job 14: viewing a new card stores the viewer's marker once; the highlight lasts its minute. */
    @Test
    public void marksCardViewed() throws Exception {
        String card = staticCard(BoardsTest.createBoard(unique("Seen ")));
        ResourceResolver resolver = BoardsTest.login("bob");
        // Read before bob marks the card, through a resolver closed right after adapting; the cast
        // to AbstractUpdatableImp reaches getState.
        AbstractUpdatableImp fresh = (AbstractUpdatableImp) resolver.getResource(card).adaptTo(Updatable.class);
        resolver.close();
        assertEquals(Updatable.ViewState.NEW, fresh.getViewState());
        // A card bob has never viewed has state /created/setUntil.
        assertEquals("/created/setUntil", fresh.getState());

        // The viewed selector reports marked true and stores bob's marker as viewed under his
        // home.
        assertTrue(post("bob", card + ".viewed.json").json().getBoolean("marked"));
        assertEquals(200, get("bob", "/content/mac/geometrixx/home/users/bob/viewed.json").status);
        resolver = BoardsTest.login("bob");
        AbstractUpdatableImp seen = (AbstractUpdatableImp) resolver.getResource(card).adaptTo(Updatable.class);
        resolver.close();
        // After marking, /setUntil is dropped from the state, yet the view state is still NEW.
        assertEquals("/created", seen.getState());
        assertEquals(Updatable.ViewState.NEW, seen.getViewState());
    }
}
