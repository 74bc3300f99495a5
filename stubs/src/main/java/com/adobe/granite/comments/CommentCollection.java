/*
 * Stand-in for the maker's comments API (the comments of a target resource), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.comments;

import java.util.Calendar;
import java.util.List;

import org.apache.sling.api.resource.Resource;

public interface CommentCollection {

    Resource getTarget();

    List<Comment> getCommentList();

    Comment addComment(String message, String author, String annotationData);

    Calendar getLastModified();
}
