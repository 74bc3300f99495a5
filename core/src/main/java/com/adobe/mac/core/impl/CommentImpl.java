/*
 * Wraps a Sling resource for a comment and reads its fields from the JCR node it adapts to, taken
 * once at construction. String fields go through one helper that turns repository errors into an
 * empty string. The creation date and preview path fall back to null instead.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Comment;

import java.util.Calendar;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only view over a comment node. String getters return "" for missing properties; the date
 * and preview getters return null.
 */
public class CommentImpl extends ResourceWrapper implements Comment {

    private static final Logger log = LoggerFactory.getLogger(CommentImpl.class);

    private static final String PREVIEW_IMAGE = "preview.png";

    /**
     * Adapted once in the constructor; every getter reads through this node.
     */
    private final Node node;

    public CommentImpl(Resource resource) {
        super(resource);
        this.node = getResource().adaptTo(Node.class);
    }

    @Override
    public String getAnnotationData() {
        return getStringProperty("annotationData");
    }

    @Override
    public Calendar getCreated() {
        try {
            // A missing jcr:created property throws PathNotFoundException, a RepositoryException,
            // so it yields null here.
            return node.getProperty("jcr:created").getDate();
        } catch (RepositoryException ex) {
            return null;
        }
    }

    @Override
    public String getCreatedBy() {
        return getStringProperty("jcr:createdBy");
    }

    @Override
    public String getText() {
        // The comment text is stored in jcr:description.
        return getStringProperty("jcr:description");
    }

    @Override
    public String getPreviewImage() {
        try {
            if (!node.hasNode(PREVIEW_IMAGE)) {
                return null;
            }
            // For a node at /c/1 with a preview.png child, this returns "/c/1/preview.png".
            return node.getPath() + "/" + PREVIEW_IMAGE;
        } catch (RepositoryException e) {
            return null;
        }
    }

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
