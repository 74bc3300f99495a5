package com.adobe.mac.core.api;

import java.util.Calendar;

import org.apache.sling.api.resource.Resource;

/**
 * The comments of a card, kept as a resource. getContainerResource leads back to that card.
 * getLatestComment with true skips over the latest author's own run of comments.
 */
public interface CommentStream extends Resource {

    /**
     * Resource type of the stream node, which sits under its container with the name NODE_NAME.
     */
    public static final String RESOURCE_TYPE = "mac/components/commentstream";
    public static final String NODE_NAME = "comments";      // comment stream is generated under a comments node

    /**
     * @return When comment was posted (in epoch milliseconds).
     */
    public long getLastModified();

    /**
     * @return Comments for this frame since time
     */
    public Iterable<Comment> getComments(final long since) throws MacException;

    /**
     * Add a new comment
     * @throws MacException
     */
    public Comment addComment(final String comment, final Calendar created, final String author, final String annotationData) throws MacException;

    /**
     * This method retrieves the latest comment for this comment stream. If ignoreRecentAuthor is true, it will
     * iterate over comments in reverse chronological order until it finds a comment that was not created by the
     * most recent author.
     * @param ignoreRecentAuthor If true, ignore comments if the author just added an entry
     * @return
     */
    public Comment getLatestComment(final boolean ignoreRecentAuthor);

    /**
     * Returns the card resource associated with this comment stream
     * @return
     */
    public Resource getContainerResource();
}
