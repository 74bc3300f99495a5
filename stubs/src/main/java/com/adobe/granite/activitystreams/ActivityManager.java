/*
 * Stand-in for the maker's activity streams API (the service), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

import java.util.Collection;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONObject;

public interface ActivityManager {

    Activity getActivity(ResourceResolver resolver, String path);

    /**
     * The streams a user takes part in: the user's own, those of the resources the user follows
     * and those of the groups the user belongs to.
     */
    Collection<ActivityStream> listStreams(ResourceResolver resolver, String userId, AggregateOptions options);

    ActivityStream getStream(Resource container, String name, boolean create);

    ActivityStream getUserStream(ResourceResolver resolver, String userId, String name, boolean create);

    MutableActivity newActivity();

    MutableActivity newActivity(JSONObject json);

    MutableActivityObject newActivityObject();
}
