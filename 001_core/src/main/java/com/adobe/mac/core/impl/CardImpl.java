package com.adobe.mac.core.impl;

import com.adobe.mac.core.Card;
import com.adobe.mac.core.CommentStream;
import com.adobe.mac.core.DanglingReferenceException;
import com.adobe.mac.core.MacException;
import com.day.cq.dam.api.Asset;
import com.day.cq.wcm.foundation.Image;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Card view over a resource. Reference cards are resolved, so node and the wrapped resource are
 * the target card, while referringNode stays the node the card was reached from. For a plain card
 * both are the same node.
 */
public class CardImpl extends ResourceWrapper implements Card {

    private static final Logger log = LoggerFactory.getLogger(CardImpl.class);

    private final Node node;

    private final Node referringNode;

    public CardImpl(Resource resource) throws MacException {
        // Wraps the dereferenced resource, so path and children of this wrapper are those of the
        // target card.
        super(getReferencedResource(resource));
        this.node =  (Node)getResource().adaptTo(Node.class);
        this.referringNode =  (Node)resource.adaptTo(Node.class);
    }

    /**
     * If resource is a reference card, then get referenced resource.
     * @param resource original resource
     * @return dereferenced resource
     * @throws MacException if the card references a missing/broken card
     */
    private static Resource getReferencedResource(final Resource resource) throws MacException {
        Resource referencedResource = resource;
        // Only resources of this exact type are followed, and only one level deep.
        if (resource.getResourceType().equals("mac/components/cards/reference")) {
            // so, might be a reference
            Node referenceNode = (Node)resource.adaptTo(Node.class);
            Property ref = null;
            try {
                // A missing ref property throws PathNotFoundException and ends up as a plain
                // MacException below, not a dangling reference.
                ref = referenceNode.getProperty("ref");
                Node targetCard = ref.getNode();
                referencedResource = resource.getResourceResolver().getResource(targetCard.getPath());
           }
            catch (ItemNotFoundException ex) {
                String message;
                try {
                    message = String.format("Referenced card %s seems to be gone", (ref != null ? ref.getString() : "(ref property missing)"));
                } catch (RepositoryException ex2) {
                    message = "Can't get ref property: " + ex2.getMessage();
                }
                log.error(message);
                throw new DanglingReferenceException(message);
            }
            catch (RepositoryException ex) {
                log.error("deferencing reference card", ex);
                throw new MacException("dereferencing reference card", ex);
            }
        }
        return referencedResource;
    }

    /**
     * @return the resource of the card referencing this card
     */
    @Override
    public Resource getReferringCardResource() {
        try {
            // Same node means the card was not reached through a reference.
            if (referringNode.isSame(node)) {
                return null;
            }
            return getResourceResolver().getResource(referringNode.getPath());
        } catch (RepositoryException e) {
            log.warn("Error while retrieving referring node.", e);
            return null;
        }
    }

    @Override
    public long getAddedToBoard() {
        try {
            // Read from the referring node; -1 when the property is missing or unreadable.
            return referringNode.getProperty("refAddedTo").getLong();
        } catch (RepositoryException ex) {
            return -1;
        }
    }

    @Override
    public long getLastModified() {
        try {
            // Expanded-name form of jcr:lastModified; -1 marks a missing or unreadable value.
            return node.getProperty("{http://www.jcp.org/jcr/1.0}lastModified").getLong();
        } catch (RepositoryException ex) {
            log.debug("exception while getting jcr:lastModified property for " + node, ex);
            return -1;
        }
    }

    @Override
    public String getCaption() {
        return getStringProperty("caption");
    }

    @Override
    public String getCardSize() {
        return getStringProperty("cardSize");
    }

    @Override
    public String getDataURI() {
        return getStringProperty("dataUrl");
    }

    @Override
    public String getDate() {
        return getStringProperty("date");
    }

    @Override
    public String getDescription() {
        return getStringProperty("jcr:description");
    }

    @Override
    public String getImageCaption() {
        return getStringProperty("imageCaption");
    }

    @Override
    public String getImageSubcaption() {
        return getStringProperty("imageSubcaption");
    }

    @Override
    public String getKpiSubtitle() {
        return getStringProperty("kpiSubtitle");
    }

    @Override
    public String getKpiTitle() {
        return getStringProperty("kpiTitle");
    }

    @Override
    public String getSharedBy() {
        return getStringProperty("sharedBy");
    }

    @Override
    public String getSourceURI() {
        return getStringProperty("srcuri");
    }

    @Override
    public String getTitle() {
        return getStringProperty("jcr:title");
    }

    /**
     * When the card's "image" child references a DAM asset, comments live under that asset's
     * jcr:content, so every card showing the asset shares one stream. Otherwise they live under
     * the card resource itself.
     */
    protected Resource getCommentStreamContainer() {
        Image image = new Image(this, "image");
        if (image.hasContent()) {
            Resource referencedResource = getResourceResolver().getResource(image.getFileReference());
            if (referencedResource != null && referencedResource.adaptTo(Asset.class) != null) {
                return referencedResource.getChild("jcr:content");
            }
        }
        return getResource();
    }

    @Override
    public CommentStream getCommentStream() {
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
            Node commentStreamNode =((Node)getCommentStreamContainer().adaptTo(Node.class)).addNode("comments");
            commentStreamNode.setProperty("sling:resourceType", "mac/components/commentstream");
            // mix:lastModified makes the repository maintain jcr:lastModified on the stream.
            commentStreamNode.addMixin(NodeType.MIX_LAST_MODIFIED);
            commentStreamResource = getResourceResolver().getResource(commentStreamNode.getPath());
            return commentStreamResource.adaptTo(CommentStream.class);
        } catch (RepositoryException ex) {
            throw new MacException("creating comment stream", ex);
        }
    }

    /**
     * Returns "" for missing or unreadable properties, so callers cannot tell a missing value from
     * an empty one. Missing properties are logged at debug level, other failures at error level.
     */
    private String getStringProperty(String propname) {
        try {
            return node.getProperty(propname).getString();
        } catch (ItemNotFoundException ex) {
            log.debug("property " + propname + " does not exist on resource");
            return "";
        } catch (PathNotFoundException ex) {
            log.debug("property " + propname + " does not exist on resource");
            return "";
        } catch (RepositoryException ex) {
            log.error("getting property " + propname, ex);
            return "";
        }
    }

}
