/*
 * Treats the children of one repository node as a stream of comments: it lists them with an
 * optional leading skip, picks the last child overall or the last one that carries annotation
 * data, and creates new comment nodes. Adding a comment stamps jcr:lastModified on the stream
 * node, and also on the container when the container already has that property. The container is
 * the parent, or the grandparent when the parent is named jcr:content. The node adapted once at
 * construction is shared by getLastModified and addComment.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Comment;
import com.adobe.mac.core.api.CommentStream;
import com.adobe.mac.core.api.MacException;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentStreamImpl extends ResourceWrapper implements CommentStream {

    private static final String RESOURCE_TYPE_COMMENT = "dam/components/comment";
    /**
     * Field initializers run after super(resource), so the wrapped resource is already set when
     * this adapts it.
     */
    private final Node node = getResource().adaptTo(Node.class);
    private static final Logger log = LoggerFactory.getLogger(CommentStreamImpl.class);


    public CommentStreamImpl(Resource resource) {
        super(resource);
    }

    public Iterable<Comment> getComments(long skip) throws MacException {
        try {
            NodeIterator it = getResource().adaptTo(Node.class).getNodes();
            // Skip counts children in iteration order. A skip of zero or less returns every child.
            // A skip past the end leaves an empty list.
            while (skip > 0 && it.hasNext()) {
                it.next();
                skip--;
            }
            List<Comment> result = new ArrayList<Comment>();
            while (it.hasNext()) {
                // Each child is resolved again by path so that it can be adapted to Comment rather
                // than used as a raw node.
                result.add(getResourceResolver().getResource(it.nextNode().getPath()).adaptTo(Comment.class));
            }
            return result;
        } catch (RepositoryException ex) {
            throw new MacException("getting child nodes", ex);
        }
    }

    public long getLastModified() {
        try {
            return node.getProperty("jcr:lastModified").getLong();
        } catch (RepositoryException ex) {
            log.debug("exception while getting jcr:lastModified property for " + node, ex);
            // -1 means the property is absent or unreadable. The exception is logged only at debug
            // level.
            return -1;
        }
    }

    public Comment getLatestComment(boolean withAnnotation) {
        Iterator<Resource> comments = getResource().listChildren();
        Resource latestComment = null;
        // The last matching child in iteration order wins, so "latest" follows child order and not
        // jcr:created. The result is null when no child matches.
        while (comments.hasNext()) {
            Resource comment = comments.next();
            if (!withAnnotation) {
                latestComment = comment;
            } else {
                // must contain annotation
                Node commentNode = comment.adaptTo(Node.class);
                try {
                    Property annotationData = commentNode.getProperty("annotationData");
                    // A missing annotationData property throws a RepositoryException, which the
                    // empty catch ignores, so that child is skipped like one with empty data.
                    if (annotationData.getLength() > 0) {
                        latestComment = comment;
                    }
                } catch (RepositoryException ex) {
                }
            }
        }

        return (latestComment != null)
                ? latestComment.adaptTo(Comment.class)
                : null;
    }

    public Comment addComment(String userid, Calendar time, String text,
            String annotation) throws MacException {
        try {
            // The comment's jcr:created takes the caller's time, while both jcr:lastModified
            // stamps take this current time.
            Calendar now = Calendar.getInstance();
            // The node name is derived from the comment text. createUniqueNode makes it distinct
            // from existing siblings, so identical texts still yield separate comments.
            Node comment = JcrUtil.createUniqueNode(node, JcrUtil.createValidName(text), "nt:unstructured", node.getSession());
            comment.setProperty("sling:resourceType", RESOURCE_TYPE_COMMENT);
            comment.setProperty("jcr:description", text);
            comment.setProperty("jcr:created", time);
            comment.setProperty("jcr:createdBy", userid);
            if (annotation != null) {
                comment.setProperty("annotationData", annotation);
            }
            node.setProperty("jcr:lastModified", now);
            // also update the container, if it already tracks jcr:lastModified
            Resource container = getContainerResource();
            if (container != null) {
                Node c = container.adaptTo(Node.class);
                if (c.hasProperty("jcr:lastModified")) {
                    c.setProperty("jcr:lastModified", now);
                }
            }
            return getResourceResolver().getResource(comment.getPath()).adaptTo(Comment.class);
        } catch (RepositoryException ex) {
            throw new MacException("adding comment", ex);
        }
    }

    public Resource getContainerResource() {
        Resource container = getResource().getParent();
        if (container == null) {
            return null;
        }
        // skip a jcr:content parent and use the resource above it
        if (container.getName().equals("jcr:content")) {
            container = container.getParent();
        }
        return container;
    }

}
