/*
 * Stand-in for the maker's activity streams API (an activity object), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

import org.apache.sling.api.resource.ValueMap;

public interface ActivityObject {

    String getId();

    String getObjectType();

    String getDisplayName();

    String getSummary();

    String getContent();

    String getURL();

    ActivityObject getImage();

    ValueMap getProperties();
}
