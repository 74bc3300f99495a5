package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityObject;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.socialgraph.Direction;
import com.adobe.granite.socialgraph.GraphNode;
import com.adobe.granite.socialgraph.Relationship;
import com.adobe.granite.socialgraph.SocialGraph;
import com.adobe.mac.core.Board;
import com.adobe.mac.core.Card;
import com.adobe.mac.core.CommentStream;
import com.adobe.mac.core.DanglingReferenceException;
import com.adobe.mac.core.GarbageCollector;
import com.adobe.mac.core.MacException;
import com.adobe.mac.core.TeamMember;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;
import javax.jcr.version.VersionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Board}.
 */
public class BoardImpl extends ResourceWrapper implements Board {

    private static final Logger log = LoggerFactory.getLogger(BoardImpl.class);

    private final Node boardContent;

    private final ActivityManager activityMgr;

    private final GarbageCollector garbageCollector;

    private final ResourceResolverFactory resolverFactory;

    /**
     * Constructor
     *
     * @param board the resource that represents the board
     */
    public BoardImpl(Resource board, ActivityManager activityMgr, GarbageCollector garbageCollector, ResourceResolverFactory resolverFactory) throws MacException {
        super(board);
        this.activityMgr = activityMgr;
        this.garbageCollector = garbageCollector;
        Resource content = board.getChild("jcr:content");
        // Only resources whose jcr:content is of the boardpage type are accepted; canAdaptFrom
        // applies the same test without throwing.
        if (!ResourceUtil.isA(content, "mac/components/boardpage")) {
            throw new MacException("not a board: " + board.getPath());
        }
        boardContent = content.adaptTo(Node.class);
        this.resolverFactory = resolverFactory;
    }

    public static boolean canAdaptFrom(Resource r) {
        Resource content = r.getChild("jcr:content");
        // Same test as the constructor, returning false instead of throwing.
        return content != null && ResourceUtil.isA(content, "mac/components/boardpage");
    }

    public boolean canReorder() {
        return true;
    }

    public Card createCard(Activity activity, String userId) {
        try {
            Node cardsNode = obtainCardsNode();

            Node card = null;

            // get the activity object sub type
            ActivityObject object = activity.getObject();
            // The sub type comes from the object's properties. A null object leaves both the type
            // and the sub type null.
            String objSubType = (object == null ? null : (String) object.getProperties().get("subType", String.class));

            // map the legacy "sc-asset" sub type to "asset"
            if ("sc-asset".equals(objSubType)) {
                objSubType = "asset";
            }

            // get the activity object type
            String objType = (object == null ? null : object.getObjectType());

            // map the legacy "sc-asset" type to "asset"
            if ("sc-asset".equals(objType)) {
                objType = "asset";
            }
            // for comments we pretend it's an annotation
            else if ("comment".equals(objType)) {
                // This sends comments down the annotation branch below, which also requires an
                // asset target.
                objSubType = "annotation";
            }

            // get the target sub type
            ActivityObject target = activity.getTarget();
            String targetType = (target == null ? null : (String) target.getProperties().get("subType", String.class));

            // map the legacy "sc-asset" sub type to "asset"
            if ("sc-asset".equals(targetType)) {
                targetType = "asset";
            }

            // for annotations and comments, see if we already have a card with the same target
            if ("asset".equals(targetType)) {
                String assetPath = target.getId();
                if (assetPath != null) {
                    card = findCard(cardsNode, assetPath);
                }
            }
            else if ("asset".equals(objSubType)) {
                String assetPath = object.getId();
                if (assetPath != null) {
                    card = findCard(cardsNode, assetPath);
                }
            }

            // A reused card keeps its name and image node. It only gets fresh timestamps and is
            // moved to the front.
            if (card == null) {
                String title = createCardName(activity.getTitle());
                card = JcrUtil.createUniqueNode(cardsNode, title, NodeType.NT_UNSTRUCTURED, cardsNode.getSession());
                card.addMixin(NodeType.MIX_REFERENCEABLE);
                card.addMixin(NodeType.MIX_LAST_MODIFIED);
            }

            // set refAddedTo (in case the card is already there)
            card.setProperty("refAddedTo", System.currentTimeMillis());
            // and lastModified
            card.setProperty(Property.JCR_LAST_MODIFIED, Calendar.getInstance());

            // move to beginning of collection
            moveToCollectionStart(cardsNode, card);

            // let's see what else we can use to augment the card
            if ("image".equals(objType)) {
                // The branches are tested in this order, so an image object is never augmented as
                // a report or annotation, whatever its sub type.
                augmentAsDAMAssetCard(card, activity);
            }
            else if ("sc_report".equals(objSubType)) {
                augmentAsReportCard(card, activity);
            }
            else if ("annotation".equals(objSubType) && "asset".equals(targetType)) {
                augmentAsAnnotationCard(card, activity);
            }

            log.info("Created new board card for user {} at {}", userId, card.getPath());

            // also update last modified date for the board
            boardContent.setProperty(Property.JCR_LAST_MODIFIED, Calendar.getInstance());

            return asCard(card);
        } catch (RepositoryException e) {
            // Repository and Mac failures are logged and null is returned. Changes made before the
            // failure are left in the session.
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(), userId);
        } catch (MacException e) {
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(), userId);
        }

        return null;
    }

    /**
     * The match is the card's image child, whose fileReference holds the asset path, so the card
     * is its parent. jcr:contains is a full-text test, and only the first row is used.
     */
    private Node findCard(Node cards, String assetPath) throws RepositoryException {
        // quotes are doubled so the path cannot end the XPath string literal
        String statement = String.format("/jcr:root%s//*[jcr:contains(@fileReference,'%s')]", ISO9075.encodePath(cards.getPath()), assetPath.replace("'", "''"));
        // ISO9075.encodePath escapes path segments that are not valid XPath names, so the
        // collection path can be embedded in the query.
        Query query = cards.getSession().getWorkspace().getQueryManager().createQuery(statement, "xpath");
        QueryResult result = query.execute();
        RowIterator iter = result.getRows();
        if (iter.hasNext()) {
            // return the card nodes, which is the parent of "image"
            return iter.nextRow().getNode().getParent();
        }

        return null;
    }

    public Card createReferenceCard(Activity activity, String userId, Card primaryCard) {
        try {
            Node cardsNode = obtainCardsNode();
            Node primaryNode = primaryCard.adaptTo(Node.class);
            String identifier = primaryNode.getIdentifier();

            String title = createCardName(activity.getTitle());

            Card refCard = createReferenceCard(cardsNode, identifier, title);
            log.info("Created new board card for user {} at {}", userId, refCard.getPath());

            // also update last modified date for the board
            boardContent.setProperty(Property.JCR_LAST_MODIFIED, Calendar.getInstance());

            return refCard;
        } catch (MacException e) {
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(), userId);
        } catch (RepositoryException e) {
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(), userId);
        }
        return null;
    }

    public Card createStaticCard(String userId, String fileName, String mimeType, InputStream inputStream) throws MacException {
        try {
            // The mime type is checked before anything is written; the finally below still closes
            // the stream when the type is rejected.
            if (!StringUtils.startsWith(mimeType, "image/")) {
                throw new MacException("Cannot create static card from mime type: " + mimeType);
            }

            try {
                Calendar now = Calendar.getInstance();
                String cardName = createCardName(fileName);

                Node cardsNode = obtainCardsNode();
                Session session = cardsNode.getSession();
                Node cardNode = JcrUtil.createUniqueNode(cardsNode, cardName, NodeType.NT_UNSTRUCTURED, session);

                cardNode.addMixin(NodeType.MIX_REFERENCEABLE);
                cardNode.addMixin(NodeType.MIX_LAST_MODIFIED);

                cardNode.setProperty("refAddedTo", now.getTimeInMillis());
                cardNode.setProperty(Property.JCR_LAST_MODIFIED, now);

                cardNode.setProperty("jcr:title", fileName);
                cardNode.setProperty("jcr:description", "by " + userId);
                cardNode.setProperty("sling:resourceType", "mac/components/cards/generic");

                // image -> file -> jcr:content
                Node contentNode = cardNode.addNode("image", "nt:unstructured")
                        .addNode("file", "nt:file")
                        .addNode("jcr:content", "nt:resource");

                contentNode.setProperty("jcr:mimeType", mimeType);
                contentNode.setProperty("jcr:data", session.getValueFactory().createBinary(inputStream));

                moveToCollectionStart(cardsNode, cardNode);
                log.info("Created new static board card for user {} at {}", userId, cardNode.getPath());

                // also update last modified date for the board
                boardContent.setProperty(Property.JCR_LAST_MODIFIED, now);

                // This is the only method in this class that saves the session. The other create,
                // pin and unpin methods leave their changes pending.
                session.save();

                return asCard(cardNode);
            }
            catch (Exception e) {
                // Any failure, including ones from the repository or from adapting the new card,
                // is wrapped so that callers see one exception type.
                throw new MacException("Error while creating static card from file: " + fileName, e);
            }
        }
        finally {
            // The stream is closed on every path, so callers must not reuse it after this call.
            IOUtils.closeQuietly(inputStream);
        }
    }

    public Iterable<Card> getCards() {
        List<Card> cards = new ArrayList<Card>();
        try {
            NodeIterator it = boardContent.getNode("cards").getNodes();
            while (it.hasNext()) {
                Node n = it.nextNode();
                try {
                    // Cards whose reference target is gone are left out of the result, and their
                    // identifiers are handed to the garbage collector.
                    cards.add(asCard(n));
                } catch (DanglingReferenceException ex) {
                    // mark the dangling card for garbage collection
                    garbageCollector.mark(n.getIdentifier());
                }
            }
        } catch (ItemNotFoundException ex) {
            // A board without a cards node yields an empty list.
            log.debug("Getting board members: " + ex);
        } catch (PathNotFoundException ex) {
            log.debug("Getting board members: " + ex);
        } catch (RepositoryException ex) {
            log.error("Getting board members", ex);
        } catch (MacException ex) {
            log.error("Getting board members", ex);
        }

        return cards;
    }

    public long getLastModified() {
        try {
            return boardContent.getProperty(Property.JCR_LAST_MODIFIED).getLong();
        } catch (RepositoryException ex) {
            log.debug("exception while getting jcr:lastModified property for " + boardContent, ex);
            // -1 marks a board without jcr:lastModified.
            return -1;
        }
    }

    public long getNumberOfCards() {
        long cnt = 0;
        try {
            NodeIterator it = boardContent.getNode("cards").getNodes();
            // getSize returns -1 when the repository cannot tell the size cheaply; only then are
            // the children counted by hand.
            if (it.getSize() != -1) {
                // size was prefetched
                return it.getSize();
            } else {
                // iterate over members, but stop at 100
                while (it.hasNext()) {
                    it.nextNode();
                    cnt++;
                    // Counting stops when a 101st child is seen and -1 is returned, so callers get
                    // either an exact count up to 100 or -1. A board without a cards node yields
                    // 0.
                    if (cnt > 100) {
                        // TBD think about how to handle this
                        return -1;
                    }
                }
            }
        } catch (ItemNotFoundException ex) {
            log.debug("Getting board members: " + ex);
        } catch (PathNotFoundException ex) {
            log.debug("Getting board members: " + ex);
        } catch (RepositoryException ex) {
            log.error("Getting board members", ex);
        }

        return cnt;
    }

    public long getTimeOfLastContentsChange() {
        // The result is the latest of the board's own jcr:lastModified and, for each card, its
        // refAddedTo, its jcr:lastModified and the jcr:lastModified of the node its ref points to.
        // All are compared as epoch milliseconds. The start value is -1 if the board has no
        // jcr:lastModified.
        long result = getLastModified();
        try {
            NodeIterator it = boardContent.getNode("cards").getNodes();
            boolean done = false;
            while (it.hasNext() && !done) {
                Node n = it.nextNode();
                // ts is reset only once per card, so a missing property leaves the last value
                // read, which has already been compared and cannot raise the maximum.
                long ts = 0;
                try {
                    ts = n.getProperty("refAddedTo").getLong();
                } catch (RepositoryException ex) {
                    // ignore, careless board member creators don't need to care
                }
                if (ts > result) {
                    result = ts;
                }
                try {
                    ts = n.getProperty(Property.JCR_LAST_MODIFIED).getLong();
                } catch (RepositoryException ex) {
                    // ignore, careless board member creators don't need to care
                }
                if (ts > result) {
                    result = ts;
                }
                try {
                    Property ref = n.getProperty("ref");
                    Node referenced = ref.getNode(); // will throw if reference is dangling, will cause this card to be ignored
                    try {
                        ts = referenced.getProperty(Property.JCR_LAST_MODIFIED).getLong();
                    } catch (RepositoryException ex) {
                        // ignore, careless board member creators don't need to care
                    }
                    if (ts > result) {
                        result = ts;
                    }

                } catch (RepositoryException ex) {
                    log.debug("no ref property", ex);
                }
            }
        } catch (ItemNotFoundException ex) {
            log.debug("Getting board members: " + ex);
        } catch (PathNotFoundException ex) {
            log.debug("Getting board members: " + ex);
        } catch (RepositoryException ex) {
            log.error("Getting board members", ex);
        }
        return result;
    }

    public boolean isGroupBoard() {
        return !isUserBoard(); // every board outside a user home is a group board
    }

    public boolean isUserBoard() {
        return BoardManagerImpl.isBelowUserHome(getPath());
    }

    public Card pinCard(Card source) {
        Card refCard = null;

        try {
            Node sourceNode = source.adaptTo(Node.class);
            Node cardsNode = obtainCardsNode();

            // The name is derived from the source's name, so pinning the same card again returns
            // the existing reference card instead of adding another.
            String refName = "ref_to_" + sourceNode.getName();
            if (!cardsNode.hasNode(refName)) {
                if (!sourceNode.isNodeType(NodeType.MIX_REFERENCEABLE)) {
                    // The source is made referenceable so that it can be the target of the weak
                    // ref property written below.
                    sourceNode.addMixin(NodeType.MIX_REFERENCEABLE);
                }
                String identifier = sourceNode.getIdentifier();
                refCard = createReferenceCard(cardsNode, identifier, refName);
            } else {
                // reference card already exists
                refCard = asCard(cardsNode.getNode(refName));
            }

            // also update last modified date for the board
            boardContent.setProperty(Property.JCR_LAST_MODIFIED, Calendar.getInstance());
        } catch (MacException e) {
            // Failures are logged and null is returned. The board's lastModified is updated only
            // on success.
            log.error("Unable to pin card: {} to board", source);
        } catch (RepositoryException e) {
            log.error("Unable to pin card: {} to board", source);
        }
        return refCard;
    }

    public boolean unpinCard(Card card) throws MacException {
        // Only a reference card two levels below this board's content node is removed; the
        // referenced card itself is not touched. false means no such reference was found.
        Node refCard = findReferenceInBoard(card.adaptTo(Node.class));
        if (refCard != null) {
            try {
                refCard.remove();
                // also update last modified date for the board
                boardContent.setProperty(Property.JCR_LAST_MODIFIED, Calendar.getInstance());

                return true;
            } catch (RepositoryException ex) {
                log.error("Removing card from board", ex);
                throw new MacException("Removing card from board", ex);
            }
        }
        return false;
    }

    private Card createReferenceCard(Node cardsNode, String identifier, String refName) throws RepositoryException, MacException {
        // createUniqueNode picks a free name if refName is already taken, so the stored name may
        // differ from the one passed in.
        Node refCard = JcrUtil.createUniqueNode(cardsNode, refName, NodeType.NT_UNSTRUCTURED, cardsNode.getSession());

        moveToCollectionStart(cardsNode, refCard);

        refCard.setProperty("sling:resourceType", "mac/components/cards/reference");
        // A weak reference lets the target be removed while this card stays. Such dangling cards
        // are dropped by getCards and deleted by removeOrphanedReferenceCards.
        refCard.setProperty("ref", identifier, PropertyType.WEAKREFERENCE);
        refCard.setProperty("refAddedTo", System.currentTimeMillis());

        return asCard(refCard);
    }

    private void augmentAsReportCard(Node node, Activity activity) throws RepositoryException, MacException {
        // FIXME - this method should do some validation to ensure that all needed properties are present

        ActivityObject obj = activity.getObject();
        if (obj != null) {
            setProperty(node, "jcr:title", obj.getDisplayName(), "(no title)");
            setProperty(node, "jcr:description", obj.getSummary(), "(no subtitle)");

            // this may not make much sense, but it's uniform
            setProperty(node, "srcuri", obj.getURL(), "");

            // keep the activity's properties
            setProperty(node, "dataUrl", obj.getProperties().get("dataUrl", ""), "");
            setProperty(node, "chartType", obj.getProperties().get("chartType", ""), "");
            setProperty(node, "kpiTitle", obj.getProperties().get("kpiTitle", ""), "");
            setProperty(node, "kpiSubtitle", obj.getProperties().get("kpiSubtitle", ""), "");
        }

        Calendar now = Calendar.getInstance();
        // The activity's publish time, not the current time, becomes jcr:created and the comment
        // timestamp.
        now.setTimeInMillis(activity.getPublished());
        node.setProperty("jcr:created", now);
        node.setProperty("jcr:createdBy", activity.getActorUserId());
        node.setProperty("sling:resourceType", "mac/components/cards/generic");

        // for shared activities, also create a comment
        if ("share".equals(activity.getVerb())) {
            addCardComment(node, now, activity, obj);
        }
    }

    private void augmentAsAnnotationCard(Node node, Activity activity) throws RepositoryException, MacException {
        ActivityObject obj = activity.getObject();
        ActivityObject target = activity.getTarget();

        String assetName = null;

        if (obj != null) {
            if ("comment".equals(obj.getObjectType())) {
                // This method is reached only when the target's sub type is asset, so target is
                // non-null here.
                assetName = target.getDisplayName();
            }
            else {
                assetName = obj.getContent();
            }

            // An existing image child is kept, so a reused card keeps showing the image it was
            // first created with.
            if (!node.hasNode("image")) {
                Node image = node.addNode("image");
                if (obj.getImage() == null) {
                    // use the asset image as image
                    image.setProperty("fileReference", target.getId());
                }
                else {
                    image.setProperty("fileReference", obj.getImage().getURL());
                }
            }
        }

        // Falls back to the last path segment of the target id; for example,
        // "/content/dam/a/b.png" gives "b.png".
        if (assetName == null || assetName.length() == 0) {
            assetName = Text.getName(target.getId());
        }

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(activity.getPublished());
        node.setProperty("jcr:title", assetName);
        node.setProperty("jcr:description", "by " + activity.getActorUserId());
        node.setProperty("sling:resourceType", "mac/components/cards/generic");

        // for shared activities, also create a comment
        if ("share".equals(activity.getVerb())) {
            addCardComment(node, now, activity, obj);
        }
    }

    private void augmentAsDAMAssetCard(Node node, Activity activity) throws RepositoryException, MacException {
        // FIXME - this method should do some validation to ensure that all needed properties are present

        ActivityObject obj = activity.getObject();
        if (obj == null) {
            // this is not supposed to happen
            return;
        }

        String assetName = null;

        assetName = obj.getDisplayName();

        // fall back to the name of the asset path if there is no title
        if (assetName == null || assetName.length() == 0) {
            // Same fallback as for annotations: the last segment of the asset path.
            assetName = Text.getName(obj.getId());
        }

        if (!node.hasNode("image")) {
            // If the object has neither an image URL nor an id, the image node is left without a
            // fileReference.
            Node image = node.addNode("image");
            if (obj.getImage() != null) {
                // the preferred way is to use the image property
                image.setProperty("fileReference", obj.getImage().getURL());
            }
            else if (obj.getId() != null) {
                // fallback on the asset path
                image.setProperty("fileReference", obj.getId());
            }
        }

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(activity.getPublished());

        node.setProperty("jcr:title", assetName);
        node.setProperty("jcr:description", "by " + activity.getActorUserId());
        node.setProperty("sling:resourceType", "mac/components/cards/generic");

        // for shared activities, also create a comment
        if ("share".equals(activity.getVerb())) {
            addCardComment(node, now, activity, obj);
        }
    }

    private void addCardComment(Node node, Calendar now, Activity activity, ActivityObject obj) throws RepositoryException, MacException {
        if ("share".equals(activity.getVerb())) {
            node.setProperty("sharedBy", activity.getActorUserId());

            String text = activity.getContent();
            // A blank share message is stored as placeholder text, so every share adds a comment.
            if (text == null || text.length() == 0) {
                text = "(no message)"; // FIXME i18n
            }

            // The card is resolved through the resource resolver so that its comment stream is
            // reached through Card. The stream is created on the first share.
            Card card = getResourceResolver().getResource(node.getPath()).adaptTo(Card.class);
            CommentStream commentStream = card.getCommentStream();
            if (commentStream == null) {
                commentStream = card.createCommentStream();
            }

            // annotationData is passed through as is and may be null.
            String annotationData = (String)activity.getProperties().get("annotationData", String.class);
            commentStream.addComment(activity.getActorUserId(), now, text, annotationData);
        }
    }

    /**
     * Gets the JCR node for the cards collection, creating it if necessary.
     *
     * @return the {@code Node} for the cards collection.
     * @throws RepositoryException on error
     */
    private Node obtainCardsNode() throws RepositoryException {
        Node cardsNode;
        if (boardContent.hasNode("cards")) {
            cardsNode = boardContent.getNode("cards");
        } else {
            cardsNode = boardContent.addNode("cards");
            // The cards collection is created on the first write and typed as a paragraph system.
            cardsNode.setProperty("sling:resourceType", "foundation/components/parsys");
        }
        return cardsNode;
    }

    private String createCardName(String title) {
        // Blank or null titles become "card". Characters not valid in JCR names are replaced using
        // the hyphen label mapping.
        title = StringUtils.defaultIfBlank(title, "card");
        title = JcrUtil.createValidName(title, JcrUtil.HYPHEN_LABEL_CHAR_MAPPING);
        return title;
    }

    private void moveToCollectionStart(Node cardsNode, Node card) throws RepositoryException {
        // The card is itself a child, so the iterator is never empty. Ordering it before the
        // current first child puts it at position zero.
        NodeIterator iter = cardsNode.getNodes();
        if (iter.hasNext()) {
            cardsNode.orderBefore(card.getName(), iter.nextNode().getName());
        }
    }

    private static void setProperty(Node node, String name, String value, String def) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
        // Null values are replaced by the default, so each listed property is always written.
        node.setProperty(name, value == null ? def : value);
    }

    /**
     * Adapts the give node to a card.
     *
     * @param n node to adapt
     * @return the adapted card
     * @throws MacException if the node is not a card
     * @throws RepositoryException on error
     */
    private Card asCard(Node n) throws MacException, RepositoryException {
        return new CardImpl(getResourceResolver().getResource(n.getPath()));
    }

    @Override
    public String getTitle() {
        try {
            return boardContent.getProperty("jcr:title").getString();
        } catch (RepositoryException e) {
            // A board without jcr:title reports an empty title.
            return "";
        }
    }

    @Override
    public long getNumberOfSubscribers() {
        ActivityStream stream = activityMgr.getStream(getResource(), "default", false);
        // Without a default stream the subscriber count is 0.
        if (stream == null) {
            // should never happen
            log.error("no default stream found on " + getPath());
            return 0;
        }
        long c = 0;
        for (String f : activityMgr.getFollowers(stream)) {
            c++;
        }
        return c;
    }

    /*
        Tells whether the given card is pinned to the board
        Cards are considered to be pinned if:
        +) they are inside this board's "cards" collection
        +) they are pointed to from another card that itself is pinned
     */
    @Override
    public boolean isPinned(Card card) {
        return isPinned(card.adaptTo(Node.class));
    }

    /**
     * A card counts as pinned when its parent's parent is this board's content node, or when some
     * card that weakly references it through "ref" is pinned by the same test, checked
     * recursively. If walking up the parents fails, for example at the root, the answer is false
     * and references are not checked.
     */
    private boolean isPinned(Node card) {
        // check if the parent of the parent is the board content node
        Node cnt = null;
        try {
            cnt = card.getParent().getParent();
            if (cnt.isSame(boardContent)) {
                return true;
            }
        } catch (RepositoryException ex) {
            return false;
        }

        // check references
        try {
            PropertyIterator pi = card.getWeakReferences("ref");
            while (pi.hasNext()) {
                Property p = pi.nextProperty();
                Node referenced = p.getParent();
                if (isPinned(referenced)) {
                    return true;
                }
            }
        } catch (RepositoryException ex) {
            // not referenced, not pinned
            log.error("getting reference cards for " + card, ex);
        }

        // as last resort : not pinned
        return false;
    }

    private Node findReferenceInBoard(Node card) {
        // check references
        try {
            PropertyIterator pi = card.getWeakReferences("ref");
            while (pi.hasNext()) {
                Property p = pi.nextProperty();
                Node referenced = p.getParent();

                Node cnt = referenced.getParent().getParent();
                if (cnt.isSame(boardContent)) {
                    return referenced;
                }
            }
        } catch (RepositoryException ex) {
            // not referenced, not pinned
            log.error("getting reference cards for " + card, ex);
        }
        return null;
    }

    public void removeOrphanedReferenceCards() {
        try {
            NodeIterator it = boardContent.getNode("cards").getNodes();
            while (it.hasNext()) {
                Node n = it.nextNode();

                // Only reference cards are checked. getNode throws ItemNotFoundException when the
                // weakly referenced node no longer exists, and such cards are removed.
                if ("mac/components/cards/reference".equals(n.getProperty("sling:resourceType").getString())) {
                    try {
                        n.getProperty("ref").getNode();
                    }
                    catch (ItemNotFoundException inf) {
                        n.remove();
                    }
                }

            }
        } catch (ItemNotFoundException ex) {
            log.debug("Getting board members: " + ex);
        } catch (PathNotFoundException ex) {
            log.debug("Getting board members: " + ex);
        } catch (RepositoryException ex) {
            log.error("Getting board members", ex);
        }
    }

    public Set<TeamMember> getTeamMembers() throws MacException {
        Set<TeamMember> teamMembers = new LinkedHashSet<TeamMember>();

        ResourceResolver adminResolver = null;

        try {
            // get an administrative resolver
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);

            // get the social graph
            SocialGraph graph = adminResolver.adaptTo(SocialGraph.class);

            // we need the board node
            GraphNode boardNode = graph.getNode(getPath());

            // get all incoming "following" relationships
            for (Relationship r : boardNode.getRelationships(Direction.INCOMING, "following")) {
                // Every start node of an incoming "following" relationship becomes a team member,
                // in the order the graph returns them.
                String userId = r.getStartNode().getId();

                // create a team member
                teamMembers.add(new TeamMember(userId));
            }
        }
        catch (Exception e) {
            // Any failure, including a missing graph node, is wrapped in MacException.
            throw new MacException("Could not get team members of board: " + getPath(), e);
        }
        finally {
            if (adminResolver != null) {
                // close if possible
                adminResolver.close();
            }
        }

        return teamMembers;
    }
}
