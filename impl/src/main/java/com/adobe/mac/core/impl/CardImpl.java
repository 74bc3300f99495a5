/*
 * Wraps a card resource, following one level of indirection. When the given resource is a
 * reference card, its "ref" property is resolved and the target card becomes the wrapped resource,
 * while the original node is kept as the referring node. Card data is found through the card's
 * cardDataPath property, or is the card itself when that is empty, and is returned as plain or
 * asset-backed data. The comment container is either the referenced image asset's jcr:content or
 * that card data. Type, last-modified time and the deprecated getters all call getCardData, so
 * each call resolves the data again.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.CardData;
import com.adobe.mac.core.api.CommentStream;
import com.adobe.mac.core.api.DanglingReferenceException;
import com.adobe.mac.core.api.MacException;
import com.day.cq.dam.api.Asset;
import com.day.cq.wcm.foundation.Image;

import java.util.Calendar;

import javax.annotation.Nullable;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardImpl extends ResourceWrapper implements Card {
    
    private static final Logger log = LoggerFactory.getLogger(CardImpl.class);
    
    /**
     * Node of the wrapped, dereferenced card; the same node as referringNode for a non-reference
     * card.
     */
    private final Node node;

    /**
     * Node of the resource given to the constructor, i.e. the reference card when one was given;
     * it holds refAddedTo.
     */
    private final Node referringNode;

    private final CommentManager commentManager;

    /**
     * Create a new card
     * @param sourceResource Resource
     */
    public CardImpl (final Resource sourceResource, final CommentManager commentManager) throws MacException {

        // Dereferencing must happen inside the super call, so getReferencedResource is static and
        // runs before any field is set.
        super(getReferencedResource(sourceResource));
        
        this.commentManager = commentManager;
        
        node = getResource().adaptTo(Node.class);
        referringNode = sourceResource.adaptTo(Node.class);
    }

    /**
     * resolve dereference
     * @param resource the resource to dereference
     * @return the dereferenced resource
     */
    private static Resource getReferencedResource(Resource resource) throws MacException {

        // Only the type mac/components/cards/reference is followed, and only one level. A ref
        // target that no longer exists raises DanglingReferenceException. Other repository
        // failures, such as a missing ref property, become MacException.
        Resource tr = resource;
        if (resource.getResourceType().equals("mac/components/cards/reference")) {
            Node n = resource.adaptTo(Node.class);
            Property ref = null;
            try {
                ref = n.getProperty("ref");
                Node targetCard =   ref.getNode();
                tr = resource.getResourceResolver().getResource(targetCard.getPath());
            } catch (ItemNotFoundException ex) {
                String message;
                try {
                    message = String.format("Referenced card %s seems to be gone", ref != null ? ref.getString() : "(ref property missing)");
                } catch (RepositoryException ex2) {
                    message = "Can't get ref property: " + ex2.getMessage();            
                }
                log.error(message);
                throw new DanglingReferenceException (message);
            } catch (RepositoryException ex) {
                log.error("deferencing reference card",ex);
                throw new MacException("dereferencing reference card",ex);
            }

        }
        return tr;

    }
    
    /**
     * Helper method that returns the resource referring to this card in case of a reference card,
     * or null otherwise.
     */
    public Resource getReferringCardResource() {
        // isSame on the referring and wrapped nodes tells whether the card was reached through a
        // reference; null means it was not, and a repository error also gives null after a
        // warning.
        try {
            if (referringNode.isSame(node)) {
                return null;
            } else {
                return getResourceResolver().getResource(referringNode.getPath());
            }
        } catch (RepositoryException e) {
            log.warn("Error while retrieving referring node.", e);
            return null;
        }
    }

    @Override
    public long getAddedToBoard() {
        try {
            
            // Read from the referring node, so a reference card reports when it was added; a
            // missing property or any repository error gives -1.
            return referringNode.getProperty("refAddedTo").getLong();
            
        } catch (RepositoryException ex) {
            return -1;
        }
    }


    
    public String getCardDataPath() {
        return getStringProperty("cardDataPath");

    }


    @Override
    @Nullable public CardData getCardData() {

        // An empty cardDataPath, which includes a missing property (see getStringProperty), means
        // the card stores its own data. A path that no longer resolves gives null, and a path
        // resolving to a DAM asset gives AssetCardDataImpl.
        final String dataPath = getCardDataPath();
        if (dataPath.length() > 0) {
            Resource dataResource = getResourceResolver().getResource(dataPath);
            if (dataResource == null) {
                log.warn("referenced card data {} by {} not found.",dataPath,getPath());
                return null;
            }

            Asset asset = dataResource.adaptTo(Asset.class);
            if (null != asset) {
                return new AssetCardDataImpl(dataResource, asset);
            }

            return new CardDataImpl(dataResource);
        } else {
            return new CardDataImpl(getResource());
        }
    }
    
    @Nullable
    protected Resource getCommentStreamContainer()
    {
        // When the image child points to a DAM asset, comments go on the asset's jcr:content, so
        // cards showing that asset share them. Otherwise they live with the card data, which may
        // be null.
        final Image image = new Image(this, "image");
        if (image.hasContent())
        {
            final Resource referencedResource = getResourceResolver().
                getResource(image.getFileReference());
            final Asset asset = referencedResource == null ? null : referencedResource.adaptTo(Asset.class);
            if (asset != null)
            {
                return referencedResource.getChild("jcr:content");
            }
            
        }
        return getCardData();
    }

    
    @Nullable
    @Override
    public CommentCollection getCommentCollection(boolean create)
    {
        // Returns null when there is no container, or when no collection exists and create is
        // false; with create true, the comment manager makes the missing collection.
        Resource container = getCommentStreamContainer();
        CommentCollection collection = null;
        if (null != container) {
            collection = commentManager.getCollection(container, CommentCollection.class);
            if (null == collection && create)
            {
                collection = commentManager.createCollection(container, CommentCollection.class);
            }
        }
        return collection;
    }

    /**
     * helper to retrieve a string property from the resource
     * @param propname name of the property
     * @return the value of the property or an empty string if not found or on error.
     */
    private String getStringProperty(String propname) {

        // A missing property (logged at debug) and other repository errors (logged at error) both
        // yield "", so callers test for empty rather than null.
        try {
            return node.getProperty(propname).getString();
        } catch (PathNotFoundException ex)  {
            log.debug("property " + propname + " does not exist on resource");
            return "";
        } catch (RepositoryException ex) {
            log.error("getting property "+propname,ex);
            return "";
        }
    }

    public CardType getType() {
        // Card data is resolved before the checks, even for types that don't use it.
        String resourceType = getResourceType();
        final CardData data = getCardData();
        String chartType = data == null ? null : data.getChartType();
        // Order matters: the two fixed resource types win, then report cards by type or by a
        // non-empty chart type on the data, and only then is the image child inspected.
        if ("mac/components/cards/twitter".equals(resourceType)) {
            return CardType.TWITTER;
        } else if ("mac/components/cards/firsttimeexperience".equals(resourceType)) {
            return CardType.FIRST_TIME_EXPERIENCE;
        } else if ("mac/components/cards/prodover".equals(resourceType)
                || "mac/components/cards/campover".equals(resourceType)
                || !StringUtils.isEmpty(chartType)) {
            return CardType.REPORT;
        } else {
            try {
                // An image child with an embedded "file" child is a static card, and one whose
                // fileReference resolves to a DAM asset is an asset card. A reference that doesn't
                // resolve or isn't an asset also counts as static. No image child or no
                // fileReference gives UNKNOWN.
                Node imageNode = node.getNode("image");
                if (imageNode.hasNode("file")) {
                    return CardType.STATIC_CARD;
                }
                String fileReference = imageNode.getProperty("fileReference").getString();
                Resource file = getResourceResolver().getResource(fileReference);
                if (file != null && file.adaptTo(Asset.class) != null) {
                    return CardType.ASSET;
                }
                return CardType.STATIC_CARD;
            } catch (PathNotFoundException ex) {
                return CardType.UNKNOWN;
            } catch (RepositoryException ex) {
                log.error("Error while determining type of card.", ex);
                return CardType.UNKNOWN;
            }
        }
    }
    
    /**
     * get the latest modification of the card
     */
    public long getLastModified() {
        long lastModified = -1;
        try {
            // The result is the latest of card, data and comment timestamps, or -1 if none
            // exists.
            if (node.hasProperty("jcr:lastModified")) {
                lastModified = node.getProperty("jcr:lastModified").getLong();
            }
        } catch (RepositoryException ex) {
            // ignore
        }

        // get modification date from data
        CardData data = getCardData();
        if (data != null) {
            lastModified = Math.max(lastModified, data.getLastModified());
        }
        // get comments
        CommentCollection comments = this.getCommentCollection(false);
        // Only an existing collection counts; passing false means none is created here.
        if (comments != null) {
            Calendar lm = comments.getLastModified();
            if (lm != null) {
                lastModified = Math.max(lastModified,lm.getTimeInMillis());
            }
        }
        return lastModified;
    }
    
    /**
     * Each deprecated getter resolves the card data again and returns "" when it is null,
     * otherwise the matching CardData value.
     */
    @Deprecated()
    public String getCaption() {
        final CardData data = getCardData();
        return data == null ? "" : data.getCaption();
    }

    @Deprecated()
    public String getDataURI() {
        final CardData data = getCardData();
        return data == null ? "" : data.getDataUrl();
    }

    @Deprecated()
    public String getDate() {
        final CardData data = getCardData();
        return data == null ? "" : data.getDate();
    }

    @Deprecated()
    public String getCreatedBy() {
        final CardData data = getCardData();
        return data == null ? "" : data.getCreatedBy();
    }

    @Deprecated()
    public String getDescription() {
        final CardData data = getCardData();
        return data == null ? "" : data.getDescription();
    }

    @Deprecated()
    public String getKpiSubtitle() {
        final CardData data = getCardData();
        return data == null ? "" : data.getKpiSubtitle();
    }

    @Deprecated()
    public String getKpiTitle() {
        final CardData data = getCardData();
        return data == null ? "" : data.getKpiTitle();
    }

    @Deprecated()
    public String getSharedBy() {
        final CardData data = getCardData();
        return data == null ? "" : data.getSharedBy();
    }

    @Deprecated()
    public String getSourceURI() {
        final CardData data = getCardData();
        return data == null ? "" : data.getLink();
    }

    @Deprecated()
    public String getTitle() {
        final CardData data = getCardData();
        return data == null ? "" : data.getTitle();
    }

    @Deprecated()
    public String getProduct() {
        final CardData data = getCardData();
        return data == null ? "" : data.getProduct();
    }

    @Deprecated()
    public String getImageCaption() {
        final CardData data = getCardData();
        return data == null ? "" : data.getImageCaption();
    }

    @Deprecated()
    public String getImageSubcaption() {
        final CardData data = getCardData();
        return data == null ? "" : data.getImageSubcaption();
    }

    @Override
    public String getCardSize() {
        return getStringProperty("cardSize");
    }

    @Override
    public CommentStream getCommentStream() {
        // Looks for a "comments" child of the container chosen by getCommentStreamContainer;
        // returns null when absent or not adaptable.
        Resource commentStreamResource = getCommentStreamContainer().getChild("comments");
        return commentStreamResource == null ? null : commentStreamResource.adaptTo(CommentStream.class);
    }

    @Override
    public CommentStream createCommentStream() throws MacException {
        Resource commentStreamResource = getCommentStreamContainer().getChild("comments");
        if (commentStreamResource != null) {
            throw new MacException("comment stream already exists");
        }
        try {
            // Adds the node without saving, so the stream, its resource type and the
            // mix:lastModified mixin persist only when the caller saves the session.
            Node commentStreamNode = getCommentStreamContainer().adaptTo(Node.class).addNode("comments");
            commentStreamNode.setProperty("sling:resourceType", "mac/components/commentstream");
            commentStreamNode.addMixin(NodeType.MIX_LAST_MODIFIED);
            commentStreamResource = getResourceResolver().getResource(commentStreamNode.getPath());
            return commentStreamResource.adaptTo(CommentStream.class);
        } catch (RepositoryException ex) {
            throw new MacException("creating comment stream", ex);
        }
    }
}
