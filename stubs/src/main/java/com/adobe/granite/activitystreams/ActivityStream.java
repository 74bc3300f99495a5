/*
 * Stand-in for the maker's activity streams API (a stream), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

import org.apache.sling.api.resource.Resource;

public interface ActivityStream {

    String getId();

    String getName();

    Resource getResource();

    Resource getContainerResource();

    Activity append(Activity activity);

    void delete() throws ActivityException;
}
