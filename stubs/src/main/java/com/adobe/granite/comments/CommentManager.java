/*
 * Stand-in for the maker's comments API (the service), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.comments;

import org.apache.sling.api.resource.Resource;

public interface CommentManager {

    <C extends CommentCollection> C getCollection(Resource target, Class<C> type);

    <C extends CommentCollection> C createCollection(Resource target, Class<C> type);
}
