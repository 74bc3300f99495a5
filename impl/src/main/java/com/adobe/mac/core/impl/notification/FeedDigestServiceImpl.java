/*
 * Builds the activity digest for one user as a tree of Modification objects. Each board from the
 * board manager becomes a root, its cards changed at or after beginDate become children, and
 * comments by other authors created in that range hang under their cards. A card with such
 * comments is listed under its board even when the card itself is unchanged. Boards that end with
 * no children are left out of the returned list.
 */
package com.adobe.mac.core.impl.notification;

import com.adobe.granite.comments.Comment;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.MacHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype=false, immediate=true)
@Service(FeedDigestService.class)
public class FeedDigestServiceImpl implements FeedDigestService {

    final private static Logger log = LoggerFactory.getLogger(FeedDigestService.class);

    @Reference
    private BoardManager boardManager;

    @Reference
    private MacHelper macHelper;

    /**
     * Builds a tree of board, then changed or commented cards, then other users' comments. Changes
     * at or after beginDate count.
     */
    @Override
    public List<Modification> generateDigest(ResourceResolver resourceResolver, FeedDigestEvent.Type domainType, String userID, long beginDate) {
        List<Modification> modifications = new LinkedList<Modification>();

        // Boards are fetched through the given resolver on behalf of userID; the three flags are
        // passed straight to BoardManager.
        Iterable<Board> boards = boardManager.getBoards(resourceResolver,userID, false, true, true);
        for(Board board: boards) {
            Modification boardModification = new Modification(board);
            Iterable<Card> cards = board.getCards();
            for(Card card: cards) {
                Modification cardModification = new Modification(card);
                // A card that is both changed and commented is added here first, so the
                // containment check below skips it later. Example with beginDate 1000: a card
                // modified at 900 that has another author's comment at 1200 appears once, holding
                // that comment.
                if(changedInTimeRange(beginDate,card.getLastModified())) {
                    boardModification.addChild(cardModification);
                }
                // A null collection is skipped, leaving the card judged only by its own
                // last-modified time.
                CommentCollection cs = card.getCommentCollection(false);
                if (cs != null) {
                    List<Comment> comments = cs.getCommentList();
                    for(Comment comment: comments) {
                        // Comments by the digest's own user are excluded by an exact match of the
                        // author name against userID.
                        if(changedInTimeRange(beginDate,comment.getCreated().getTimeInMillis()) &&
                          (!comment.getAuthorName().equals(userID))) {
                            Modification commentModification = new Modification(comment);
                            cardModification.addChild(commentModification);
                            // A card with new comments is listed even if it was not changed itself.
                            if (!boardModification.getChildModifications().contains(cardModification)) {
                                boardModification.addChild(cardModification);
                            }
                        }
                    }
                }

            }
            if(boardModification.hasChilds()) {
                modifications.add(boardModification);
            }
        }
        return modifications;
    }

    /**
     * True only when modificationDate is zero or more and not before beginDate, so any negative
     * value counts as no date. Example with beginDate 1000: 1000 and 1500 give true, while 999 and
     * -1 give false.
     */
    private boolean changedInTimeRange(
                                      long beginDate,
                                      long modificationDate) {

        boolean inModificationRange = false;

        boolean hasModificationDate   = (modificationDate > -1 );
        boolean isInModificationRange = (modificationDate >= beginDate);

        if (hasModificationDate) {
            if(isInModificationRange) {
                inModificationRange = true;
            }
        }

        return inModificationRange;
    }

    protected void bindBoardManager(BoardManager boardManager) {
        this.boardManager = boardManager;
    }

    /**
     * The field is cleared only when the departing service is the one held, so a newer binding
     * survives a late unbind.
     */
    protected void unbindBoardManager(BoardManager boardManager) {
        if (this.boardManager == boardManager) {
            this.boardManager = null;
        }
    }

    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(MacHelper macHelper) {
        if (this.macHelper == macHelper) {
            this.macHelper = null;
        }
    }

}
