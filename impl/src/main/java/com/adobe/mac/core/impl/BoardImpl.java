/*
 * Presents a board page as a Board: the wrapped resource's jcr:content node holds the board's
 * title and timestamps, and its "cards" child holds the card nodes, newest first. Cards come from
 * shared activities, from uploaded images, or as reference cards whose weak "ref" property points
 * at a card elsewhere; pinning and unpinning add or remove such reference cards. Dead references
 * found while listing or deleting are passed to the garbage collector as node identifiers. Team
 * membership is read from the social graph through an administrative resolver. Only
 * createStaticCard, deleteCard and setTitle save the session; the other mutating methods leave
 * their changes pending.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityObject;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;
import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.socialgraph.Direction;
import com.adobe.granite.socialgraph.GraphNode;
import com.adobe.granite.socialgraph.Relationship;
import com.adobe.granite.socialgraph.SocialGraph;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.DanglingReferenceException;
import com.adobe.mac.core.api.GarbageCollector;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.team.TeamMember;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.InvalidItemStateException;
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
import javax.jcr.version.VersionException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardImpl extends ResourceWrapper implements Board {

    private final static Logger log = LoggerFactory.getLogger(BoardImpl.class);

    /**
     * The board page's jcr:content node; title, created and lastModified are read from it, and its
     * "cards" child is the container for this board's cards.
     */
    private final Node boardContent;

    /**
     * Receives identifiers of reference cards whose target has gone, from getCards and deleteCard.
     */
    private final GarbageCollector garbageCollector;

    private final CommentManager commentManager;

    /**
     * Used only to open an administrative resolver for the social graph lookups.
     */
    private final ResourceResolverFactory resolverFactory;

    public BoardImpl(Resource r, GarbageCollector garbageCollector,
            ResourceResolverFactory resolverFactory, CommentManager commentManager) throws MacException {
        super(r);
        this.garbageCollector = garbageCollector;
        this.commentManager = commentManager;
        // The check needs the jcr:content child to be of the board page component type; any other
        // resource is rejected with a MacException rather than wrapped.
        Resource rc = r.getChild("jcr:content");
        if (!ResourceUtil.isA(rc, "mac/components/boardpage")) {
            throw new MacException("not a board: " + r.getPath());
        }
        this.boardContent = rc.adaptTo(Node.class);
        this.resolverFactory = resolverFactory;
    }

    /**
     * Applies the same test as the constructor, but reports the result instead of throwing, so
     * callers can check a resource before wrapping it.
     */
    public static boolean canAdaptFrom(Resource r) {
        Resource rc = r.getChild("jcr:content");
        return rc != null && ResourceUtil.isA(rc, "mac/components/boardpage");
    }

    public boolean canReorder() {
        return true;
    }

    @Override
    public Card createCard(Activity activity, String userId) {
        try {
            // Only "share" activities are accepted; any failure here or below is logged and turns
            // into a null return, not an exception for the caller.
            if (!"share".equals(activity.getVerb())) {
                throw new MacException("given activity verb must be 'share'");
            }
            final ActivityObject object = activity.getObject();
            if (object == null) {
                throw new MacException("given activity has no object");
            }
            String objType = object.getObjectType();
            // "sc-asset" objects are handled exactly like "image" objects in the type dispatch
            // further down.
            if ("sc-asset".equals(objType)) {
                objType = "image";
            }
            String objSubType = object.getProperties().get("subType", String.class);

            String title = createCardName(activity.getTitle());

            Node cardsNode = obtainCardsNode();
            final Node card = JcrUtil.createUniqueNode(
                    cardsNode,
                    title,
                    "nt:unstructured",
                    cardsNode.getSession());
            card.addMixin("mix:referenceable");
            card.addMixin("mix:lastModified");
            card.setProperty("sling:resourceType", "mac/components/cards/generic");
            setProperty(card, "jcr:title", object.getDisplayName(), "");
            setProperty(card, "jcr:description", object.getSummary(), "");
            setProperty(card, "product", object.getProperties().get("product", ""), "");
            // The id becomes cardDataPath only when it looks like an absolute path; for image
            // cards augmentAsDAMAssetCard later sets cardDataPath from the id without this check.
            String cardDataPath = object.getId(); // must be a resource path
            if (cardDataPath != null && cardDataPath.startsWith("/")) {
                card.setProperty("cardDataPath", cardDataPath);
            }

            final Calendar now = Calendar.getInstance();
            final String extUserId = getExtendedUserId(activity.getActorUserId());
            // Created and modified times come from the activity's published time, not the current
            // clock, so a late-processed activity keeps its original timestamp.
            now.setTimeInMillis(activity.getPublished());
            card.setProperty("jcr:created", now);
            card.setProperty("jcr:createdBy", extUserId);
            card.setProperty("jcr:lastModified", now);
            card.setProperty("jcr:lastModifiedBy", extUserId);

            card.setProperty("refAddedTo", now.getTimeInMillis());
            // Positions the new card first among the cards, which keeps the container ordered
            // newest first.
            moveToCollectionStart(cardsNode, card);

            // Dispatch order matters: the object type "image" wins over an "sc_report" subtype,
            // which wins over "tweet"; anything else has its freshly added card removed before the
            // exception, so no half-built card stays in the session.
            if ("image".equals(objType)) {
                augmentAsDAMAssetCard(card, activity);
                addCardComment(card, now, activity, object);
            } else if ("sc_report".equals(objSubType)) {
                augmentAsReportCard(card, activity);
                addCardComment(card, now, activity, object);
            } else if ("tweet".equals(objType)) {
                augmentAsTweetCard(card, activity);
                addCardComment(card, now, activity, object);
            } else {
                // unsupported type: discard the card again
                card.remove();
                throw new MacException("Unsupported object (sub) type: " + objType + "/" + objSubType);
            }

            log.info("Created new board card for user {} at {}", userId, card.getPath());
            // Nothing in this method saves; the card, its properties and the board's new
            // lastModified stay pending in the session.
            boardContent.setProperty("jcr:lastModified", now);
            return asCard(card);
        } catch (RepositoryException e) {
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(),
                    userId);
            return null;
        } catch (MacException e) {
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(),
                    userId);
            return null;
        }
    }

    /**
     * Adds a reference card to this board pointing at primaryCard by identifier, named from the
     * activity title; the primary node must already be referenceable, since unlike pinCard this
     * does not add the mixin. Returns null after logging on any failure.
     */
    public Card createReferenceCard(Activity activity, String userId, Card primaryCard) {
        try {
            Node cardsNode = obtainCardsNode();
            Node primaryNode = primaryCard.adaptTo(Node.class);
            String identifier = primaryNode.getIdentifier();
            String title = createCardName(activity.getTitle());
            Card refCard = createReferenceCard(cardsNode, identifier, title);
            log.info("Created new board card for user {} at {}", userId, refCard.getPath());
            this.boardContent.setProperty("jcr:lastModified", Calendar.getInstance());
            return refCard;
        } catch (MacException e) {
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(), userId);
            return null;
        } catch (RepositoryException e) {
            log.error("Unable to create card for activity {} and user {} : " + e, activity.getPath(), userId);
            return null;
        }
    }

    @Override
    public Card createStaticCard(String userId, String fileName, String mimeType,
            InputStream inputStream) throws MacException {
        try {
            // Only image MIME types are accepted; a null mimeType also fails this check. In every
            // outcome the stream is closed by the finally block.
            if (!StringUtils.startsWith(mimeType, "image/")) {
                throw new MacException("Cannot create static card from mime type: " + mimeType);
            }
            try {
                Calendar now = Calendar.getInstance();

                String cardName = createCardName(fileName);
                Node cardsNode = obtainCardsNode();
                Session session = cardsNode.getSession();
                Node cardNode = JcrUtil.createUniqueNode(
                        cardsNode,
                        cardName,
                        "nt:unstructured",
                        session);
                updateBasicProperties(cardNode, userId, now, fileName, null);

                // Stores the upload as image/file (nt:file) with a jcr:content nt:resource child
                // carrying the MIME type and binary data.
                Node contentNode = cardNode.addNode("image", "nt:unstructured");
                Node fileNode = contentNode.addNode("file", "nt:file");
                Node resNode = fileNode.addNode("jcr:content", "nt:resource");
                resNode.setProperty("jcr:mimeType", mimeType);
                resNode.setProperty("jcr:data", session.getValueFactory().createBinary(inputStream));
                moveToCollectionStart(cardsNode, cardNode);

                // The first save persists the card itself; the board's lastModified is then set
                // and saved separately, and an InvalidItemStateException from that second save is
                // swallowed so the already-stored card is still returned.
                session.save();
                try {
                    this.boardContent.setProperty("jcr:lastModified", now);
                    session.save();
                } catch (InvalidItemStateException ex) {
                    // ignore
                }

                log.info("Created new static board card for user {} at {}", userId, cardNode.getPath());
                return asCard(cardNode);
            } catch (Exception e) {
                throw new MacException(
                        "Error while creating static card from file: " + fileName, e);
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Sets the properties shared by every generic card. The mixins and creation fields are written
     * only while the node is still unsaved, so calling this on an existing card updates only the
     * modification data; null title or description leave the current values untouched.
     */
    private void updateBasicProperties(final Node cardNode, String userId, final Calendar date, String title,
            String description) throws RepositoryException {
        if (cardNode.isNew()) {
            cardNode.addMixin("mix:referenceable");
            cardNode.addMixin("mix:lastModified");
            cardNode.setProperty("jcr:created", date);
            cardNode.setProperty("jcr:createdBy", getExtendedUserId(userId));
        }

        cardNode.setProperty("jcr:lastModified", date);

        // refAddedTo holds epoch milliseconds.
        cardNode.setProperty("refAddedTo", date.getTimeInMillis());

        if (title != null) {
            cardNode.setProperty("jcr:title", title);
        }
        if (description != null) {
            cardNode.setProperty("jcr:description", description);
        }

        cardNode.setProperty("sling:resourceType", "mac/components/cards/generic");
    }

    /**
     * Builds an "address" form of the user id, such as "Display Name <userId>", from the profile
     * display name; with no profile or a lookup failure the display name stays null and the result
     * is just the user id.
     */
    private String getExtendedUserId(String userId) {
        String displayName = null;
        try {
            UserPropertiesManager upm = getResourceResolver().adaptTo(UserPropertiesManager.class);
            UserProperties profile = upm.getUserProperties(userId, "profile");
            if (profile != null) {
                displayName = profile.getDisplayName();
            }
        } catch (RepositoryException e) {
            log.error("Error while getting display name of user: " + userId);
        }
        try {
            return new InternetAddress(userId, displayName).toUnicodeString();
        } catch (UnsupportedEncodingException e) {
            log.error("Error while encoding: " + userId + " <" + displayName + ">", e);
            // Falls back to the bare user id if the display name cannot be encoded.
            return userId;
        }
    }

    @Override
    public Iterable<Card> getCards() {
        // A missing "cards" node yields an empty list; other repository or card errors stop the
        // iteration and return the cards gathered so far.
        List<Card> cards = new ArrayList<Card>();
        try {
            NodeIterator it = boardContent.getNode("cards").getNodes();
            while (it.hasNext()) {
                Node n = it.nextNode();
                try {
                    // A card whose reference target is gone is skipped and its identifier handed
                    // to the garbage collector instead of failing the whole listing.
                    cards.add(asCard(n));
                } catch (DanglingReferenceException ex) {
                    // Board contains a dead reference
                    this.garbageCollector.mark(n.getIdentifier());
                }
            }
        } catch (ItemNotFoundException ex) {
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

    @Override
    public Calendar getCreated() {
        try {
            // Returns null when the board content has no readable jcr:created date.
            return boardContent.getProperty("jcr:created").getDate();
        } catch (RepositoryException ex) {
            // ignore
        }
        return null;
    }

    @Override
    public long getLastModified() {
        try {
            // Reads the date property as a long, i.e. epoch milliseconds; -1 signals that it could
            // not be read.
            return boardContent.getProperty("jcr:lastModified").getLong();
        } catch (RepositoryException ex) {
            log.debug("exception while getting jcr:lastModified property for " + this.boardContent, ex);
        }
        return -1;
    }

    @Override
    public long getNumberOfCards() {
        long cnt = 0;
        try {
            NodeIterator it = boardContent.getNode("cards").getNodes();
            // getSize() returns -1 when the repository cannot tell the size cheaply; only then are
            // nodes counted by hand.
            if (it.getSize() != -1) {
                cnt = it.getSize();
            } else {
                // if the nodeIterator does have no size information, we limit
                // the counting at 100
                while (it.hasNext()) {
                    it.nextNode();
                    cnt++;
                    // Counting stops after the 101st node and reports -1, so with 150 cards and no
                    // size information the result is -1, while 42 cards give 42. A missing cards
                    // node gives 0.
                    if (cnt > 100) {
                        cnt = -1;
                        break;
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

    /**
     * Determine the last time when this board (or one of it's cards) was
     * modified.
     */
    public long getTimeOfLastContentsChange() {
        // Takes the largest of the board's lastModified and each card's added-to-board and
        // lastModified times; with a board that has no lastModified and no cards the result is -1.
        long result = getLastModified();
        for (Card c : getCards()) {
            long ts = c.getAddedToBoard();
            if (ts > result) {
                result = ts;
            }
            ts = c.getLastModified();
            if (ts > result) {
                result = ts;
            }
        }
        return result;
    }

    /**
     * A group board is any board that the user-home check does not place below a user home.
     */
    public boolean isGroupBoard() {
        return !isUserBoard();
    }

    public boolean isUserBoard() {
        return BoardManagerImpl.isBelowUserHome(getPath());
    }

    @Override
    public Card pinCard(Card source) {
        Card refCard = null;
        try {
            Node sourceNode = source.adaptTo(Node.class);
            Node cardsNode = obtainCardsNode();
            // The base name is "ref_to_" plus the source node's name, made unique by
            // generateNewName; createUniqueNode still guards against a clash.
            String refName = generateNewName(cardsNode, "ref_to_" + sourceNode.getName());
            // The weak "ref" property can only point at a referenceable node, so the mixin is
            // added to the source when it lacks it.
            if (!sourceNode.isNodeType("mix:referenceable")) {
                sourceNode.addMixin("mix:referenceable");
            }
            String identifier = sourceNode.getIdentifier();
            refCard = createReferenceCard(cardsNode, identifier, refName);
            this.boardContent.setProperty("jcr:lastModified", Calendar.getInstance());
        } catch (MacException e) {
            log.error("Unable to pin card: {} to board", source);
        } catch (RepositoryException e) {
            log.error("Unable to pin card: {} to board", source);
        }
        // Stays null when pinning failed; the failure is only logged. Changes are not saved here.
        return refCard;
    }

    /**
     * Returns the base name if free, otherwise the first free "base-1" up to "base-1000" in order,
     * e.g. "ref_to_x-2" when "ref_to_x" and "ref_to_x-1" already exist; if all 1001 names are
     * taken it throws.
     */
    private String generateNewName(Node cardsNode, String baseName) throws RepositoryException,
            MacException {
        if (!cardsNode.hasNode(baseName)) {
            return baseName;
        }
        int i = 1;
        do {
            String test = baseName + "-" + i;
            if (!cardsNode.hasNode(test)) {
                return test;
            }
        } while (i++ < 1000);
        throw new MacException("Could not generate name for reference card");
    }

    @Override
    public void deleteCard(Card card) throws MacException {
        try {
            Resource container = card.getParent();
            final Node cardsNode = obtainCardsNode();
            // A card may only be deleted by the board whose cards container is its direct parent.
            if (!container.getPath().equals(cardsNode.getPath())) {
                throw new MacException("Can't delete " + card.getPath() + " from " + cardsNode.getPath());
            }
        } catch (RepositoryException ex) {
            throw new MacException("Deleting card " + card.getPath(), ex);
        }

        Node nc = card.adaptTo(Node.class);
        if (nc == null) {
            throw new MacException("Can't delete " + card.getPath() + " - does not adaptTo() Node.class");
        }

        Set<String> refs = new HashSet<String>();
        try {
            // The referring nodes must be collected before removal, because once the card is gone
            // its weak references can no longer be looked up. A lookup failure is only logged, and
            // deletion goes on with the identifiers found so far.
            PropertyIterator pi = nc.getWeakReferences("ref");
            while (pi.hasNext()) {
                Node referringNode = pi.nextProperty().getParent();
                refs.add(referringNode.getIdentifier());
            }
        } catch (RepositoryException ex) {
            log.debug("finding references for " + card, ex);
        }

        try {
            nc.remove();
            this.boardContent.setProperty("jcr:lastModified", Calendar.getInstance());
            // The removal and the board's new lastModified are saved together; only after a
            // successful save are the now-dangling reference cards marked for collection.
            nc.getSession().save();

            for (String id : refs) {
                this.garbageCollector.mark(id);
            }

        } catch (RepositoryException ex) {
            throw new MacException("Deleting card " + card.getPath(), ex);
        }
    }

    @Override
    public boolean unpinCard(Card card) throws MacException {
        // Removes this board's reference card to the given card, found through the card's incoming
        // weak references; returns false when this board holds none. The removal is not saved
        // here.
        Node refCard = findReferenceInBoard(card.adaptTo(Node.class));
        if (refCard != null) {
            try {
                refCard.remove();
                this.boardContent.setProperty("jcr:lastModified", Calendar.getInstance());
                return true;
            } catch (RepositoryException ex) {
                log.error("Removing card from board", ex);
                throw new MacException("Removing card from board", ex);
            }
        }
        return false;
    }
    
    /**
     * Reference cards use a weak reference so the target can be deleted without being blocked; the
     * dangling reference is then handled by getCards, deleteCard or removeOrphanedReferenceCards.
     */
    private Card createReferenceCard(Node cardsNode, String identifier, String refName)
            throws RepositoryException, MacException {
        Node refCard =
                JcrUtil.createUniqueNode(
                        cardsNode,
                        refName,
                        "nt:unstructured",
                        cardsNode.getSession());
        moveToCollectionStart(cardsNode, refCard);
        refCard.setProperty("sling:resourceType", "mac/components/cards/reference");
        refCard.setProperty(
                "ref",
                identifier,
                PropertyType.WEAKREFERENCE);
        refCard.setProperty("refAddedTo", System.currentTimeMillis());
        return asCard(refCard);
    }

    private void augmentAsReportCard(Node node, Activity activity) throws RepositoryException,
            MacException {
        String chartType =
                activity.getObject().getProperties().get("chartType", "");
        // Only the "abntest" chart type changes the resource type; other report cards keep the
        // generic card type set in createCard.
        if ("abntest".equals(chartType)) {
            node.setProperty("sling:resourceType", "mac/components/cards/abntest");
        }
    }

    private void augmentAsDAMAssetCard(Node node, Activity activity) throws RepositoryException,
            MacException {
        ActivityObject obj = activity.getObject();
        String assetPath = obj.getId();
        // An existing image child keeps its fileReference; only a missing one is created.
        if (!node.hasNode("image")) {
            Node image = node.addNode("image");
            image.setProperty("fileReference", assetPath);
        }
        node.setProperty("cardDataPath", assetPath);
        String assetName = obj.getDisplayName();
        if (assetName == null || assetName.length() == 0) {
            // Without a display name the title falls back to the last path segment, e.g.
            // "/content/dam/pics/sky.jpg" gives "sky.jpg".
            assetName = Text.getName(assetPath);
        }
        node.setProperty("jcr:title", assetName);
    }

    private void augmentAsTweetCard(Node node, Activity activity) throws RepositoryException,
            MacException {
        node.setProperty("sling:resourceType", "mac/components/cards/twitter");
    }

    private void addCardComment(Node node, Calendar now, Activity activity, ActivityObject obj)
            throws RepositoryException,
            MacException {
        // Called from createCard only after its verb check, so the verb test here always passes on
        // that path.
        if ("share".equals(activity.getVerb())) {
            // Update the card's comment collection
            node.setProperty("sharedBy", activity.getActorUserId());
            String text = activity.getContent();
            if (!StringUtils.isBlank(text)) {
                // The card is looked up again through the resolver by path so it can be adapted to
                // Card and give access to its comment collection; passing true asks for the
                // collection to be created if absent.
                Card card = getResourceResolver().getResource(node.getPath()).adaptTo(Card.class);
                CommentCollection collection = card.getCommentCollection(true);
                String annotationData = activity.getProperties().get("annotationData", String.class);
                if (null == collection) {
                    throw new MacException(
                            "could not add comment, collection doesn't exist and was not created");
                }
                // The activity content becomes a comment by the actor, with the optional
                // annotationData (may be null); blank content adds no comment.
                collection.addComment(text, activity.getActorUserId(), annotationData);
            }
        }
    }

    /**
     * Creates the "cards" container as a paragraph system on first use; the new node is not saved
     * here.
     */
    private Node obtainCardsNode() throws RepositoryException {
        // get the cards container node. Create, if it's missing
        Node cardsNode;
        if (this.boardContent.hasNode("cards")) {
            cardsNode = this.boardContent.getNode("cards");
        } else {
            cardsNode = this.boardContent.addNode("cards");
            cardsNode.setProperty("sling:resourceType", "foundation/components/parsys");
        }
        return cardsNode;
    }

    private String createCardName(String title) {
        // Blank or null names become "card"; characters not allowed in a node name are mapped
        // using the hyphen label mapping.
        title = StringUtils.defaultIfBlank(title, "card");
        title = JcrUtil.createValidName(title, JcrUtil.HYPHEN_LABEL_CHAR_MAPPING);
        return title;
    }

    /**
     * The card was just added, so the iterator always has at least one node; e.g. children [a, b,
     * new] become [new, a, b].
     */
    private void moveToCollectionStart(Node cardsNode, Node card) throws RepositoryException {
        // move node to be first in list
        NodeIterator iter = cardsNode.getNodes();
        if (iter.hasNext()) {
            cardsNode.orderBefore(card.getName(), iter.nextNode().getName());
        }
    }

    private static void setProperty(Node node, String name, String value, String def)
            throws ValueFormatException, VersionException, LockException, ConstraintViolationException,
            RepositoryException {
        // Substitutes def when value is null, so a property is always written.
        node.setProperty(name, value == null ? def : value);
    }

    private Card asCard(Node n) throws MacException, RepositoryException {
        // Cards are built from the resource at the node's path, so the node must be visible
        // through this resource's resolver.
        return new CardImpl(getResourceResolver().getResource(n.getPath()), this.commentManager);
    }

    // ----- ACCESSORS ----------------------------------------------------------------------------
    
    @Override
    public String getTitle() {
        String res;
        try {
            // Returns an empty string when the board has no readable title.
            res = this.boardContent.getProperty("jcr:title").getString();
        } catch (RepositoryException e) {
            res = "";
        }
        return res;
    }

    @Override
    public void setTitle(String title) throws MacException {
        // Null or empty titles are rejected; the existing jcr:title property is updated in place
        // and saved, so a board without that property fails with a MacException.
        if (title == null || title.length() == 0) {
            throw new MacException("Title must not be empty");
        }
        try {
            this.boardContent.getProperty("jcr:title").setValue(title);
            this.boardContent.save();
        } catch (RepositoryException e) {
            throw new MacException("Unable to save title", e);
        }
    }

    /**
     * True when this board holds the card itself or a reference to it, directly or through a chain
     * of reference cards.
     */
    public boolean isPinned(Card card) {
        return isPinnedBy(card.adaptTo(Node.class));
    }

    public boolean isHolder(Card card) {
        return isHolder(card.adaptTo(Node.class));
    }

    /**
     * A card belongs to this board when its parent is a child of the board content node; any
     * repository error counts as not belonging.
     */
    private boolean isHolder(Node card) {
        Node cnt = null;
        try {
            cnt = card.getParent().getParent();
            if (!cnt.isSame(this.boardContent)) {
                return false;
            }
            return true;
        } catch (RepositoryException ex) {
            // ignore
        }
        return false;
    }

    /**
     * Recurses through reference cards: a card is pinned if it belongs to this board, or if any
     * reference card pointing at it is itself pinned here by the same rule.
     */
    private boolean isPinnedBy(Node card) {
        if (isHolder(card)) {
            return true;
        }
        try {
            PropertyIterator pi = card.getWeakReferences("ref");
            while (pi.hasNext()) {
                Property p = pi.nextProperty();
                Node referenced = p.getParent();
                if (isPinnedBy(referenced)) {
                    return true;
                }
            }
        } catch (RepositoryException ex) {
            log.error("getting reference cards for " + card, ex);
        }
        return false;
    }

    private Node findReferenceInBoard(Node card) {
        try {
            PropertyIterator pi = card.getWeakReferences("ref");
            while (pi.hasNext()) {
                Property p = pi.nextProperty();
                Node referenced = p.getParent();
                // The first reference card whose grandparent is this board's content node is
                // returned; references held by other boards are skipped.
                Node cnt = referenced.getParent().getParent();
                if (cnt.isSame(this.boardContent)) {
                    return referenced;
                }
            }
        } catch (RepositoryException ex) {
            log.error("getting reference cards for " + card, ex);
        }
        return null;
    }

    public void removeOrphanedReferenceCards() {
        try {
            NodeIterator it = boardContent.getNode("cards").getNodes();
            while (it.hasNext()) {
                Node n = it.nextNode();
                if ("mac/components/cards/reference".equals(n.getProperty(
                        "sling:resourceType").getString())) {
                    try {
                        // Resolving a weak reference whose target is gone throws
                        // ItemNotFoundException, which marks the reference card for removal;
                        // removals are not saved here.
                        n.getProperty("ref").getNode();
                    } catch (ItemNotFoundException ex) {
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

    /**
     * Collects ids of the start nodes of incoming "following" relationships to this board's path
     * in the social graph; the linked set drops duplicates and keeps graph order. Any failure is
     * wrapped, and the resolver is closed in every case.
     */
    private Set<String> getTeamMemberNames() throws MacException {
        Set<String> teamMembers = new LinkedHashSet<String>();
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            SocialGraph graph = adminResolver.adaptTo(SocialGraph.class);
            GraphNode boardNode = graph.getNode(getPath());
            for (Relationship r : boardNode.getRelationships(Direction.INCOMING,
                    new String[] { "following" })) {
                String userId = r.getStartNode().getId();
                teamMembers.add(userId);
            }
        } catch (Exception e) {
            throw new MacException("Could not get team members of board: " + getPath(), e);
        } finally {
            if (adminResolver != null) {
                adminResolver.close();
            }
        }
        return teamMembers;
    }

    @Override
    public long getNumberOfSubscribers() {
        try {
            // Errors while reading membership are logged and reported as zero subscribers.
            return getTeamMemberNames().size();
        } catch (MacException ex) {
            log.error("Error reading team membership for " + getPath(), ex);
        }
        return 0;
    }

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

    /**
     * Same social graph lookup as getTeamMemberNames, but each follower id is wrapped in a
     * TeamMember; failures become a MacException and the administrative resolver is always closed.
     */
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
                String userId = r.getStartNode().getId();

                // create a team member
                teamMembers.add(new TeamMember(userId));
            }
        }
        catch (Exception e) {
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
