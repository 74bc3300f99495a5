/*
 * Stand-in for the maker's activity streams API (an activity), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

import org.apache.sling.api.resource.ValueMap;

public interface Activity {

    ActivityStream getStream();

    String getPath();

    String getActorUserId();

    String getVerb();

    String getTitle();

    String getContent();

    long getPublished();

    ActivityObject getObject();

    ActivityObject getTarget();

    ValueMap getProperties();
}
