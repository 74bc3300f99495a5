package com.adobe.mac.core.impl;

import com.adobe.mac.core.Board;
import com.adobe.mac.core.BoardManager;
import com.adobe.mac.core.Card;
import com.adobe.mac.core.Feed;
import com.adobe.mac.core.MacException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Feed which gathers all visible cards in all the user's
 * boards.
 *
 */
public class FeedImpl extends ResourceWrapper implements Feed {

    private static final Logger log = LoggerFactory.getLogger(FeedImpl.class);

    private final String username;

    private final BoardManager boardManager;

    /**
     * The username is the name of the feed page's parent: a feed page at /home/users/x1/feed gives
     * "x1".
     */
    public FeedImpl(Resource feedPageResource, BoardManager boardManager) throws MacException {
        super(feedPageResource);
        this.username = feedPageResource.getParent().getName();
        this.boardManager = boardManager;
    }

    /**
     * True when the jcr:content child is, or inherits from, the feedpage resource type.
     */
    public static boolean canAdaptFrom(Resource r) {
        Resource content = r.getChild("jcr:content");
        return content != null && ResourceUtil.isA(content, "mac/components/feedpage");
    }

    public boolean canReorder() {
        return false;
    }

    /**
     * Cards are deduplicated across boards by JCR identifier, keeping the first occurrence. Cards
     * with no backing node, or whose identifier cannot be read, are left out. The result is sorted
     * by lastModified, newest first.
     */
    public Iterable<Card> getCards() {
        List<Card> cards = new ArrayList<Card>();
        Set<String> seen = new HashSet<String>();
        Iterable<Board> boards = boardManager.getBoards(getResourceResolver(),
                username, false, true, true);
        for (Board b : boards) {
            for (Card c : b.getCards()) {
                Node cNode = c.adaptTo(Node.class);
                if (cNode != null) {
                    try {
                        String id = cNode.getIdentifier();
                        if (!seen.contains(id)) {
                            seen.add(id);
                            cards.add(c);
                        }
                    } catch (RepositoryException ex) {
                        log.error("getting identifier", ex);
                    }
                }
            }
        }
        Collections.sort(cards, new Comparator<Card>() {

            public int compare(Card c1, Card c2) {
                // Only the sign of the long difference is returned. Casting it to int could flip
                // the sign: a gap of 3,000,000,000 ms overflows int.
                long diff = c2.getLastModified() - c1.getLastModified();
                return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
            }
        });
        return cards;
    }

    /**
     * Returns the newest card's lastModified, or 0 when there are no cards. Each call rebuilds and
     * sorts the whole card list.
     */
    public long getTimeOfLastContentsChange() {
        long result = 0;
        for (Iterator<Card> cards = getCards().iterator(); cards.hasNext();) {
           result = cards.next().getLastModified();
           // always return the lastModified of the first card in the list
           break;
        }
        return result;
    }
}
